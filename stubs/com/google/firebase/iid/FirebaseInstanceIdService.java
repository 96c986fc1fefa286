// Stand-in for firebase-iid's com.google.firebase.iid.FirebaseInstanceIdService, which is not served in a usable form
// here: a Service whose onTokenRefresh() the app overrides. On creation it hands its context to FirebaseInstanceId;
// started with the token event (FirebaseInstanceIdInitProvider sends it), it runs onTokenRefresh on a worker thread.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    static final String TOKEN_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.context = getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null && TOKEN_EVENT.equals(intent.getAction())) {
            new Thread(() -> {
                onTokenRefresh();
                stopSelf(startId);
            }).start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
