// Stand-in for Google Play services' GoogleCloudMessaging (a push service, not rebuilt): register() hands out a
// registration token made from a random UUID, the same for the whole process; there is no push connection.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();
    private static final String TOKEN = "stand-in-" + UUID.randomUUID();

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public String register(String... senderIds) throws IOException {
        return TOKEN;
    }
}
