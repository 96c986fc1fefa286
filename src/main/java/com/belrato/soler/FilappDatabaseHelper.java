/*
 * Stores queue tickets, jobs and finder devices in a local SQLite database and turns incoming JSON
 * records into rows. Tickets are keyed by tuid in practice: writeRow flattens nested JSON objects,
 * normalizes dates to one text pattern and inserts or updates by the integer _id, while jobs are
 * upserted by their text _id through upsertRecord. Readers return rows as maps of strings, or as
 * JSON built from those maps. getPendingJobs also writes, disabling jobs that are too old or
 * already referenced by a ticket's jid. Recent site ids and a completed-ticket count live in the
 * default shared preferences, and a CursorAdapter, once set, is told to refresh after ticket
 * changes.
 */
package com.belrato.soler;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilappDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Used by updateTicket to reach the shared preferences and to schedule the survey
     * notification.
     */
    private final Context context;
    /**
     * Stays null until setAdapter is called, so every refresh below first checks for null.
     */
    private android.support.v4.widget.CursorAdapter adapter = null;

    /**
     * Opens the database at schema version 9; SQLiteOpenHelper calls onCreate on first open and
     * onUpgrade when the stored version is lower, so raising this number needs a matching branch
     * in onUpgrade.
     */
    public FilappDatabaseHelper(Context context) {
        //Database parameters
        super(context, "Filapp_DB", null, 9);
        this.context = context;
    }

    /**
     * Builds all three tables at the current layout; onUpgrade must add the same columns for older
     * installs. Tickets._id is an integer primary key, so SQLite assigns it on insert, which
     * writeRow relies on; Jobs._id is text supplied by the record, and finders is keyed by mac and
     * not read anywhere in this class.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Create tickets table
        sqLiteDatabase.execSQL("CREATE TABLE Tickets " +
                "(_id integer PRIMARY KEY NOT NULL, " +
                "active integer," +
                "need_refresh integer, " +
                "tickets_remaining integer, " +
                "time_remaining integer, " +
                "time_remaining_best integer, " +
                "time_remaining_worst integer, " +
                "issue_date timestamp, " +
                "current_ticket varachar, " +
                "name_long varchar," +
                "printable varchar," +
                "provider_id varchar," +
                "provider_name varchar," +
                "service_id, service_name, " +
                "site_id, " +
                "site_name, " +
                "status varchar, " +
                "tuid varchar ," +
                "slot_name varchar, " +
                "slot_id varchar, " +
                "stage_start timestamp, " +
                "stage_end timestamp," +
                "jid varchar, " +
                "go_to_waiting_room integer," +
                "appointment_slice_id varchar," +
                "appointment_slice_start timestamp);");

        // Create jobs table
        sqLiteDatabase.execSQL("CREATE TABLE Jobs " +
                "( _id varchar PRIMARY KEY NOT NULL," +
                "job_action varchar," +
                "job_class varchar," +
                "label varchar," +
                "status varchar," +
                "enable integer," +
                "creation_time timestamp," +
                "account varchar);");

        // Create finders table
        sqLiteDatabase.execSQL("CREATE TABLE finders " +
                "( mac varchar PRIMARY KEY NOT NULL," +
                "userName varchar," +
                "deviceName varchar);");

    }

    //**************
    // UPDATE
    //**************
    static void addRecentIssueSite(Context context, String siteId) {
        // The list lives as one comma-joined string under recent_issue_sites, the same key
        // getRecentIssueSites splits.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String historyString = preferences.getString("recent_issue_sites", "");
        ArrayList<String> historyList = new ArrayList<>();
        // Added before the loop, so the new id is always first and never counted toward the limit
        // of kept older items.
        historyList.add(siteId);
        int count = 0;
        // The newest site id goes first, and any older copies of it are removed. Only kept
        // items are counted, so the list holds at most 6 entries. A site id containing a comma
        // would be split into several entries.
        for (String item : historyString.split(",")) {
            if (!item.contentEquals(siteId)) {
                historyList.add( item );
                count ++;
            }
            // Example: with "a,b,c,d,e,f,g" stored and "x" added, the loop keeps a to e and stops,
            // giving "x,a,b,c,d,e"; g and f are dropped.
            if (count >= 5) {
                break;
            }
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("recent_issue_sites", TextUtils.join(",", historyList));
        // apply writes in the background; a read right after still sees the new value through the
        // same preferences object.
        editor.apply();
    }

    /**
     * Returns the new rowid from insert (or -1 if it fails) when wcondition is negative, otherwise
     * the number of rows update changed, which callers test for being above zero.
     */
    private long writeRow(JSONObject ticket, String table, int wcondition) {
        ContentValues fields = new ContentValues();
        // The query is only used to learn the table's column names, which decide below which plain
        // keys may be copied.
        Cursor db_sample = queryCursor(table, "_id = -1");
        String[] column_names = db_sample.getColumnNames();
        db_sample.close();
        // Construct map from the JSONObject keys
        SimpleDateFormat dateFormat_old = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZZZ", Locale.US);
        SimpleDateFormat dateFormat_new = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.US);
        Iterator<String> keys = ticket.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            try {
                // Nested objects are flattened into id and name columns; a JSON null id becomes
                // "-1" and a null name becomes "ERR" (an empty string for slot).
                if (k.equals("site")) {
                    JSONObject site = ticket.getJSONObject(k);
                    fields.put("site_id", (!site.isNull("id")) ? site.getString("id") : "-1");
                    fields.put("site_name", (!site.isNull("name")) ? site.getString("name") : "ERR");
                } else if (k.equals("start_service")) {
                    JSONObject service = ticket.getJSONObject(k);
                    fields.put("service_id", (!service.isNull("id")) ? service.getString("id") : "-1");
                    fields.put("service_name", (!service.isNull("name")) ? service.getString("name") : "ERR");
                } else if (k.equals("provider")) {
                    JSONObject provider = ticket.getJSONObject(k);
                    fields.put("provider_id", (!provider.isNull("id")) ? provider.getString("id") : "-1");
                    fields.put("provider_name", (!provider.isNull("name")) ? provider.getString("name") : "ERR");
                } else if (k.equals("slot")) {
                    JSONObject slot = ticket.getJSONObject(k);
                    fields.put("slot_id", (!slot.isNull("id")) ? slot.getString("id") : "-1");
                    fields.put("slot_name", (!slot.isNull("name")) ? slot.getString("name") : "");
                } else if (k.equals("metrics")) {
                    JSONObject metrics;
                    try {
                        // When metrics is missing its object form the whole key is skipped, so on
                        // an update the stored metric columns keep their old values.
                        metrics = ticket.getJSONObject(k);
                    } catch (JSONException e) { continue;
                    }
                    fields.put("current_ticket", (!metrics.isNull("current_ticket")) ?
                            metrics.getString("current_ticket") : "ERR");
                    // Counts and times are put as strings; the integer columns' type affinity in
                    // SQLite turns numeric text into numbers, and the "-1" defaults mark a missing
                    // value.
                    fields.put("tickets_remaining", (!metrics.isNull("tickets_remaining")) ?
                            metrics.getString("tickets_remaining") : "-1");
                    fields.put("time_remaining", (!metrics.isNull("time_remaining")) ?
                            metrics.getString("time_remaining") : "-1");
                    fields.put("time_remaining_best", (!metrics.isNull("time_remaining_best")) ?
                            metrics.getString("time_remaining_best") : "-1");
                    fields.put("time_remaining_worst", (!metrics.isNull("time_remaining_worst")) ?
                            metrics.getString("time_remaining_worst") : "-1");
                    // A missing key counts as false
                    fields.put("go_to_waiting_room",
                            !metrics.isNull("go_to_waiting_room") && metrics.getBoolean("go_to_waiting_room"));
                } else if (k.equals("issue_date")) {
                    String issue_date_string = ticket.getString(k);
                    String issue_date_string_parsed;
                    // Stays false when parsing fails, so a ticket with an unreadable issue_date is
                    // stored as active with an empty issue_date.
                    boolean dumped = false;
                    try {
                        Date date = new Date();
                        Date issue_date = dateFormat_old.parse(issue_date_string);
                        // Construct a formatted version of received date
                        issue_date_string_parsed = dateFormat_old.format(issue_date);
                        // If this ticket is more than 8 hrs old, mark it as inactive
                        dumped = date.getTime() - issue_date.getTime() > 28800000;
                    } catch (ParseException e) {
                        issue_date_string_parsed = "";
                    }
                    fields.put("issue_date", issue_date_string_parsed);
                    // active is only written when issue_date is present. Example: a ticket issued
                    // 9 hours ago gives a difference of 32400000 ms, above the 8-hour limit, so
                    // active becomes 0.
                    fields.put("active", dumped ? 0 : 1);
                    continue;
                } else if (k.equals("stage")) {
                    // Start and end are parsed separately, so an unreadable one is stored as an
                    // empty string while the other keeps its value. If either key is absent,
                    // getString throws and the outer catch skips the whole stage.
                    JSONObject stage = ticket.getJSONObject(k);
                    String stage_start = stage.getString("start");
                    String stage_end = stage.getString("end");
                    String stage_start_parsed;
                    String stage_end_parsed;
                    try {
                        Date stage_start_date = dateFormat_old.parse(stage_start);
                        stage_start_parsed = dateFormat_old.format(stage_start_date);
                    } catch (ParseException e) {
                        stage_start_parsed = "";
                    }
                    try {
                        Date stage_end_date = dateFormat_old.parse(stage_end);
                        stage_end_parsed = dateFormat_old.format(stage_end_date);
                    } catch (ParseException e) {
                        stage_end_parsed = "";
                    }
                    fields.put("stage_start", stage_start_parsed);
                    fields.put("stage_end", stage_end_parsed);
                    continue;
                } else if (k.equals("appointment_slice")) {
                    JSONObject sliceObject;
                    try {
                        sliceObject = ticket.getJSONObject(k);
                    } catch (JSONException e) { continue;
                    }
                    // A missing start_time throws here and the outer catch skips the slice,
                    // leaving both slice columns unset.
                    String start_time_string = sliceObject.getString("start_time");
                    String start_time_parsed;
                    try {
                        Date start_time_date = dateFormat_new.parse(start_time_string);
                        start_time_parsed = dateFormat_old.format(start_time_date);
                    } catch (ParseException e) {
                        start_time_parsed = "";
                    }
                    fields.put("appointment_slice_id",
                            (!sliceObject.isNull("aid")) ? sliceObject.getString("aid") : "-1");
                    fields.put("appointment_slice_start", start_time_parsed);
                    continue;
                } else {
                    // Any other key is copied only if it names a column of the table; a JSON null
                    // is stored as the text "null", not as SQL NULL.
                    if (!Arrays.asList(column_names).contains(k)) continue;
                    fields.put(k, (!ticket.isNull(k)) ? ticket.getString(k) : "null");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        long retval;
        // Callers pass -1 to insert a new ticket, or the row's _id to update it in place.
        if ( wcondition < 0 ) {
            retval = getWritableDatabase().insert(table, null, fields);
        } else {
            retval = getWritableDatabase().update(table, fields, "_id = " + wcondition, null);
        }
        return retval;
    }

    /**
     * Writes a Jobs row keyed by the record's text _id, updating it if present and inserting it
     * otherwise. updateJobStatus and disableJob pass records holding only _id and one field, so
     * only that field changes on an existing row.
     */
    void upsertRecord(JSONObject record, String table) {
        ContentValues fields = new ContentValues();
        // Only the column names of this query are used; its where clause matches no real text _id.
        Cursor db_sample = queryCursor(table, "_id = ''");
        String[] column_names = db_sample.getColumnNames();
        db_sample.close();
        String jid;
        try {
            // Without an _id there is no row to match, so nothing is written.
            jid = record.getString("_id");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Construct map from the JSONObject keys
        Iterator<String> keys = record.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            try {
                if (k.equals("enable")) {
                    // A JSON null enable is stored as "1", leaving the job enabled.
                    fields.put(k, (!record.isNull(k)) ? record.getString(k) : "1");
                } else if (k.equals("created")) {
                    // The JSON key "created" is stored in the creation_time column, normalized to
                    // the same layout that getPendingJobs parses.
                    String creation_time = record.getString(k);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZZZ", Locale.US);
                    String creation_time_parsed;
                    try {
                        Date date = dateFormat.parse(creation_time);
                        creation_time_parsed = dateFormat.format(date);
                    } catch (ParseException e) {
                        creation_time_parsed = "";
                    }
                    fields.put("creation_time", creation_time_parsed);
                } else if (!Arrays.asList(column_names).contains(k)) {
                    continue;
                } else {
                    fields.put(k, (!record.isNull(k)) ? record.getString(k) :"null");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Update returns 0 if the _id does not exist in the DB yet, then insert it
        if (getWritableDatabase().update(table, fields, "_id = " + DatabaseUtils.sqlEscapeString(jid), null) == 0) {
            // The insert has a primary key because _id is itself a column name, so the loop copied
            // it into fields. Example: disableJob on an unknown jid creates a row holding only
            // that _id and enable 0.
            getWritableDatabase().insert(table, null, fields);
        }
    }

    // **************
    // GETTERS
    // **************
    static String[] getRecentIssueSites(Context context) {
        // Returns ids newest first, as addRecentIssueSite stores them; an unset or empty
        // preference gives an empty array.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String historyString = preferences.getString("recent_issue_sites", "");
        if (historyString.isEmpty()) {
            return new String[]{};
        } else {
            return historyString.split(",");
        }
    }

    /**
     * Reads every column with getString, so numbers come back as text and SQL NULL as null; a
     * failed query gives an empty list.
     */
    private List<Map<String, Object>> queryMaps(String table, String where) {
        List<Map<String, Object>> result = new ArrayList<>();
        Cursor data = queryCursor(table, where);
        if (data == null) return result;
        String[] columns = data.getColumnNames();
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop runs
        // zero times.
        data.moveToFirst();
        while (!data.isAfterLast()) {
            Map<String, Object> fields = new HashMap<>();
            for (String column : columns) {
                fields.put(column, data.getString(data.getColumnIndex(column)));
            }
            result.add(fields);
            data.moveToNext();
        }
        data.close();
        return result;
    }

    /**
     * where is raw SQL appended after WHERE; callers put values in it through
     * DatabaseUtils.sqlEscapeString. Returns null if the query throws SQLiteException, and the
     * caller must close the cursor.
     */
    private Cursor queryCursor(String table, String where) {
        Cursor retval = null;
        try {
           if ( where != null ) {
               retval = this.getReadableDatabase()
                       .rawQuery("SELECT * FROM " + table + " WHERE " + where, null);
           } else {
               retval = this.getReadableDatabase()
                       .rawQuery("SELECT * FROM " + table, null);
           }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return retval;
    }

    List<Map<String, Object>> getTickets() {
        // Returns all ticket rows in the order SQLite gives them, each as a column-to-string map.
        return queryMaps("Tickets", null);
    }

    void setAdapter ( android.support.v4.widget.CursorAdapter dataAdapter ) {
        // The adapter is only told that its data changed; it keeps whatever cursor it already has.
        adapter = dataAdapter;
    }

    void deleteTicket(String tuid) {
        // String.valueOf turns a null tuid into the text "null" before escaping. The adapter is
        // refreshed only when at least one row was removed.
        int deleted = getReadableDatabase().delete(
                "Tickets", "tuid = " + DatabaseUtils.sqlEscapeString(String.valueOf(tuid)), null
        );
        if (deleted > 0 && adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Upserts through the Jobs table, so for a jid with no row yet it creates one holding only _id
     * and status.
     */
    void updateJobStatus(String status, String jid) {
        if (jid == null) return;
        // Construct upsert object
        JSONObject upsertetJob = new JSONObject();
        try {
            upsertetJob.put("_id", jid);
            upsertetJob.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        upsertRecord(upsertetJob, "Jobs");
    }

    /**
     * Inserts a ticket only if no row has the same tuid. A record without tuid throws
     * JSONException and is skipped; each branch closes the cursor, and the adapter refreshes only
     * after a successful insert.
     */
    void insertTicket(JSONObject ticket) {
        try {
            String selectQuery = "SELECT  * FROM Tickets WHERE tuid = "
                    + DatabaseUtils.sqlEscapeString(ticket.get("tuid").toString());
            Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                //If the ticket is already registered do nothing
                cursor.close();
            } else if (writeRow(ticket, "Tickets", -1) > 0) {
                cursor.close();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                cursor.close();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller owns the returned cursor and must close it; it is null if the query failed.
     */
    Cursor getTicketCursor() {
        return queryCursor("Tickets", null);
    }

    Map<String, Object> getTicketByUid(String ticketUid) {
        // Only 36-character ids, the length of a hyphenated UUID like the one below, are looked
        // up; anything else gives an empty map, as does an id with no row.
        if (ticketUid.length() == 36) {
            // <recordid> = '155cbde6-9fb2-4d76-a555-f36e9019d542'
            List<Map<String, Object>> records = queryMaps("Tickets", "tuid = " + DatabaseUtils.sqlEscapeString(ticketUid));
            if (records.size() > 0) {
                return records.get(0);
            } else {
                return new HashMap<>();
            }
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Returns false when the record has no tuid, no stored ticket matches it, or the update
     * changes no row; otherwise it writes the record over the first matching row and returns true.
     */
    boolean updateTicket(JSONObject record) {
        String tuid;
        try {
            tuid = record.getString("tuid");
        } catch (JSONException e) {
            return false;
        }
        List<Map<String, Object>> db_records = queryMaps("Tickets", "tuid = " + DatabaseUtils.sqlEscapeString(tuid));
        if (db_records.size() < 1) return false;
        String newStatus = null;
        try {
            newStatus = record.getString("status");
        } catch (JSONException e) {
            // No status on json record, update anyway
        }
        // Read from the row fetched before writeRow, since after the write the row holds the new
        // status.
        String oldStatus = (String) db_records.get(0).get("status");
        // queryMaps returns _id as text, so it is parsed back to an int to choose writeRow's
        // update branch.
        if (writeRow(record, "Tickets", Integer.valueOf(db_records.get(0).get("_id").toString())) <= 0) return false;
        if (adapter != null) adapter.notifyDataSetChanged();
        // Counting only on a change of status means a ticket reported FINISHED twice adds one, not
        // two.
        if (newStatus != null && oldStatus != null && !oldStatus.contentEquals(newStatus)) {
            if (newStatus.contentEquals("DUMPED") || newStatus.contentEquals("FINISHED")) {
                // Ticket is done
                // Update local count of tickets done
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Starts from 0 when the preference is unset, so the first finished ticket stores
                // 1.
                int ticketsDone = preferences.getInt("tickets_completed", 0) + 1;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("tickets_completed", ticketsDone);
                editor.apply();
                NotificationHelper.scheduleSurveyNotification(
                        context, tuid, (String) db_records.get(0).get("provider_id"));
            }
        }
        return true;
    }

    /**
     * Sums, over all tickets, the time from issue_date to stage_start in whole seconds. Example:
     * issued at 10:00:00 and stage started at 10:25:30 adds 1530; each ticket's share is truncated
     * by the integer division.
     */
    DurationFormatter getTotalWaitingTime() {
        int total_waiting_time = 0;
        List<Map<String, Object>> data = queryMaps("Tickets", null);
        for ( Map<String, Object> ticket : data ) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZZZ", Locale.US);
            Date issue_date = null;
            if (ticket.get("issue_date") != null) {
                try {
                    // Empty strings stored for unreadable dates fail here and leave the date null,
                    // so the ticket adds nothing.
                    issue_date = dateFormat.parse((String) ticket.get("issue_date"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            Date stage_start = null;
            if (ticket.get("stage_start") != null ) {
                try {
                    stage_start = dateFormat.parse((String) ticket.get("stage_start"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (issue_date != null && stage_start != null) {
                // The sum is in seconds. Tickets whose issue_date or stage_start is missing
                // or unparsable add nothing.
                total_waiting_time += (stage_start.getTime() - issue_date.getTime()) / 1000;
            }
        }
        return new DurationFormatter(total_waiting_time);
    }

    /**
     * Builds one JSON object per ticket whose jid matches; values are the strings read by
     * queryMaps. A null jid gives an empty array.
     */
    JSONArray getTicketsByJid(String jid) {
        JSONArray list = new JSONArray();
        if (jid == null) return list;
        List<Map<String, Object>> data = queryMaps("Tickets", " jid = " + DatabaseUtils.sqlEscapeString(jid));
        for ( Map<String, Object> ticket : data ) {
            list.put(new JSONObject(ticket));
        }
        return list;
    }

    /**
     * Returns enabled jobs that are neither stale nor already used by a ticket. It also writes:
     * stale jobs are disabled, and used jobs get status DONE and are disabled, so later calls no
     * longer see them.
     */
    JSONArray getPendingJobs() {
        JSONArray list = new JSONArray();
        List<Map<String, Object>> jobs = queryMaps("Jobs", " enable = 1");
        for ( Map<String, Object> job : jobs ) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZZZ", Locale.US);
            Date creation_date = null;
            if (job.get("creation_time") != null) {
                try {
                    creation_date = dateFormat.parse((String) job.get("creation_time"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            Date now = new Date();
            // 14400000 ms is 4 hours. Example: a job created 5 hours ago is disabled and left out;
            // a job whose creation_time is missing or unparsable is never aged out.
            if (creation_date != null && (now.getTime() - creation_date.getTime()) > 14400000) {
                // if the job is more than 4 hours old, disable it
                disableJob((String) job.get("_id"));
                continue;
            }
            // A job whose _id is referenced by a ticket's jid has already been processed
            List<Map<String, Object>> tickets = getTickets();
            Boolean is_done = false;
            for ( Map<String, Object> ticket : tickets ) {
                String updateJid = (String) job.get("_id");
                String ticketJid = (String) ticket.get("jid");
                if ( updateJid != null && ticketJid != null && ticketJid.contentEquals(updateJid)) {
                    // update job status to DONE and disable the local copy
                    updateJobStatus("DONE", updateJid);
                    disableJob(updateJid);
                    is_done = true;
                    break;
                }
            }
            // Only jobs matched by no ticket are returned, as JSON built from their string column
            // map.
            if (!is_done) list.put(new JSONObject(job));
        }
        return list;
    }

    void disableJob(String jid) {
        // Sets enable to 0 through the upsert, which drops the job from getPendingJobs' enable = 1
        // query; an unknown jid gets a new disabled row.
        if (jid == null) return;
        // Construct upsert object
        JSONObject upsertetJob = new JSONObject();
        try {
            upsertetJob.put("_id", jid);
            upsertetJob.put("enable", 0);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        upsertRecord(upsertetJob, "Jobs");
    }

    JSONArray getJobsByAccount(String account) {
        // Returns all jobs for the account, enabled or not; a null account gives an empty array.
        JSONArray list = new JSONArray();
        if (account == null) return list;
        List<Map<String, Object>> data = queryMaps("Jobs", " account = " + DatabaseUtils.sqlEscapeString(account));
        for ( Map<String, Object> job : data ) {
            list.put(new JSONObject(job));
        }
        return list;
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (newVersion >= 9 && oldVersion < 9){
            sqLiteDatabase.execSQL("ALTER TABLE Tickets "+
                    "ADD appointment_slice_id varchar;");
            sqLiteDatabase.execSQL("ALTER TABLE Tickets "+
                    "ADD appointment_slice_start timestamp;");
        }
        if (newVersion >= 8 && oldVersion < 8){
            sqLiteDatabase.execSQL("ALTER TABLE Tickets "+
                    "ADD go_to_waiting_room integer;");
        }
        // Steps from any version below 7 are nested here, keyed on oldVersion. Example: going from
        // 4 to 9 adds jid, creates Jobs, adds time_remaining_best and worst and stage_start and
        // end, and skips slot_id and slot_name, which version 4 already had.
        if (newVersion >= 7 && oldVersion < 7){
            sqLiteDatabase.execSQL("ALTER TABLE Tickets "+
                    "ADD jid varchar;");
            // Below version 6 there is no Jobs table yet; it is created below with its account column.
            if (oldVersion == 6)
                sqLiteDatabase.execSQL("ALTER TABLE Jobs "+
                        "ADD account varchar;");
            if(oldVersion < 6) {
                sqLiteDatabase.execSQL("CREATE TABLE Jobs " +
                        "( _id varchar PRIMARY KEY NOT NULL," +
                        "job_action varchar," +
                        "job_class varchar," +
                        "label varchar," +
                        "status varchar," +
                        "enable integer," +
                        "creation_time timestamp," +
                        "account varchar);");
                sqLiteDatabase.execSQL("ALTER TABLE Tickets "+
                        "ADD time_remaining_best integer;");
                sqLiteDatabase.execSQL("ALTER TABLE Tickets "+
                        "ADD time_remaining_worst integer;");
            }
            if(oldVersion < 5){
                sqLiteDatabase.execSQL("ALTER TABLE Tickets "+
                        "ADD 'stage_start' timestamp; ");
                sqLiteDatabase.execSQL("ALTER TABLE Tickets "+
                        "ADD 'stage_end' timestamp;");
            }
            if(oldVersion < 4){
                sqLiteDatabase.execSQL("ALTER TABLE Tickets "+
                        "ADD slot_id varchar;");
            }
            if(oldVersion < 3){
                sqLiteDatabase.execSQL("ALTER TABLE Tickets "+
                        "ADD slot_name varchar;");

            }
        }
        // Runs only when the target is exactly 6, applying the steps for versions 3 to 6 on its
        // own.
        if(newVersion == 6){
            sqLiteDatabase.execSQL("CREATE TABLE Jobs " +
                    "( _id varchar PRIMARY KEY NOT NULL," +
                    "job_action varchar," +
                    "job_class varchar," +
                    "label varchar," +
                    "status varchar," +
                    "enable integer," +
                    "creation_time timestamp," +
                    "account varchar);");
            sqLiteDatabase.execSQL("ALTER TABLE Tickets "+
                    "ADD time_remaining_best integer;");
            sqLiteDatabase.execSQL("ALTER TABLE Tickets "+
                    "ADD time_remaining_worst integer;");
            if(oldVersion < 5){
                sqLiteDatabase.execSQL("ALTER TABLE Tickets "+
                        "ADD 'stage_start' timestamp; ");
                sqLiteDatabase.execSQL("ALTER TABLE Tickets "+
                        "ADD 'stage_end' timestamp;");
            }
            if(oldVersion < 4){
                sqLiteDatabase.execSQL("ALTER TABLE Tickets "+
                        "ADD slot_id varchar;");
            }
            if(oldVersion < 3){
                sqLiteDatabase.execSQL("ALTER TABLE Tickets "+
                        "ADD slot_name varchar;");

            }
        }
        // At most one of these runs, and only when the target is exactly 3, 4 or 5; upgrades to
        // later versions go through the blocks above.
        if(oldVersion < 3 && newVersion == 3){
            sqLiteDatabase.execSQL("ALTER TABLE Tickets "+
                    "ADD slot_name varchar;");
        } else if (oldVersion < 4 && newVersion == 4){
            sqLiteDatabase.execSQL("ALTER TABLE Tickets "+
                    "ADD slot_id varchar;");
        } else if (oldVersion < 5 && newVersion == 5){
            sqLiteDatabase.execSQL("ALTER TABLE Tickets "+
                    "ADD 'stage_start' timestamp; ");
            sqLiteDatabase.execSQL("ALTER TABLE Tickets "+
                    "ADD 'stage_end' timestamp;");
        }
    }
}
