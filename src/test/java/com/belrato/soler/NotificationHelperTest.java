/*
 * Robolectric tests of NotificationHelper and related pieces against the shared test server. The
 * cases are the survey scheduled after a finished ticket, the rate prompt gated by completed
 * tickets, and which announcement payloads are posted. Others cover API and ticket error dialogs
 * with their help mail, the schedule formatter and phone number checks. Posted notifications are
 * read by id through the shadow NotificationManager: 0 for the rate prompt, 1 for the survey and 2
 * for announcements and errors.
 */
package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private StandInServer server;
    private Context app;
    private SharedPreferences prefs;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(Notification n, String key) {
        // Reads a text extra such as the title or body from a posted notification.
        return n.extras.getCharSequence(key).toString();
    }

    @Test
    public void finishedTicketSchedulesTheSurvey() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-21");
        // get() blocks until the registration task finishes; the api_udid preference is then
        // awaited.
        new DeviceRegistrationTask(app, DeviceRegistrationTask.ACTION_DEVICE_REGISTER).execute(new HashMap<String, Object>()).get();
        TestSupport.await(() -> !prefs.getString("api_udid", "").isEmpty());
        FilappDatabaseHelper db = new FilappDatabaseHelper(app);
        String tuid = "7a000000-0000-4000-8000-000000000003";
        db.insertTicket(new JSONObject("{tuid:'" + tuid + "',status:'WAIT',provider:{id:'ac291f21-9b71-4716-9f38-4b4c7b6e0097',name:'Central Clinic'}}"));
        // Inserting a WAIT ticket and then updating it to FINISHED counts one completed ticket.
        db.updateTicket(new JSONObject("{tuid:'" + tuid + "',status:'FINISHED'}"));
        db.close();
        assertEquals(1, prefs.getInt("tickets_completed", 0));

        // campaigns, then questions; the survey waits 20 s after its questions arrive
        long end = System.currentTimeMillis() + 30000;
        while (prefs.getString("pending_survey", "").isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The pending survey is stored as JSON holding the campaign's questions and its campaign
        // data.
        JSONObject survey = new JSONObject(prefs.getString("pending_survey", ""));
        assertEquals("q1", survey.getJSONArray("campaign_questions").getJSONObject(0).getString("id"));
        assertEquals("ca000000-0000-4000-8000-000000000001",
                survey.getJSONObject("campaign_data").getJSONObject("campaign").getString("id"));
        TestSupport.await(() -> notifications.getNotification(1) != null);
        assertEquals(app.getString(R.string.SURVEY), text(notifications.getNotification(1), Notification.EXTRA_TITLE));
    }

    @Test
    public void ratePromptWaitsForTwoTicketsThenPosts() throws Exception {
        prefs.edit().putInt("tickets_completed", 1).apply();
        new NotificationHelper.RatePromptTask(app).run();
        // One completed ticket is below the threshold: run() sends no request.
        assertEquals(0, server.requests().size());
        prefs.edit().putInt("tickets_completed", 2).apply();
        // At two completed tickets it posts prompt 0 with an ACTION_RATE_SHARE content intent, and
        // records last_prompt_at 2 and prompt_count 1.
        new NotificationHelper.RatePromptTask(app).run();
        TestSupport.await(() -> notifications.getNotification(0) != null);
        Notification prompt = notifications.getNotification(0);
        assertEquals(app.getString(R.string.PLEASE_REVIEW_APP_TITLE), text(prompt, Notification.EXTRA_TITLE));
        assertEquals("com.belrato.soler.ACTION_RATE_SHARE", shadowOf(prompt.contentIntent).getSavedIntent().getAction());
        assertEquals(2, prefs.getInt("last_prompt_at", 0));
        assertEquals(1, prefs.getInt("prompt_count", 0));
    }

    @Test
    public void announcementKeysAndArguments() throws Exception {
        // Dropped cases: ANNOUNCE with one argument or none, an unknown key,
        // ISSUE_TICKET_DONE_NO_DATA with no arguments, and ISSUE_TICKET_DONE with one argument.
        String[] dropped = {
                "{'loc-key':'ANNOUNCE','loc-args':['only a title']}",
                "{'loc-key':'ANNOUNCE'}",
                "{'loc-key':'NO_SUCH_KEY','loc-args':[]}",
                "{'loc-key':'ISSUE_TICKET_DONE_NO_DATA','loc-args':[]}",
                "{'loc-key':'ISSUE_TICKET_DONE','loc-args':['A003']}"};
        for (String alert : dropped)
            NotificationHelper.showAnnouncementNotification(new JSONObject(alert), app);
        assertEquals(0, notifications.size());

        // ANNOUNCE with two arguments uses the first as title and the second as text.
        NotificationHelper.showAnnouncementNotification(new JSONObject("{'loc-key':'ANNOUNCE','loc-args':['News','Open at 9']}"), app);
        assertEquals("News", text(notifications.getNotification(2), Notification.EXTRA_TITLE));
        assertEquals("Open at 9", text(notifications.getNotification(2), Notification.EXTRA_TEXT));
        // Posted under the same id 2, it replaces the announcement, so size stays 1; the number 3
        // is formatted as "3".
        NotificationHelper.showAnnouncementNotification(new JSONObject("{'loc-key':'ISSUE_TICKET_DONE','loc-args':[3,'Lab']}"), app);
        assertEquals(1, notifications.size());
        assertEquals(app.getString(R.string.title_ISSUE_TICKET_DONE), text(notifications.getNotification(2), Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.ISSUE_TICKET_DONE, "3", "Lab"), text(notifications.getNotification(2), Notification.EXTRA_TEXT));
    }

    /** The mail that the error dialog's help button hands to a chooser, or null without one. */
    private static Intent helpMail(TermsCondActivity activity) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A hidden neutral button means the dialog offers no help mail.
        if (!dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isShown()) return null;
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The help button starts a chooser; the mail itself is its EXTRA_INTENT.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void errorDialogsWithHelpMailOrANotification() {
        TermsCondActivity a = Robolectric.buildActivity(TermsCondActivity.class).setup().get();
        // true shows a dialog; false, at the end, posts a notification instead.
        NotificationHelper.showApiError("TICKET_NOT_FOUND", a, true);
        assertEquals(a.getString(R.string.API_ERROR) + ": " + a.getString(R.string.TICKET_NOT_FOUND),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Intent mail = helpMail(a);
        assertEquals("ayuda@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(a.getString(R.string.HELP_SUBJECT_TICKET_NOT_FOUND), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The sync error gets its own subject, while its body is the TICKET_NOT_FOUND body
        // formatted with the site id "S-7".
        NotificationHelper.showTicketError("TICKET_SYNC_PENDING", a, true, Collections.<String, Object>singletonMap("site_id", "S-7"));
        mail = helpMail(a);
        assertEquals(a.getString(R.string.HELP_SUBJECT_TICKET_SYNC_PENDING), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(a.getString(R.string.HELP_MSSG_BODY_TICKET_NOT_FOUND, "S-7"), mail.getStringExtra(Intent.EXTRA_TEXT));
        NotificationHelper.showTicketError("TICKET_NOT_FOUND", a, true, null);
        // The same code as a ticket error with no extras offers no help button.
        assertNull(helpMail(a));
        // a failure that came with no error code at all
        NotificationHelper.showApiError(null, a, true);
        // A null code leaves the message ending in ": ".
        assertEquals(a.getString(R.string.API_ERROR) + ": ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        NotificationHelper.showTicketError(null, a, true, null);
        assertNull(helpMail(a));

        NotificationHelper.showApiError("SOMETHING_ELSE", a, false);
        // An unknown code appears verbatim after the API_ERROR prefix.
        assertEquals(a.getString(R.string.API_ERROR) + ": SOMETHING_ELSE", text(notifications.getNotification(2), Notification.EXTRA_TEXT));
    }

    @Test
    public void scheduleFormatterGroupsDaysAndSkipsBadSlots() throws Exception {
        // 24-hour format makes the times below read as 09:00 and not 9:00 AM.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        // Worked: 32400 s is 09:00 and plus 28800 gives 17:00; days 1,2,3,5 become Mo-We,Fr; the
        // slot with no start is skipped; 72000 plus 20000 passes midnight and shows 23:59; days
        // 0,6 print as Su,Sa; day 7 prints as *.
        JSONArray slots = new JSONArray("[{days:[1,2,3,5],start:32400,duration:28800},{days:[6],duration:60},"
                + "{days:[0,6],start:72000,duration:20000},{days:[7],start:32400,duration:3600}]");
        assertEquals("Mo-We,Fr 09:00 - 17:00 | Su,Sa 20:00 - 23:59 | * 09:00 - 10:00",
                new NotificationHelper.ScheduleFormatter(app, slots).toString());
    }

    @Test
    public void phoneNumbersNeedTenDigits() {
        // Ten digits with a dash and space pass; the bracketed form and the one with a +57 prefix
        // fail.
        assertTrue(NotificationHelper.isValidPhoneNumber("300-123 4567"));
        assertFalse(NotificationHelper.isValidPhoneNumber("(300)1234567"));
        assertFalse(NotificationHelper.isValidPhoneNumber("+573001234567"));
    }
}
