/*
 * Handles Firebase token refreshes. The new token is stored in the default shared preferences
 * together with the device's ANDROID_ID and the app version code. RequestManager is then asked to
 * upload it, and a local broadcast reports RegistrationSuccess with the token or
 * RegistrationError.
 */
package com.belrato.soler;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {
    /**
     * Keys are gcm_token, udid_soler and APP_VERSION. If the package lookup fails, only
     * APP_VERSION is left out, and apply writes asynchronously.
     */
    private void saveToken(String token){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String deviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("gcm_token",token);
        editor.putString("udid_soler",deviceID);
        try {
            editor.putInt("APP_VERSION",getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplication().getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        editor.apply();
    }
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.d("FCM", "Refreshed token: " + refreshedToken);
        Intent registrationComplete;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.getString("api_udid", "");

        // Any exception from saving or from the upload call turns the broadcast into
        // RegistrationError, which carries no token extra.
        try {
            Log.v("GCM", "token:"+refreshedToken);
            registrationComplete = new Intent("RegistrationSuccess");
            registrationComplete.putExtra("token", refreshedToken);
            saveToken(refreshedToken);
            RequestManager.getInstance(getApplicationContext()).uploadPushToken();
        } catch (Exception e) {
            Log.v("GCM", "Registration error");
            registrationComplete = new Intent("RegistrationError");
        }
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
