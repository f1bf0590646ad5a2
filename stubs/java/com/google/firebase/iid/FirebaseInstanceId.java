package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Stand-in for Firebase's FirebaseInstanceId (the token service needs Google Play services, which
 * this host lacks): hands out the app's push registration token. The token is made once per
 * install, from 48 random bytes (URL-safe Base64), and kept in the app's private
 * SharedPreferences file "firebase_iid" under "token", so every later call returns the same one.
 * The application is found through ActivityThread (Firebase is handed it by its own content
 * provider, which this host does not start).
 */
public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        // Never null here, as a token is made at once; Firebase's getToken can return null until
        // its token is fetched.
        String token = prefs.getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[48];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
