/*
 * Calls FirebaseMessagingService.onMessageReceived directly with single-key data messages. It
 * checks the notifications posted, the activity started, the database rows written and the local
 * broadcasts sent. "alert" data is JSON with a loc-key and loc-args; "payload" data is JSON with a
 * msg and its tuid, jid or status. Each test sets up a new service and resets the server first.
 */
package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest {
    private FirebaseMessagingService service;
    private Context app;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServer();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(FirebaseMessagingService.class);
    }

    private void receive(String key, String value) {
        // The builder needs a destination address, and each message carries only the one data
        // entry given.
        service.onMessageReceived(new RemoteMessage.Builder("soler@fcm").addData(key, value).build());
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void alertsPostNotificationsAndMalformedOnesNothing() {
        // Only the first two alerts are well formed. The ANNOUNCE without args, the text that is
        // not JSON and the ISSUE_TICKET_DONE with one arg instead of two must post nothing, so
        // exactly two notifications appear. ANNOUNCE uses its first arg as the title, and
        // ISSUE_TICKET_DONE takes its title from a string resource and formats both args into the
        // text.
        receive("alert", "{\"loc-key\":\"ANNOUNCE\",\"loc-args\":[\"Hello\",\"The office opens at 9\"]}");
        receive("alert", "{\"loc-key\":\"ISSUE_TICKET_DONE\",\"loc-args\":[\"A003\",\"General care\"]}");
        receive("alert", "{\"loc-key\":\"ANNOUNCE\"}");
        receive("alert", "not json");
        receive("alert", "{\"loc-key\":\"ISSUE_TICKET_DONE\",\"loc-args\":[\"A003\"]}");
        List<Notification> posted = posted();
        assertEquals(2, posted.size());
        assertEquals("Hello", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.title_ISSUE_TICKET_DONE), posted.get(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.ISSUE_TICKET_DONE, "A003", "General care"),
                posted.get(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void refreshFetchesAndStoresTheTicketThenOpensTheList() throws Exception {
        final String tuid = "7a000000-0000-4000-8000-000000000004";
        // The ticket is fetched asynchronously, so the test waits for a started activity. After
        // that the stored row must hold the fetched printable and the message's jid.
        receive("payload", "{\"msg\":\"REFRESH\",\"tuid\":\"" + tuid + "\",\"jid\":\"job-18\"}");
        TestSupport.await(() -> shadowOf(service).peekNextStartedActivity() != null);
        assertEquals(TicketListActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
        FilappDatabaseHelper db = new FilappDatabaseHelper(app);
        assertEquals("A004", db.getTicketByUid(tuid).get("printable"));
        assertEquals("job-18", db.getTicketByUid(tuid).get("jid"));
        db.close();
    }

    @Test
    public void refreshJobRecordsStatusDisablesTheJobAndBroadcasts() throws Exception {
        final List<Intent> received = TestSupport.localBroadcasts("com.belrato.filapp.REFRESH_JOB");
        // The job's status must be recorded with enable 0, and exactly one REFRESH_JOB broadcast
        // sent.
        receive("payload", "{\"msg\":\"REFRESH_JOB\",\"jid\":\"job-18\",\"status\":\"FAILED\"}");
        TestSupport.await(() -> received.size() > 0);
        assertEquals(1, received.size());
        FilappDatabaseHelper db = new FilappDatabaseHelper(app);
        // The test reads status and enable straight from the Jobs table with a raw query.
        Cursor job = db.getReadableDatabase().rawQuery("SELECT status, enable FROM Jobs WHERE _id = ?", new String[]{"job-18"});
        assertTrue(job.moveToFirst());
        assertEquals("FAILED", job.getString(0));
        assertEquals(0, job.getInt(1));
        job.close();
        db.close();
    }
}
