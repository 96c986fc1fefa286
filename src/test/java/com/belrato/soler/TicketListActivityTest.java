/*
 * Robolectric tests drive TicketListActivity through its launcher intent against the server that
 * TestSupport.freshServer returns, covering rows read from FilappDatabaseHelper, the add-ticket
 * dialog and scan result, each row's options and sharing by phone. setUp runs before every test:
 * it swaps in a new server, clears the tutorial flag and sets a tall screen. The static helpers
 * are shared with TicketListIntentsTest. Network checks go through received, which matches
 * prefixes of the server's recorded request lines. Site loading, syncs and logo fetches finish
 * asynchronously, so most checks sit behind TestSupport.await conditions.
 */
package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.android.volley.toolbox.NetworkImageView;

import standin.StandInServer;

/** The launcher's ticket list, adding a ticket, the scan's result, a row's options and sharing. */
@RunWith(RobolectricTestRunner.class)
public class TicketListActivityTest {
    /**
     * SITE is the site id put into every stored ticket and looked up through findSite, and A001,
     * A004 and A005 are ticket uids.
     */
    static final String SITE = "5e000000-0000-4000-8000-000000000001";
    static final String A001 = "7a000000-0000-4000-8000-000000000001";
    static final String A004 = "7a000000-0000-4000-8000-000000000004";
    static final String A005 = "7a000000-0000-4000-8000-000000000005";
    /**
     * Split on '/', QR gives "https:", "", the host, SITE and a resource id, so indexes three and
     * four hold the type and the id that ResourcePath keeps.
     */
    static final String QR = "https://qr.tickets.example/" + SITE + "/9e000000-0000-4000-8000-000000000005";

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * This helper is built on the same application context the activity uses, so tickets inserted
     * here are the ones the list reads.
     */
    final FilappDatabaseHelper db = new FilappDatabaseHelper(context);
    StandInServer server;

    @Before
    public void setUp() {
        // A new server per test means server.requests() holds only this test's traffic.
        server = TestSupport.freshServer();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_tutorial_time", false).apply();
        // A ListView only creates child views for rows that fit on screen, so a tall screen lets
        // listWith compare getChildCount with the number of stored tickets.
        RuntimeEnvironment.setQualifiers("h1200dp");
    }

    /** The launcher activity as the manifest declares it, once the site database has loaded. */
    static TicketListActivity launch(Intent extras) {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so the component and categories are
        // the ones the manifest declares, and the caller's extras are merged onto it.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).putExtras(extras);
        TicketListActivity activity = Robolectric.buildActivity(TicketListActivity.class, launcher).setup().get();
        // Tests that read rows or call findSite need the application's site database, which is not
        // yet set when setup() returns.
        TestSupport.await(() -> ((GlobalState) activity.getApplication()).getDatabase() != null);
        return activity;
    }

