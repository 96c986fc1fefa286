/*
 * Robolectric tests of ItemSelectionDetails against the shared test server, with a fixed
 * ANDROID_ID and a last known location set before each test. Helpers start the activity from an
 * "activeItem" JSON, wait until its route and "site" have loaded, find detail rows by view tag,
 * and wait for each new alert dialog in turn. The tests cover four cases: taking a ticket through
 * the registration form, booking an appointment when the device already has an account, the
 * unverified-account dialog's resend and help buttons, and how the quota and distance rows render.
 */
package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Service details and taking a ticket in ItemSelectionDetails, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ItemSelectionDetailsTest {
    /**
     * Service ids sent in activeItem; the last test expects GENERAL to lie next to the fixed
     * location and LABORATORY about 11 km away.
     */
    private static final String GENERAL = "5c000000-0000-4000-8000-000000000001";
    private static final String SPECIALISTS = "5c000000-0000-4000-8000-000000000002";
    private static final String LABORATORY = "5c000000-0000-4000-8000-000000000003";
    /**
     * Written as the secure ANDROID_ID in setUp; the second test also builds the device account's
     * credentials from it.
     */
    private static final String DEVICE = "d3v1ce";

    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.freshServer();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE);
        // Puts the device next to downtown, the point the DISTANCE row and the car route are
        // measured from.
        ItemSelectionListActivityTest.locateNearDowntown();
    }

    private static ItemSelectionDetails start(JSONObject activeItem) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemSelectionDetails.class)
                .putExtra("activeItem", activeItem.toString());
        return Robolectric.buildActivity(ItemSelectionDetails.class, intent).setup().get();
    }

    /** Started on a service, once its details and its route by car have loaded. */
    private static ItemSelectionDetails startLoaded(String serviceId) throws Exception {
        ItemSelectionDetails activity = start(new JSONObject().put("service", new JSONObject().put("id", serviceId)));
        // Both route and the "site" key fill in asynchronously; waiting on both means every row
        // that depends on them is populated before any assertion.
        TestSupport.await(() -> activity.route != null && activity.activeItem.has("site"));
        return activity;
    }

    private static DetailsCell row(Activity activity, String key) {
        // Detail rows are DetailsCell views tagged with their key, such as "DISTANCE", inside the
        // details container.
        return (DetailsCell) activity.findViewById(R.id.item_selection_details_container).findViewWithTag(key);
    }

    private static AlertDialog nextAlert(AlertDialog previous) {
        // Waits for a dialog that is both new and showing: null accepts the first one, and passing
        // the last dialog skips it while it is still the latest.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void assertTicketListAnnounced(ItemSelectionDetails activity) {
        // Peeks first so the started intent is only consumed once it exists; issuing a ticket ends
        // by starting TicketListActivity with the confirmation text under "ANNOUNCE".
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(TicketListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(activity.getString(R.string.ISSUED_TICKET_CONFIRMATION), list.getStringExtra("ANNOUNCE"));
    }

    private static void registerDevice() {
        RequestManager.getInstance(RuntimeEnvironment.getApplication()).registerDeviceUdid(null, null);
        // Registration is asynchronous; a non-empty api_udid preference marks it done.
        TestSupport.await(() -> !PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("api_udid", "").isEmpty());
    }

    private boolean received(String request) {
        // Requests are matched by prefix, so a caller can add the start of a body after the method
        // and path, as in the ticket check below.
        return server.requests().stream().anyMatch(r -> r.startsWith(request));
    }

    @Test
    public void showsDetailsAndTakesATicketThroughTheRegistrationForm() throws Exception {
        ItemSelectionDetails activity = startLoaded(GENERAL);
        assertEquals("(A)General care",
                ((TextView) activity.findViewById(R.id.item_selection_details_service_name_big)).getText().toString());
        // The distance text ending with BY_CAR shows it came from the car route rather than a
        // straight line.
        assertTrue(row(activity, "DISTANCE").valueView.getText().toString().endsWith(activity.getString(R.string.BY_CAR)));
        TextView marker = (TextView) ((ViewGroup) activity.findViewById(R.id.map_fragment)).getChildAt(0);
        assertTrue(marker.getText().toString().startsWith("Central Clinic Downtown\nCra 7 # 12-34"));

        // no account for this device yet: the registration form, which refuses an empty field
        activity.findViewById(R.id.item_selection_details_requestBttn).performClick();
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.name)).setText("Eva");
        ((EditText) form.findViewById(R.id.lastName)).setText("Soto");
        // First submit has docNumber empty, so the toast must say every field is required and the
        // form must stay open.
        form.findViewById(R.id.btnValidate).performClick();
        assertEquals(activity.getString(R.string.all_fields_required), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        ((EditText) form.findViewById(R.id.docNumber)).setText("123");
        form.findViewById(R.id.btnValidate).performClick();

        // account created and logged in, then the confirmation; the unknown device is registered and asked again
        AlertDialog confirm = nextAlert(null);
        // Submitting the full form posted the new account before the confirmation appeared.
        assertTrue(received("POST /1.0/account"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the first confirmation leads to a second one after the device is registered,
        // as noted above; accepting that issues the ticket.
        nextAlert(confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTicketListAnnounced(activity);
    }

    @Test
    public void aDeviceAccountLogsInAndBooksTheChosenAppointment() throws Exception {
        // Creates the device account directly on the server at the soler.api_url property, with
        // credentials built from DEVICE, so the app finds an account for this device.
        HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("soler.api_url") + "/1.0/account").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("{\"email\":\"" + DEVICE + "@accounts.example\",\"password\":\"" + DEVICE + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
        registerDevice();

        ItemSelectionDetails activity = startLoaded(SPECIALISTS);
        activity.findViewById(R.id.item_selection_details_requestBttn).performClick();
        // With an account, the request button starts AppointmentSelectionActivity carrying the
        // service id instead of a confirmation, after logging in with GET /token.
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent choose = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppointmentSelectionActivity.class.getName(), choose.getComponent().getClassName());
        assertEquals(SPECIALISTS, choose.getStringExtra("com.belrato.soler.service_id"));
        assertTrue(received("GET /token"));

        String slice = "a1000000-0000-4000-8000-000000000001";
        // Returns RESULT_OK with a chosen slice as JSON; the activity then posts a ticket carrying
        // both service_id and appointment_slice_id.
        shadowOf(activity).receiveResult(choose, Activity.RESULT_OK,
                new Intent().putExtra("appointment_slice", new JSONObject().put("id", slice).toString()));
        assertTicketListAnnounced(activity);
        assertTrue(received("POST /1.0/ticket {\"service_id\":\"" + SPECIALISTS + "\""));
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("\"appointment_slice_id\":\"" + slice + "\"")));
    }

    @Test
    public void anUnverifiedAccountGetsItsDialogWithResendAndHelp() throws Exception {
        // Saves credentials for an account the server reports as unverified, so the ticket attempt
        // fails with that error.
        RequestManager.saveLastValidUser(RuntimeEnvironment.getApplication(), "leo@example.com");
        RequestManager.saveLastValidPasswd(RuntimeEnvironment.getApplication(), "secret2");
        registerDevice();
        ItemSelectionDetails activity = startLoaded(GENERAL);

        activity.findViewById(R.id.item_selection_details_requestBttn).performClick();
        AlertDialog confirm = nextAlert(null);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog error = nextAlert(confirm);
        assertEquals(String.format(activity.getString(R.string.ACCOUNT_X_NOT_VERIFIED), "leo@example.com"),
                shadowOf(error).getMessage().toString());
        // Neutral resends verification by posting the account again with the same email; negative
        // opens a mail whose subject names the error code.
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.await(() -> received("POST /1.0/account {\"email\":\"leo@example.com\""));
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("mailto:info@app.example?subject=Error:ACCOUNT_NOT_VERIFIED",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Quota row: available of the daily quota, never below zero; over 100 only says so; no quota, no text. */
    @Test
    public void rowsShowTheQuotaRuleAndWarnWhenTheTripOutlastsTheWait() throws Exception {
        // Worked cases: 3 issued of 10 gives 7 available; 12 of 10 is held at 0; a quota of 150
        // says over 100; a quota of 0 shows nothing.
        int[][] issuedAndQuota = {{3, 10}, {12, 10}, {0, 150}, {5, 0}};
        String[] shown = {"7 disponibles de 10", "0 disponibles de 10", "Más de 100 disponibles", ""};
        for (int i = 0; i < shown.length; i++) {
            JSONObject tickets = new JSONObject().put("issued_today", issuedAndQuota[i][0])
                    .put("daily_issue_quota", issuedAndQuota[i][1]);
            // These items carry only metrics and no id, so the quota row is read right after setup
            // without waiting.
            ItemSelectionDetails activity = start(new JSONObject().put("service",
                    new JSONObject().put("metrics", new JSONObject().put("tickets", tickets))));
            assertEquals(shown[i], row(activity, "SERVICE_DAILY_ISSUE_QUOTA").valueView.getText().toString());
        }

        // about 11 km by car to the laboratory outlasts its two-minute wait; 50 m to downtown does not
        int red = RuntimeEnvironment.getApplication().getResources().getColor(R.color.red);
        ItemSelectionDetails far = startLoaded(LABORATORY);
        // The DISTANCE row turns red when the trip by car takes longer than the service's wait.
        assertEquals(red, ((ColorDrawable) row(far, "DISTANCE").getBackground()).getColor());
        ItemSelectionDetails near = startLoaded(GENERAL);
        assertFalse(red == ((ColorDrawable) row(near, "DISTANCE").getBackground()).getColor());
    }
}
