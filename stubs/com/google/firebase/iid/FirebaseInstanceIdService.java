// Stand-in for firebase-iid's com.google.firebase.iid.FirebaseInstanceIdService, which is not served in a usable form
// here: a Service whose onTokenRefresh() the app overrides. On creation it hands its context to FirebaseInstanceId.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.context = getApplicationContext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
