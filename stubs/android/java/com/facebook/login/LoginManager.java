// Stand-in for the Facebook SDK's LoginManager: the app never signs in to Facebook, so logging out only clears a flag.
package com.facebook.login;

public class LoginManager {
    private static LoginManager instance;
    private boolean loggedIn;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void logOut() {
        loggedIn = false;
    }
}
