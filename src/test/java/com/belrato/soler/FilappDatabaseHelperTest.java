/*
 * Exercises FilappDatabaseHelper directly on the Robolectric application's database. It inserts
 * ticket JSON and reads back the flattened row as a map of strings, counts completed tickets on
 * status changes, filters pending jobs, and upgrades hand-built older schemas. Each test gets a
 * new helper from the field initialisers and a server reset by the @Before hook.
 */
package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilappDatabaseHelperTest {
    private static final String TUID = "7a000000-0000-4000-8000-000000000003";

    @Before
    public void server() {
        TestSupport.freshServer();
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final FilappDatabaseHelper db = new FilappDatabaseHelper(context);

    @Test
    public void nestedObjectsAreFlattenedIntoColumns() throws Exception {
        // One ticket with nested site, slot, metrics, stage and appointment_slice objects. The
        // asserted row shows that nested ids land in columns such as site_id and
        // appointment_slice_id, missing fields come back as "ERR", "" or "-1", true is stored as
        // "1", and a JSON null as the text "null". Keys without a column, like "unknown", are
        // dropped.
        db.insertTicket(new JSONObject().put("tuid", TUID).put("status", "WAIT")
                .put("site", new JSONObject().put("id", "S1"))
                .put("slot", new JSONObject().put("id", "2"))
                .put("metrics", new JSONObject().put("tickets_remaining", 4).put("go_to_waiting_room", true))
                .put("issue_date", "2020-01-01 10:00:00+0000")
                .put("stage", new JSONObject().put("start", "2020-01-01 10:10:00+0000").put("end", "later"))
                .put("appointment_slice", new JSONObject().put("aid", "A1").put("start_time", "2020-01-01T11:00:00+0000"))
                .put("jid", JSONObject.NULL)
                .put("unknown", "dropped"));

        Map<String, Object> row = db.getTicketByUid(TUID);
        assertEquals("S1", row.get("site_id"));
        assertEquals("ERR", row.get("site_name"));
        assertEquals("", row.get("slot_name"));
        assertEquals("4", row.get("tickets_remaining"));
        assertEquals("-1", row.get("time_remaining"));
        assertEquals("ERR", row.get("current_ticket"));
        assertEquals("1", row.get("go_to_waiting_room"));
        assertEquals("0", row.get("active")); // issued more than 8 hours ago
        // The stage end "later" is not a timestamp and is read back as "".
        assertEquals("", row.get("stage_end"));
        assertEquals("A1", row.get("appointment_slice_id"));
        assertEquals("null", row.get("jid"));
        assertFalse(row.containsKey("unknown"));
        // A tuid that matches no row gives an empty map, not null.
        assertTrue(db.getTicketByUid("short").isEmpty());
        // issue to stage start: ten minutes, counted in seconds
        assertEquals(600, db.getTotalWaitingTime().seconds);
    }

    @Test
    public void onlyAChangeIntoADoneStatusCountsTheTicket() throws Exception {
        // WAIT to FINISHED counts the ticket. The repeated FINISHED update still returns true but
        // must not count again, leaving tickets_completed at 1. An update for an unknown tuid
        // returns false.
        db.insertTicket(new JSONObject().put("tuid", TUID).put("status", "WAIT"));
        assertTrue(db.updateTicket(new JSONObject().put("tuid", TUID).put("status", "FINISHED")));
        assertTrue(db.updateTicket(new JSONObject().put("tuid", TUID).put("status", "FINISHED")));
        assertFalse(db.updateTicket(new JSONObject().put("tuid", "7a000000-0000-4000-8000-000000000009")));

        assertEquals("FINISHED", db.getTicketByUid(TUID).get("status"));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("tickets_completed", 0));
    }

    @Test
    public void pendingJobsLeaveOutDoneAndExpiredJobs() throws Exception {
        // The same pattern is used to write the created field of each job.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
        String now = format.format(new Date());
        // J1 is PENDING with a null enable. J2 is linked to the ticket through its jid, and J3 was
        // created five hours ago. The assertions expect only J1 to be pending, J2 to come back as
        // DONE with enable "0", and J3 with enable "0".
        db.upsertRecord(new JSONObject().put("_id", "J1").put("status", "PENDING").put("enable", JSONObject.NULL).put("created", now), "Jobs");
        db.upsertRecord(new JSONObject().put("_id", "J2").put("enable", 1).put("account", "a").put("created", now), "Jobs");
        db.upsertRecord(new JSONObject().put("_id", "J3").put("enable", 1).put("account", "b")
                .put("created", format.format(new Date(System.currentTimeMillis() - 5 * 3600000))), "Jobs");
        db.insertTicket(new JSONObject().put("tuid", TUID).put("status", "WAIT").put("jid", "J2"));

        assertEquals(1, db.getPendingJobs().length());
        assertEquals("J1", db.getPendingJobs().getJSONObject(0).getString("_id"));
        JSONObject done = db.getJobsByAccount("a").getJSONObject(0);
        assertEquals("DONE", done.getString("status"));
        assertEquals("0", done.getString("enable"));
        assertEquals("0", db.getJobsByAccount("b").getJSONObject(0).getString("enable"));
    }

    @Test
    public void upgradingFromVersionSixOrOlderAddsJobAndAccountColumns() throws Exception {
        // Older Tickets schemas are built as SQL text. The version-6 entry adds slot and stage
        // columns and a Jobs table without an account column. The version-2 entry closes the
        // statement right after tuid. Each array holds the version, then its statements.
        String tickets = "CREATE TABLE Tickets (_id integer PRIMARY KEY NOT NULL, active integer, need_refresh integer, "
                + "tickets_remaining integer, time_remaining integer, issue_date timestamp, current_ticket varchar, "
                + "name_long varchar, printable varchar, provider_id varchar, provider_name varchar, service_id, "
                + "service_name, site_id, site_name, status varchar, tuid varchar";
        String version6 = ", slot_name varchar, slot_id varchar, stage_start timestamp, stage_end timestamp, "
                + "time_remaining_best integer, time_remaining_worst integer)";
        String[][] olds = {{"6", tickets + version6, "CREATE TABLE Jobs (_id varchar PRIMARY KEY NOT NULL, job_action varchar, "
                + "job_class varchar, label varchar, status varchar, enable integer, creation_time timestamp)"},
                {"2", tickets + ")"}};
        for (String[] old : olds) {
            // The database file is deleted and rebuilt by hand with setVersion, so the helper
            // opens it at the old version and runs its upgrade.
            context.deleteDatabase("Filapp_DB");
            SQLiteDatabase sqlite = context.openOrCreateDatabase("Filapp_DB", Context.MODE_PRIVATE, null);
            for (int i = 1; i < old.length; i++) sqlite.execSQL(old[i]);
            sqlite.setVersion(Integer.parseInt(old[0]));
            sqlite.close();

            FilappDatabaseHelper upgraded = new FilappDatabaseHelper(context);
            upgraded.insertTicket(new JSONObject().put("tuid", TUID).put("status", "WAIT").put("jid", "J1"));
            upgraded.upsertRecord(new JSONObject().put("_id", "J1").put("account", "a"), "Jobs");
            // The starting version is the assertion message, so a failure names the schema that
            // broke. The jid and account columns must work after the upgrade.
            assertEquals(old[0], "J1", upgraded.getTicketByUid(TUID).get("jid"));
            assertEquals(old[0], 1, upgraded.getJobsByAccount("a").length());
            // The helper is closed before the next iteration deletes and recreates the same file.
            upgraded.close();
        }
    }
}
