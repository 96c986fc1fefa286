/*
 * Robolectric tests for intents that reach TicketListActivity from outside its launcher start: a
 * new intent carrying a scanned URL and an announcement, the REFRESH action, the rate-and-share
 * action, a survey left in preferences, and the review notification. They reuse
 * TicketListActivityTest's constants and static helpers. setUp has the same steps as that class,
 * so each test starts with a new server, the tutorial flag cleared and a tall screen.
 */
package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** What pushes, notifications and other screens hand to the ticket list. */
@RunWith(RobolectricTestRunner.class)
public class TicketListIntentsTest {
    private static final String CAMPAIGN = "ca000000-0000-4000-8000-000000000001";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.freshServer();
        prefs.edit().putBoolean("is_tutorial_time", false).apply();
        RuntimeEnvironment.setQualifiers("h1200dp");
    }

    private boolean received(String request) {
        return server.requests().stream().anyMatch(r -> r.startsWith(request));
    }

    @Test
    public void newIntentsLinkATicketAnnounceAndRefreshOne() throws Exception {
        // The controller is kept so that later intents go to this same instance instead of a new
        // activity.
        ActivityController<TicketListActivity> controller = Robolectric.buildActivity(TicketListActivity.class).setup();
        TestSupport.await(() -> ((GlobalState) controller.get().getApplication()).getDatabase() != null);

        // One intent carries both the QR URL under "tuid" and an ANNOUNCE key. The alert may not
        // be the latest dialog, so every shown dialog is searched for the NETWORK_ERROR message.
        controller.pause().newIntent(new Intent().putExtra("tuid", TicketListActivityTest.QR).putExtra("ANNOUNCE", "NETWORK_ERROR")).resume();
        assertTrue(ShadowAlertDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && context.getString(R.string.NETWORK_ERROR).equals(shadowOf((AlertDialog) d).getMessage().toString())));
        assertEquals("A005", TicketListActivityTest.text(TicketListActivityTest.listWith(controller.get(), 1).getChildAt(0), R.id.turn));
        assertTrue(received("PUT /1.0/device/"));

        // as the system delivers it to the running singleTop list: paused, new intent, resumed
        Intent refresh = new Intent("com.belrato.soler.REFRESH").putExtra("com.belrato.soler.tuid", TicketListActivityTest.A004);
        // The manifest must route the REFRESH action to this activity under MATCH_DEFAULT_ONLY,
        // the flag that implicit starts use.
        assertEquals(TicketListActivity.class.getName(),
                context.getPackageManager().resolveActivity(refresh, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // A004 was never stored, so its second row and its printable "A004" in the database can
        // only come from fetching the ticket the intent names.
        controller.pause().newIntent(refresh).resume();
        TicketListActivityTest.listWith(controller.get(), 2);
        assertEquals("A004", new FilappDatabaseHelper(context).getTicketByUid(TicketListActivityTest.A004).get("printable"));
    }

    @Test
    public void rateShareOffersTheStoreAFacebookShareAndLater() {
        // The INTERNET permission is granted before the activity is built with the rate-and-share
        // action and a saved_time of 600.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        TicketListActivity activity = Robolectric.buildActivity(TicketListActivity.class,
                new Intent("com.belrato.soler.ACTION_RATE_SHARE").putExtra("saved_time", 600)).setup().get();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's items must be the store, the share and "later", in that order.
        assertEquals(Arrays.asList(activity.getString(R.string.GO_APP_STORE), activity.getString(R.string.GO_FB_SHARE),
                activity.getString(R.string.MAYBE_LATER)), Arrays.asList(shadowOf(rate).getItems()));

        // Index 1 is the share item: choosing it sets did_share_on_fb and starts
        // com.facebook.FacebookActivity.
        shadowOf(rate).clickOnItem(1);
        assertTrue(prefs.getBoolean("did_share_on_fb", false));
        assertEquals("com.facebook.FacebookActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPendingSurveyOpensAndItsAnswersArePosted() throws Exception {
        // The device is signed in and registered before launch, as in the dump test.
        TicketListActivityTest.signInAndRegister();
        // The survey has one text question, q2, under a campaign whose id is CAMPAIGN. It is
        // stored as a JSON string under pending_survey.
        prefs.edit().putString("pending_survey", new JSONObject()
                .put("campaign_questions", new JSONArray().put(new JSONObject().put("id", "q2").put("widget_type", "text")))
                .put("campaign_data", new JSONObject().put("id", CAMPAIGN)).toString()).apply();
        TicketListActivity activity = TicketListActivityTest.launch(new Intent());
        // Launching starts SurveyActivityAsAlert for a result with request code 3 and removes
        // pending_survey.
        ShadowActivity.IntentForResult survey = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SurveyActivityAsAlert.class.getName(), survey.intent.getComponent().getClassName());
        assertEquals(3, survey.requestCode);
        assertFalse(prefs.contains("pending_survey"));

        // Each answer pairs a q_id with a result that holds choices and a body.
        JSONArray answers = new JSONArray().put(new JSONObject().put("q_id", "q2")
                .put("result", new JSONObject().put("choices", new JSONArray()).put("body", "Todo bien")));
        shadowOf(activity).receiveResult(survey.intent, Activity.RESULT_OK,
                new Intent().putExtra("answers", answers.toString()).putExtra("campaign_id", CAMPAIGN));
        assertEquals(context.getString(R.string.SURVEY_COMPLETED_MSSG),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The POST goes to the campaign's path, and its body must begin with campaign_id and then
        // question_id.
        TestSupport.await(() -> received("POST /1.0/campaign/" + CAMPAIGN + " {\"campaign_id\":\"" + CAMPAIGN + "\",\"question_id\":\"q2\""));
    }

    @Test
    public void theRatePromptIsPostedAfterTwoFinishedTickets() {
        // With tickets_completed at 2, launching must post notification 0 with the review title
        // and raise prompt_count from 0 to 1.
        prefs.edit().putInt("tickets_completed", 2).apply();
        TicketListActivityTest.launch(new Intent());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.await(() -> shadowOf(manager).getNotification(0) != null);
        assertEquals(context.getString(R.string.PLEASE_REVIEW_APP_TITLE),
                shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, prefs.getInt("prompt_count", 0));
    }
}