    static ListView listWith(Activity activity, int rows) {
        ListView list = activity.findViewById(R.id.lv_registered_tickets);
        // The count must match exactly, so this also waits out a list that still shows the
        // previous number of rows after an insert or delete.
        TestSupport.await(() -> list.getChildCount() == rows);
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void click(View root, int label) {
        ArrayList<View> found = new ArrayList<>();
        // The label is matched by its visible text, and the first match is clicked; when nothing
        // matches, get(0) throws and the test fails.
        root.findViewsWithText(found, root.getContext().getString(label), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** A stored ticket with stale metrics; served ones carry their stage and slot as the API gives them. */
    static JSONObject ticket(String tuid, String status) throws Exception {
        // tickets_remaining is 9 in every stored ticket, so a different value on screen or in the
        // database can only have come from a sync.
        JSONObject ticket = new JSONObject().put("tuid", tuid).put("status", status).put("site", new JSONObject().put("id", SITE))
                .put("metrics", new JSONObject().put("tickets_remaining", 9));
        // A WAIT ticket gets no slot or stage. Any other status gets slot "Box 2" and a stage
        // running five minutes.
        return status.equals("WAIT") ? ticket : ticket.put("slot", new JSONObject().put("id", "2").put("name", "Box 2"))
                .put("stage", new JSONObject().put("start", "2024-01-01 10:00:00+0000").put("end", "2024-01-01 10:05:00+0000"));
    }

    static AlertDialog nextAlert(AlertDialog previous) {
        // The check compares identity with the previous dialog, so passing null waits for the
        // first alert of any kind.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void signInAndRegister() {
        Context context = RuntimeEnvironment.getApplication();
        // The saved credentials are what registerDeviceUdid signs in with, and a non-empty
        // api_udid preference is taken as the sign that registration has finished.
        RequestManager.saveLastValidUser(context, "ana@example.com");
        RequestManager.saveLastValidPasswd(context, "secret1");
        RequestManager.getInstance(context).registerDeviceUdid(null, null);
        TestSupport.await(() -> !PreferenceManager.getDefaultSharedPreferences(context).getString("api_udid", "").isEmpty());
    }

    static void press(AlertDialog dialog, int button) {
        // Click handlers can post work to the main looper, so it is idled before the caller
        // asserts on their effects.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean received(String request) {
        // Matching by prefix lets a check name only a method and path, or add the start of a JSON
        // body as well.
        return server.requests().stream().anyMatch(r -> r.startsWith(request));
    }

    @Test
    public void launcherListsStoredTicketsAndPullToRefreshSyncsThem() throws Exception {
        // The start time is taken before anything is stored, so the range of accepted "last
        // update" labels below covers the moment of the sync.
        long start = System.currentTimeMillis();
        db.insertTicket(ticket(A005, "WAIT"));
        db.insertTicket(ticket(A001, "FINISHED"));
        TicketListActivity activity = launch(new Intent());
        ListView list = listWith(activity, 2);
        // The rows are checked only after the first row's cantturn shows "2", which the stored
        // tickets alone never supply.
        TestSupport.await(() -> text(list.getChildAt(0), R.id.cantturn).equals("2"));

        assertTrue(list.getAdapter() instanceof TicketAdapterV4);
        View waiting = list.getChildAt(0);
        assertEquals("A005", text(waiting, R.id.turn));
        assertEquals("Central Clinic", text(waiting, R.id.placeName));
        View finished = list.getChildAt(1);
        assertEquals(context.getString(R.string.finish), text(finished, R.id.status));
        assertEquals("Box:", text(finished, R.id.espera));
        assertEquals(context.getColor(R.color.ticket_dark_gray), ((TextView) finished.findViewById(R.id.turn)).getCurrentTextColor());
        // The database keeps the site's full name, while the row's placeName reads "Central
        // Clinic".
        assertEquals("Central Clinic Downtown", ((GlobalState) activity.getApplication()).getDatabase().findSite(SITE).name);
        // "now" within the sync's second, else the whole seconds since it, however slow the machine
        String label = text(activity.getWindow().getDecorView(), R.id.lastUpdate);
        // Whole seconds are compared: if the test began at 10.9 s and now is 12.1 s, d runs from 0
        // to 2, so "now", "1 second ago" and "2 seconds ago" in the app's wording are all
        // accepted.
        assertTrue(label, IntStream.rangeClosed(0, (int) (System.currentTimeMillis() / 1000 - start / 1000))
                .mapToObj(d -> d == 0 ? context.getString(R.string.LAST_UPDATE_NOW) : String.format(
                        context.getString(R.string.LAST_UPDATE_TIME_UNIT), new DurationFormatter(d).format(context)))
                .anyMatch(label::equals));
        // the site's logo, fetched through Volley's ImageLoader from its provider's logo_url and handed on after the
        // loader's batching delay, which the paused main looper's clock must be moved through
        TestSupport.await(() -> {
            // Every poll advances the paused main looper by 100 ms, then accepts only a bitmap
            // logo 48 pixels wide.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((NetworkImageView) list.getChildAt(0).findViewById(R.id.placeLogo)).getDrawable()
                    instanceof BitmapDrawable logo && logo.getBitmap() != null && logo.getBitmap().getWidth() == 48;
        });

        // pull to refresh syncs a ticket stored meanwhile
        db.insertTicket(ticket(A004, "WAIT"));
        // The SwipeRefreshLayout listener is called directly. The sync must replace A004's stored
        // 9 with "1" and bring the list to three rows.
        activity.onRefresh();
        TestSupport.await(() -> "1".equals(db.getTicketByUid(A004).get("tickets_remaining")) && list.getChildCount() == 3);
    }

    @Test
    public void aFailedProbeShowsTheNetworkErrorWhoseOkRetries() throws Exception {
        // The default selector is saved so the finally block can restore it.
        ProxySelector direct = ProxySelector.getDefault();
        int closed;
        // An ephemeral loopback port is bound and closed at once. A proxy on that port then
        // refuses every connection, which makes the first probe fail.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", closed)));
        AlertDialog error;
        try {
            // The activity is built from a bare intent, with no launcher extras.
            Robolectric.buildActivity(TicketListActivity.class).setup();
            error = nextAlert(null);
        } finally {
            // The selector is restored before the retry, so the OK button's second attempt reaches
            // the server.
            ProxySelector.setDefault(direct);
        }
        // The message is NETWORK_ERROR followed by " ()".
        assertEquals(context.getString(R.string.NETWORK_ERROR) + " ()", shadowOf(error).getMessage().toString());
        // Because the proxy refused the connection, no sites request reached the server during the
        // failure.
        assertFalse(received("GET /1.0/sites"));

        // Pressing OK must send the sites request again and dismiss the dialog.
        press(error, AlertDialog.BUTTON_POSITIVE);
        TestSupport.await(() -> received("GET /1.0/sites"));
        assertFalse(error.isShowing());
    }

    @Test
    public void addTicketDialogScansAQrAndListsItsTicket() throws Exception {
        TicketListActivity activity = launch(new Intent());
        ShadowActivity shadow = shadowOf(activity);
        // The menu item opens the add-ticket dialog. Its scan button starts FilappCameraActivity
        // for a result with request code 1.
        shadow.clickMenuItem(R.id.action_addTicket);
        ShadowDialog.getLatestDialog().findViewById(R.id.scan_ticket_button).performClick();
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(FilappCameraActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(1, scan.requestCode);

        // The scanned URL arrives under "tuid". The ticket it names is fetched, stored and listed,
        // the device is registered with a PUT, the refresh spinner is stopped and
        // NEW_TICKET_DISCLAIMER is shown.
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("tuid", QR));
        ListView list = listWith(activity, 1);
        assertEquals("A005", text(list.getChildAt(0), R.id.turn));
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.mainTicketsSwipeList)).isRefreshing());
        assertTrue(received("PUT /1.0/device/"));
        assertEquals(context.getString(R.string.NEW_TICKET_DISCLAIMER), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // a value without a resource id is refused
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("tuid", "https://qr.tickets.example/x"));
        // This URL has only four segments, so no resource id is found, and the INVALID_QR_MSSG
        // toast is the only effect checked.
        assertEquals(context.getString(R.string.INVALID_QR_MSSG), ShadowToast.getTextOfLatestToast());

        shadow.clickMenuItem(R.id.action_addTicket);
        // The request button opens ItemSelectionListActivity with a plain start, not for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.request_ticket_button).performClick();
        assertEquals(ItemSelectionListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bothAdaptersShowTheWaitEstimateAndACallingRowAlikeFreshOrRecycled() throws Exception {
        // The activity is launched only to give the adapters a context, a parent ListView and the
        // site database. Tickets are inserted afterwards and read through new cursors.
        TicketListActivity activity = launch(new Intent());
        // Overwriting metrics gives A005 a best estimate of 30 s and a worst of 300 s, so its time
        // text is the between-range of "30 seconds" and "5 minutes".
        db.insertTicket(ticket(A005, "WAIT").put("metrics", new JSONObject().put("time_remaining_best", 30).put("time_remaining_worst", 300)));
        db.insertTicket(ticket(A001, "SERVING"));
        db.insertTicket(ticket(A004, "CALLING"));
        SiteDatabase sites = ((GlobalState) activity.getApplication()).getDatabase();
        ListView parent = activity.findViewById(R.id.lv_registered_tickets);
        // Both adapter classes get the same cursor data and have to produce the same results.
        for (CursorAdapter adapter : new CursorAdapter[] {new TicketAdapter(activity, db.getTicketCursor(), 0, sites),
                new TicketAdapterV4(activity, db.getTicketCursor(), 0, sites)}) {
            assertEquals(new TimeRangeFormatter(30, 300).formatRange(context), text(adapter.getView(0, null, parent), R.id.time));
            View fresh = adapter.getView(2, null, parent);
            // The SERVING row's view, at position 1, is passed in as convertView for the CALLING
            // row, so any status text or turn colour left over from SERVING would break the
            // equality with the fresh view.
            View recycled = adapter.getView(2, adapter.getView(1, null, parent), parent);
            assertEquals(text(fresh, R.id.status), text(recycled, R.id.status));
            assertEquals(((TextView) fresh.findViewById(R.id.turn)).getCurrentTextColor(),
                    ((TextView) recycled.findViewById(R.id.turn)).getCurrentTextColor());
        }
    }

    @Test
    public void dumpingAWaitingTicketDeletesItAndTellsBothServers() throws Exception {
        // The device is registered before launch so that dumping can send the device DELETE.
        signInAndRegister();
        db.insertTicket(ticket(A005, "WAIT"));
        TicketListActivity activity = launch(new Intent());
        // Options swaps the action bar for a custom view that shows the chosen ticket's printable
        // number.
        click(listWith(activity, 1).getChildAt(0), R.string.options);
        View bar = activity.getSupportActionBar().getCustomView();
        assertEquals("A005", text(bar, R.id.ticketPrintable));

        // On a WAIT ticket, erase asks for DUMP_CONFIRMATION.
        click(bar, R.string.ERASE);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.DUMP_CONFIRMATION), shadowOf(confirm).getMessage().toString());
        // Confirming deletes the row at once, as the assertion right after press shows. The DUMPED
        // status PUT and the device DELETE follow asynchronously.
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertTrue(db.getTicketByUid(A005).isEmpty());
        TestSupport.await(() -> received("PUT /1.0/ticket/" + A005 + " {\"status\":\"DUMPED\"}")
                && received("DELETE /1.0/device/"));
    }

