// Stand-in for Firebase Instance ID (firebase-iid's com.google.firebase.iid.FirebaseInstanceId), which is not served
// in a usable form here. Only the members the app calls: getInstance() and getToken(). The token is a random id made
// once for this install and kept in the app's SharedPreferences. FirebaseInstanceIdService hands it the context.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    static Context context;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
