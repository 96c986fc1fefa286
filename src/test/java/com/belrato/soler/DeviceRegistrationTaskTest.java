/*
 * Runs DeviceRegistrationTask for several actions against a freshly reset server, passing
 * parameters as a map with an optional "tuid". It checks the JSONObject result, the default shared
 * preferences and the requests the server recorded. run() executes the task, blocks on get() for
 * its result, then idles the main looper so anything the task posted to the main thread has run
 * before the assertions. sent() matches a recorded request by its "METHOD path" prefix and by text
 * in its body.
 */
package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTaskTest {
    private static final String TUID = "7a000000-0000-4000-8000-000000000003";
    private StandInServer server;
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Every test starts with ANDROID_ID set so registration has a device id. The refusal test
        // clears it to provoke NO_UDID_FOUND.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-20");
    }

    private JSONObject run(int type, String tuid) throws Exception {
        Map<String, Object> map = new HashMap<>();
        if (tuid != null) map.put("tuid", tuid);
        DeviceRegistrationTask task = new DeviceRegistrationTask(app, type);
        task.execute(map);
        JSONObject result = task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private boolean sent(String prefix, String part) {
        return server.requests().stream().anyMatch(r -> r.startsWith(prefix) && r.contains(part));
    }

    @Test
    public void registerStoresApiUdidThenSendsThePushToken() throws Exception {
        // The push token is stored before registering. The PUT carrying it is awaited separately
        // because it reaches the server after the task's result is back.
        prefs.edit().putString("gcm_token", "push-20").apply();
        run(DeviceRegistrationTask.ACTION_DEVICE_REGISTER, null);
        String udid = prefs.getString("api_udid", "");
        // Thirty-six characters is the length of a hyphenated UUID string.
        assertEquals(36, udid.length());
        assertTrue(sent("POST /1.0/device ", "android-20"));
        TestSupport.await(() -> sent("PUT /1.0/device/" + udid, "push-20"));
    }

    @Test
    public void updateRegistersFirstWhenNoIdIsStored() throws Exception {
        // With no api_udid stored, an update registers first, so the id in the returned data must
        // equal what ends up under api_udid.
        JSONObject result = run(DeviceRegistrationTask.ACTION_DEVICE_ID_UPDATE, TUID);
        assertEquals("success", result.getString("status"));
        assertEquals(TUID, result.getJSONObject("data").getJSONArray("tuids").getString(0));
        assertEquals(result.getJSONObject("data").getString("id"), prefs.getString("api_udid", ""));
    }

    @Test
    public void trackTuidDeletesTheTicketFromTheDevice() throws Exception {
        run(DeviceRegistrationTask.ACTION_DEVICE_REGISTER, null);
        String udid = prefs.getString("api_udid", "");
        // trackTuid is expected to send a DELETE to the registered device's path with a body
        // holding only the tuid.
        RequestManager.getInstance(app).trackTuid(TUID);
        TestSupport.await(() -> sent("DELETE /1.0/device/" + udid, "{\"tuid\":\"" + TUID + "\"}"));
    }

    @Test
    public void getTicketReturnsTheTicket() throws Exception {
        JSONObject result = run(DeviceRegistrationTask.ACTION_TICKET_GET, TUID);
        assertEquals("A003", result.getJSONObject("data").getString("printable"));
    }

    @Test
    public void refusalsAndFailuresComeBackAsStatusAndMessage() throws Exception {
        // The steps run in order because each one's ANDROID_ID or preferences feed the next. Every
        // refusal comes back as status "failed" with a code as its message.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        assertFailed("NO_UDID_FOUND", run(DeviceRegistrationTask.ACTION_DEVICE_REGISTER, null));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-20");
        assertFailed("INVALID_INTERNAL_PARAMS", run(DeviceRegistrationTask.ACTION_DEVICE_DELETE, TUID));
        // a delete without its tuid sends nothing and yields no result, which the task takes as a failure
        assertNull(run(DeviceRegistrationTask.ACTION_DEVICE_DELETE, null));
        // Storing api_udid, together with a udid equal to the current ANDROID_ID, makes a new
        // registration refuse.
        prefs.edit().putString("api_udid", "d-1").putString("udid", "android-20").apply();
        assertFailed("PREVIOUS_REGISTRATION_VALUE_FOUND", run(DeviceRegistrationTask.ACTION_DEVICE_REGISTER, null));
        // a request that cannot be sent at all
        assertFailed("NETWORK_ERROR", run(DeviceRegistrationTask.ACTION_TICKET_GET, "no such ticket"));
        // No recorded requests means none of these paths reached the server, the NETWORK_ERROR one
        // included.
        assertEquals(0, server.requests().size());
    }

    private static void assertFailed(String message, JSONObject result) throws Exception {
        assertEquals("failed", result.getString("status"));
        assertEquals(message, result.getString("message"));
    }
}
