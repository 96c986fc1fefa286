/*
 * Simulates a first launch with ANDROID_ID set and the tutorial flag off. It starts the app and
 * the launcher's TicketListActivity, then waits for one local "RegistrationSuccess" broadcast. It
 * checks that the token saved under gcm_token matches the broadcast's "token" extra, that
 * udid_soler and APP_VERSION were stored, and that a PUT carrying the token reached a device path.
 * It also checks that after pause and resume the notification error view is hidden.
 */
package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** A fresh install's first start gets its push token, as the README start launches the app. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseInstanceIDServiceTest {
    @Test
    public void aFreshInstallSavesUploadsAndBroadcastsItsToken() throws Exception {
        final StandInServer server = TestSupport.freshServer();
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-19");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("is_tutorial_time", false).apply();
        // The broadcast listener is registered before the app starts, so an early broadcast is not
        // missed.
        final List<Intent> received = TestSupport.localBroadcasts("RegistrationSuccess");
        TestSupport.startApp();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<TicketListActivity> list = Robolectric.buildActivity(TicketListActivity.class, launcher).setup();

        TestSupport.await(() -> received.size() == 1);
        final String token = prefs.getString("gcm_token", "");
        assertTrue(token.length() > 0);
        assertEquals(token, received.get(0).getStringExtra("token"));
        assertEquals("android-19", prefs.getString("udid_soler", ""));
        assertEquals(1, prefs.getInt("APP_VERSION", 0));
        TestSupport.await(() -> server.requests().stream().anyMatch(
                r -> r.startsWith("PUT /1.0/device/") && r.contains(token)));
        // Pausing and resuming re-runs the activity's resume handling now that the token has been
        // saved.
        list.pause().resume();
        assertEquals(View.GONE, list.get().findViewById(R.id.tv_notiError).getVisibility());
    }
}