    @Test
    public void anotherTicketIsErasedLocallyAndItsInformationOpens() throws Exception {
        db.insertTicket(ticket(A004, "WAIT"));
        db.insertTicket(ticket(A001, "FINISHED"));
        TicketListActivity activity = launch(new Intent());
        ListView list = listWith(activity, 2);
        // Row 1 holds A001, the FINISHED ticket, as the detail intent's extra confirms below.
        click(list.getChildAt(1), R.string.options);
        View bar = activity.getSupportActionBar().getCustomView();
        // the list redraws before the action, as when a logo arrives, and leaves the adapter's cursor on the first row
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        // One second of main-looper time lets the redraw finish before the cursor's position is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The cursor is left on the first row, yet the detail extra below is still A001, so the
        // action bar keeps the chosen ticket and does not read the cursor's current row.
        assertEquals(0, ((TicketAdapterV4) list.getAdapter()).getCursor().getPosition());

        click(bar, R.string.title_activity_active_ticket_detail);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TicketDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(A001, detail.getStringExtra("tuid"));

        // Clearing the recorded requests lets the last check see only what erasing sends.
        server.reset();
        click(bar, R.string.ERASE);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // A FINISHED ticket gets ERASE_CONFIRMATION instead of the dump prompt, and it is deleted
        // without any PUT.
        assertEquals(context.getString(R.string.ERASE_CONFIRMATION), shadowOf(confirm).getMessage().toString());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertTrue(db.getTicketByUid(A001).isEmpty());
        listWith(activity, 1);
        assertFalse(received("PUT"));
    }

