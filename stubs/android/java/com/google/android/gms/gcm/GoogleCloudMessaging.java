// Stand-in for Google Play services' GoogleCloudMessaging (a push service, not rebuilt): register() hands out a
// registration token made from a random UUID, the same for the whole process; there is no push connection.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;
    private static String token;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IOException("MISSING_SENDER");
        if (token == null) token = "stand-in-" + UUID.randomUUID();
        return token;
    }
}
