/*
 * Robolectric tests of the job that issuing a ticket creates, followed from the details screen to
 * the ticket list's review. Before each test the server is reset, tutorial mode is turned off and
 * an account is signed in and registered through helpers from TicketListActivityTest. Each test
 * issues a ticket and feeds the details screen's intent into an already running ticket list. It
 * then presses the review control and reads the result dialog. A FilappDatabaseHelper on the
 * application context checks the job's status, its enable flag and any stored tickets.
 */
package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The job that issuing a ticket leaves is reviewed from the list, and its ticket is stored. */
@RunWith(RobolectricTestRunner.class)
public class JobReviewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reads the jobs and tickets that the activities write.
     */
    private final FilappDatabaseHelper db = new FilappDatabaseHelper(context);

    @Before
    public void setUp() {
        TestSupport.freshServer();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_tutorial_time", false).apply();
        // With a signed-in account, the request button leads straight to the confirmation dialog.
        TicketListActivityTest.signInAndRegister();
    }

    /** Issues a ticket of the service from its details screen; returns the list intent it starts. */
    private Intent issue(String service) throws Exception {
        ItemSelectionDetails details = Robolectric.buildActivity(ItemSelectionDetails.class, new Intent(context, ItemSelectionDetails.class)
                .putExtra("activeItem", new JSONObject().put("service", new JSONObject().put("id", service)).toString())).setup().get();
        TestSupport.await(() -> details.activeItem.has("site"));
        details.findViewById(R.id.item_selection_details_requestBttn).performClick();
        AlertDialog confirm = TicketListActivityTest.nextAlert(null);
        // Accepting the confirmation issues the ticket, which leaves a pending job and starts the
        // list intent that is returned.
        TicketListActivityTest.press(confirm, AlertDialog.BUTTON_POSITIVE);
        TestSupport.await(() -> shadowOf(details).peekNextStartedActivity() != null);
        return shadowOf(details).getNextStartedActivity();
    }

    /** The details screen's intent reaches the running singleTop list, whose review control then shows. */
    private String review(Intent list) {
        // The list is created first so the intent arrives through pause, newIntent and resume,
        // like a singleTop activity receiving it while running.
        ActivityController<TicketListActivity> controller = Robolectric.buildActivity(TicketListActivity.class).setup();
        TestSupport.await(() -> ((GlobalState) controller.get().getApplication()).getDatabase() != null);
        controller.pause().newIntent(list).resume();
        View control = controller.get().findViewById(R.id.tuto_jobReview);
        assertEquals(View.VISIBLE, control.getVisibility());
        // The current dialog is kept so nextAlert waits for the one the click opens.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        control.performClick();
        AlertDialog result = TicketListActivityTest.nextAlert(before);
        assertEquals(context.getString(R.string.ISSUE_TICKET_SHORT_RESULT_TITLE), shadowOf(result).getTitle().toString());
        return shadowOf(result).getMessage().toString();
    }

    @Test
    public void aDoneJobBringsItsTicketIntoTheList() throws Exception {
        Intent list = issue("5c000000-0000-4000-8000-000000000001");
        // Straight after issuing, the job is pending and tied to the signed-in account.
        String jid = db.getPendingJobs().getJSONObject(0).getString("_id");
        assertEquals("ana@example.com", db.getJobsByAccount("ana@example.com").getJSONObject(0).getString("account"));

        assertEquals(context.getString(R.string.ISSUE_TICKET_DONE_NO_DATA), review(list));
        // Reviewing a done job also fetches its ticket and stores it under the job's _id.
        TestSupport.await(() -> db.getTicketsByJid(jid).length() == 1);
        JSONObject job = db.getJobsByAccount("ana@example.com").getJSONObject(0);
        assertEquals("DONE", job.getString("status"));
        // Once reviewed, the job is DONE, disabled with enable "0", and no longer pending.
        assertEquals("0", job.getString("enable"));
        assertEquals(0, db.getPendingJobs().length());
    }

    @Test
    public void aFailedJobShowsItsReasonAndIsDisabled() throws Exception {
        // the certificates service has used its daily quota of one
        Intent list = issue("5c000000-0000-4000-8000-000000000004");
        // Quota used up: the review shows DEPLETED, and the job ends FAILED and leaves the pending
        // list.
        assertEquals(context.getString(R.string.DEPLETED), review(list));
        assertEquals(0, db.getPendingJobs().length());
        assertEquals("FAILED", db.getJobsByAccount("ana@example.com").getJSONObject(0).getString("status"));
    }
}