    @Test
    public void sharingSendsATenDigitNumberWithTheCountryCode() throws Exception {
        db.insertTicket(ticket(A005, "WAIT"));
        TicketListActivity activity = launch(new Intent());
        View row = listWith(activity, 1).getChildAt(0);
        TestSupport.await(() -> text(row, R.id.turn).equals("A005"));

        click(row, R.string.share);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.dialog_text_edit)).setText("300 123-4567");
        // The neutral button sends. A success alert titled with the ticket's printable number must
        // replace the prompt.
        press(prompt, AlertDialog.BUTTON_NEUTRAL);
        AlertDialog done = nextAlert(prompt);
        assertEquals(String.format(context.getString(R.string.FILAPP_SHARING_TICKET_SUCCEDED), "A005"),
                shadowOf(done).getTitle().toString());
        // The body is "+57" followed by the text exactly as typed, spaces and dash included.
        assertTrue(received("POST /1.1/ticket/" + A005 + " {\"phone_number\":\"+57300 123-4567\"}"));

        server.reset();
        click(row, R.string.share);
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.dialog_text_edit)).setText("+57 300 123 4567");
        press(prompt, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Número inválido", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Nothing at all was sent, since the requests were cleared before this second attempt.
        assertTrue(server.requests().isEmpty());
    }
}
