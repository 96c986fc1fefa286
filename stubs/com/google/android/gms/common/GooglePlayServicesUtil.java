// Stand-in for Google Play services (common): reports whether the Play services that the app calls are there. Here
// the stand-ins in this folder serve them (maps, location), so they are available. Only the members the app calls.
package com.google.android.gms.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return GooglePlayServicesUtilLight.isUserRecoverableError(errorCode);
    }

    /** Posts a notification naming the error. */
    public static void showErrorNotification(int errorCode, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("gms", "Google Play services",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new android.app.Notification.Builder(context, "gms");
        } else {
            builder = new android.app.Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("Google Play services")
                .setContentText(GooglePlayServicesUtilLight.getErrorString(errorCode));
        manager.notify(errorCode, builder.build());
    }
}
