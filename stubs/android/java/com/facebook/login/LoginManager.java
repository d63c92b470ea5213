// Stand-in for the Facebook SDK's LoginManager: the app never signs in to Facebook, so logging out does nothing.
package com.facebook.login;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
    }
}
