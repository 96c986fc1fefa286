/*
 * Runs RequestManager's real calls against the server that TestSupport resets before each test,
 * and checks what reaches the callbacks. The answers arrive on the main looper, so each test waits
 * with TestSupport.await, which idles that looper until its condition holds. The first test stores
 * a ticket and lets viewTicket's success handler write the server's copy back into the ticket
 * database. The other tests collect every callback in an Answers list, to check that an account
 * check answers exactly once and that a link made during registration still succeeds.
 */
package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The real RequestManager against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    private static final String TUID = "7a000000-0000-4000-8000-000000000005";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every error path sets this, so null after a call means no error callback ran. Both calls in
     * the first test share it, so the second wait relies on the first call leaving it null.
     */
    private final AtomicReference<String> error = new AtomicReference<>();

    /**
     * Also clears RequestManager's per-process instance and registration flag, so getInstance
     * below builds a manager bound to this test's application.
     */
    @Before
    public void server() {
        TestSupport.freshServer();
    }

    @Test
    public void viewTicketSyncsAStoredTicketAndRefusesAnUnknownOne() throws Exception {
        FilappDatabaseHelper db = new FilappDatabaseHelper(context);
        db.insertTicket(new JSONObject().put("tuid", TUID).put("status", "WAIT"));
        RequestManager api = RequestManager.getInstance(context);
        // On success the returned ticket is written over the stored one. Each error path stores
        // its code or message, so the test can assert that none came, or wait until one does.
        RequestManager.ApiCallback sync = new RequestManager.ApiCallback() {
            public void onSuccess(JSONObject data) {
                db.updateTicket(data);
            }
            public void onArrayLoaded(JSONArray data) {
            }
            public void onError(String code) {
                error.set(code);
            }
            public void onErrorWithParams(String code, Map<String, Object> params) {
                error.set(code);
            }
            public void onAuthFailed() {
            }
            public void onNetworkError(String message) {
                error.set(message);
            }
        };

        api.viewTicket(TUID, sync);
        // The test waits on printable because the ticket was inserted with only tuid and status.
        // "A005" appears only after updateTicket has stored the server's copy, which also brings
        // tickets_remaining.
        TestSupport.await(() -> "A005".equals(db.getTicketByUid(TUID).get("printable")));
        assertEquals("2", db.getTicketByUid(TUID).get("tickets_remaining"));
        assertNull(error.get());

        api.viewTicket("7a000000-0000-4000-8000-0000000000ff", sync);
        TestSupport.await(() -> error.get() != null);
        assertEquals("TICKET_NOT_FOUND", error.get());
    }

    /** Every answer a callback gets, in order. */
    private static class Answers implements RequestManager.ApiCallback {
        /**
         * A copy-on-write list, so the awaiting test can read its size while callbacks may still
         * add to it.
         */
        final List<Object> got = new CopyOnWriteArrayList<>();
        public void onSuccess(JSONObject data) {
            got.add(data);
        }
        public void onArrayLoaded(JSONArray data) {
            got.add(data);
        }
        public void onError(String code) {
            got.add(code);
        }
        public void onErrorWithParams(String code, Map<String, Object> params) {
            got.add(code);
        }
        public void onAuthFailed() {
            // onAuthFailed carries no value, so it records its own name to be counted and told
            // apart from the error codes.
            got.add("onAuthFailed");
        }
        public void onNetworkError(String message) {
            got.add(message);
        }
    }

    @Test
    public void anAccountCheckAnswersOnce() throws Exception {
        Answers answers = new Answers();
        RequestManager.getInstance(context).fetchAccountCheck("ana@example.com", answers);
        // await idles the looper before every check, so anything posted along with the first
        // answer has run by the time size is asserted as exactly 1.
        TestSupport.await(() -> !answers.got.isEmpty());
        assertEquals(1, answers.got.size());
        assertTrue(((JSONObject) answers.got.get(0)).getBoolean("email_exists"));
    }

    /** On a fresh install with a push token, the token's upload starts the device registration that the link also needs. */
    @Test
    public void linkingATicketOnAFreshInstallWaitsForTheRegistrationInFlight() throws Exception {
        // The push token is written under gcm_token in the default preferences before getInstance,
        // so it is already there when the manager is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("gcm_token", "push-1").apply();
        Answers answers = new Answers();
        RequestManager.getInstance(context).linkTuid(TUID, answers);
        TestSupport.await(() -> !answers.got.isEmpty());
        // The link's answer lists the linked tuids. TUID first shows the link went through once
        // the registration in flight had finished.
        assertEquals(TUID, ((JSONObject) answers.got.get(0)).getJSONArray("tuids").getString(0));
    }
}
