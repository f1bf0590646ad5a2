package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (push delivery needs Google Play
 * services, which this host lacks): an Android Service whose onMessageReceived and onNewToken the
 * host calls. Here the host is the run or test: it creates the service (Robolectric.buildService)
 * and calls onMessageReceived with a RemoteMessage, from a worker thread as FCM does, or
 * onNewToken with a token.
 */
public class FirebaseMessagingService extends Service {

    /** A message for this app arrived. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** The app's registration token changed to token. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
