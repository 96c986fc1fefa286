package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FirebaseInstanceIDServiceTest {
    @Test
    public void tokenRefreshSavesTokenUploadsItAndBroadcasts() throws Exception {
        final StandInServer server = TestSupport.freshServer();
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-19");
        final List<Intent> received = TestSupport.localBroadcasts("RegistrationSuccess");

        Robolectric.setupService(FirebaseInstanceIDService.class).onTokenRefresh();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        final String token = prefs.getString("gcm_token", "");
        assertTrue(token.length() > 0);
        assertEquals("android-19", prefs.getString("udid_soler", ""));
        assertEquals(1, prefs.getInt("APP_VERSION", 0));
        TestSupport.await(() -> server.requests().stream().anyMatch(
                r -> r.startsWith("PUT /1.0/device/") && r.contains(token)));
        assertEquals(1, received.size());
        assertEquals(token, received.get(0).getStringExtra("token"));
    }
}
