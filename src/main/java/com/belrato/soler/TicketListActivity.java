/*
 * Shows the locally stored tickets in a pull-to-refresh list and keeps them in step with the
 * remote API through RequestManager. Pulls, resumes, new intents and scan results fetch tickets by
 * tuid, and their replies go through ticketSyncCallback into saveTicketAndRefresh, which writes
 * each one into FilappDatabaseHelper and swaps a fresh cursor into the adapter that setupAdapter
 * attached for this API level. The pendingRequests counter, shared by all request callbacks,
 * decides when the swipe spinner stops. lastUpdateDate drives a label refreshed every five seconds
 * by a scheduler started in onResume and stopped in onPause. Tapping a row's options stores a
 * one-row copy in selectedCursor, which the dump, erase and detail actions read afterwards, so
 * showTicketsOptions must run before them, and network failures funnel into checkNetworkWithRetry,
 * whose retryPending flag stops new probes until the retry dialog's OK is pressed.
 */
package com.belrato.soler;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.FirebaseApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so the pull gesture calls onRefresh, and SelectionListener so
 * PeriodicRefreshTask can call back into onSelectionChanged.
 */
public class TicketListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, SelectionListener{
    private ListView ticketList;
    /**
     * Adapter attached on API 22 and below. Both adapter fields stay null until setupAdapter runs,
     * which is why syncTickets and saveTicketAndRefresh check for null before touching them.
     */
    private TicketAdapter legacyCursorAdapter;
    /**
     * Adapter attached on API 23 and up; setupAdapter builds it over the same cursor as the legacy
     * one, but only the attached adapter is drawn.
     */
    private TicketAdapterV4 cursorAdapter;
    /**
     * Set when the fetchSites probe in checkNetworkWithRetry fails. Only the network-error dialog's
     * OK button clears it.
     */
    private boolean retryPending;

    /**
     * Application object that holds the site database setupAdapter needs; it outlives this
     * activity, so the sites are fetched only while it has none. bindViews sets this field, and
     * onCreate reads it right after, so bindViews must run first.
     */
    private GlobalState globalState;
    /**
     * Runs PeriodicRefreshTask every five seconds. It is created in onResume and shut down and
     * nulled in onPause, because a shut-down executor cannot accept new tasks.
     */
    private ScheduledExecutorService scheduler;
    private SharedPreferences prefs;
    /**
     * True between onResume and onPause; the request callbacks pass it to NotificationHelper along
     * with the error they report.
     */
    private boolean resumed = false;
    

    ScheduledFuture refreshFuture;

    private SwipeRefreshLayout swipeRefresh;
    private TextView errorText;
    private TextView lastUpdateLabel;
    /**
     * Time of the last successful ticket reply. It stays null until one arrives, and while it is
     * null the label shows "--" instead of an age.
     */
    private Date lastUpdateDate;

    /**
     * Count of outstanding request chains, raised where a refresh starts (syncTickets, the scan
     * result, onNewIntent) and lowered in each chain's final callback. Every decrement clamps at
     * zero because syncTickets adds one for a whole batch: with three tuids the count is 1, and
     * without the clamp the three replies would take it to -2.
     */
    int pendingRequests = 0;

    /**
     * The request callbacks reach the activity through this reference and skip their work when
     * get() returns null.
     */
    final WeakReference<TicketListActivity> activityRef = new WeakReference<TicketListActivity>(this);



    /**
     * Builds both adapters over one shared cursor and attaches only the one for this API level
     * (LOLLIPOP_MR1, API 22, and below get the legacy one). Runs from onCreate, onResume and the
     * site-fetch callbacks, so the adapter fields are replaced each time, and the cursors of the
     * adapters they held are closed.
     */
    private void setupAdapter(SiteDatabase siteDB) {
        if (legacyCursorAdapter != null) legacyCursorAdapter.changeCursor(null);
        if (cursorAdapter != null) cursorAdapter.changeCursor(null);
        FilappDatabaseHelper db = new FilappDatabaseHelper(getBaseContext());
        // One cursor backs both adapters built below; only the adapter attached to the list is
        // drawn from it.
        Cursor cursor = db.getTicketCursor();
        legacyCursorAdapter = new TicketAdapter(this, cursor, 0, siteDB);
        cursorAdapter = new TicketAdapterV4(this, cursor, 0, siteDB);

        android.support.v4.widget.CursorAdapter selectedAdapter;
        // This API-level split also appears in syncTickets, saveTicketAndRefresh,
        // onClicked_goJobReview, shareTicket and showTicketsOptions. Changing the threshold here
        // means changing it there too, or those paths will use an adapter that is not attached to
        // the list.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Legacy adapter
            ticketList.setAdapter(legacyCursorAdapter);
            selectedAdapter = legacyCursorAdapter;
        } else {
            ticketList.setAdapter(cursorAdapter);
            selectedAdapter = cursorAdapter;
        }

        db.setAdapter(selectedAdapter);
        db.close();
    }

    /*
    Searchs the API for the latest information concerning a particular ticket,
     and updates the local database.
     */
    RequestManager.ApiCallback ticketSyncCallback = new RequestManager.ApiCallback() {

        @Override
        public void onSuccess(JSONObject json) {
            // Stamps the update time before saving, so the label refreshed further down reads the
            // new time.
            lastUpdateDate = new Date();
            saveTicketAndRefresh(json);

            TicketListActivity self = activityRef.get();
            if (self != null) {
                self.pendingRequests--;
                // The spinner stops only once the count falls below 1; with several chains in
                // flight, the earlier replies leave it running.
                if (self.pendingRequests < 1) {
                    self.pendingRequests = 0;
                    swipeRefresh.setRefreshing(false);
                }
                updateLastUpdateLabel();
            }
        }

        @Override
        public void onAuthFailed() {

        }

        @Override
        public void onArrayLoaded(JSONArray json) {

        }

        @Override
        public void onError(String errorCode) {
            // A failed reply releases its share of pendingRequests before the error is shown, so
            // it counts toward stopping the spinner just like a successful one.
            TicketListActivity self = activityRef.get();
            if (self != null) {
                self.pendingRequests--;
                if (self.pendingRequests < 1) {
                    self.pendingRequests = 0;
                    swipeRefresh.setRefreshing(false);
                }
                NotificationHelper.showApiError(errorCode, self, resumed);
            }
        }

        @Override
        public void onErrorWithParams(String errorCode, Map<String, Object> errorParams) {
            TicketListActivity self = activityRef.get();
            if (self != null) {
                self.pendingRequests--;
                if (self.pendingRequests < 1) {
                    self.pendingRequests = 0;
                    swipeRefresh.setRefreshing(false);
                }
                // Unlike onError, this variant passes the server's error parameters along to
                // NotificationHelper.
                NotificationHelper.showTicketError(errorCode, self, resumed, errorParams);
            }
        }

        @Override
        public void onNetworkError(String errorCode) {
            TicketListActivity self = activityRef.get();
            if (self != null) {
                self.pendingRequests--;
                if (self.pendingRequests < 1) {
                    self.pendingRequests = 0;
                    swipeRefresh.setRefreshing(false);
                }
                // Network failures start the connectivity probe instead of showing an error here;
                // checkNetworkWithRetry ignores the call while an earlier retry dialog is still
                // waiting.
                self.checkNetworkWithRetry();
            }
        }
    };

    @Override
    public void onSelectionChanged() {
        // PeriodicRefreshTask calls this from the scheduler's worker thread, and views may only be
        // changed on the UI thread, hence runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateLastUpdateLabel();
            }
        });

    }

    /**
     * Carries the five-second tick to any SelectionListener; onResume passes the activity itself,
     * so each tick ends in updateLastUpdateLabel.
     */
    private class PeriodicRefreshTask implements Runnable {
        private SelectionListener refresher;
        PeriodicRefreshTask(SelectionListener refresher) {
            this.refresher = refresher;
        }

        @Override
        public void run() {
            refresher.onSelectionChanged();
        }
    }

    /**
     * Each map must hold a non-null "tuid" entry, since its toString() is called. An empty list
     * means no remote work: the attached adapter gets a fresh cursor from the local database and
     * the count added at the top is taken back at once. Otherwise one viewTicket call per tuid
     * goes out with ticketSyncCallback, whose replies lower pendingRequests.
     */
    private void syncTickets(List<Map<String, Object>> tuidlist) {
        swipeRefresh.setRefreshing(true);
        pendingRequests++;

        if(tuidlist.size() < 1) {
            // Nothing to sync; just reload the list from the local database.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // onCreate refreshes before setupAdapter has run, so on that first pass the
                // adapter is null and this reload is skipped.
                if (legacyCursorAdapter != null) {
                    FilappDatabaseHelper db = new FilappDatabaseHelper(this);
                    // changeCursor closes the cursor the adapter held before, so the previous
                    // database cursor is not left open.
                    legacyCursorAdapter.changeCursor(db.getTicketCursor());
                    legacyCursorAdapter.notifyDataSetChanged();
                    db.close();
                }
            } else {
                if (cursorAdapter != null) {
                    FilappDatabaseHelper db = new FilappDatabaseHelper(this);
                    cursorAdapter.changeCursor(db.getTicketCursor());
                    cursorAdapter.notifyDataSetChanged();
                    db.close();
                }
            }

            pendingRequests--;
            if (pendingRequests < 1) {
                pendingRequests = 0;
                swipeRefresh.setRefreshing(false);
            }

        } else{

            // Requests go out back to back without waiting for replies; each reply is saved
            // independently as it arrives.
            for (Map<String, Object> ticketLabel : tuidlist) {
                String tuid = ticketLabel.get("tuid").toString();
                RequestManager.getInstance(getApplicationContext()).viewTicket(tuid, ticketSyncCallback);
            }
        }

        swipeRefresh.setRefreshing(false);
    }

    /**
     * Stores one ticket JSON and redraws the list. It is used by ticketSyncCallback and by the job
     * review flow, which first adds a "jid" field to the ticket.
     */
    private void saveTicketAndRefresh(JSONObject ticket) {
        Map<String, Object> formatted = new HashMap <>();
        Iterator iter = ticket.keys();
        while(iter.hasNext()) {
            String key = (String)iter.next();
            try {
                formatted.put(key, ticket.get(key));
            } catch (JSONException e) {
                //pass.
            }
        }

        FilappDatabaseHelper db = new FilappDatabaseHelper(getBaseContext());
        // When updateTicket returns false the ticket is inserted instead, so both a new ticket and
        // a known one end up in the database.
        if(!db.updateTicket(ticket)) {
            db.insertTicket(ticket);
        }

        // Only the adapter attached for this API level gets the new cursor; if setupAdapter has
        // not run yet, the row is still saved and appears once the adapters are built.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if(legacyCursorAdapter != null) {
                legacyCursorAdapter.changeCursor(db.getTicketCursor());
                legacyCursorAdapter.notifyDataSetChanged();
                updateAdapterCount();
                db.close();
            }
        } else {
            if(cursorAdapter != null) {
                cursorAdapter.changeCursor(db.getTicketCursor());
                cursorAdapter.notifyDataSetChanged();
                updateAdapterCount();
                db.close();
            }
        }

        db.close();
    }

    /*
    Reference to the cursor of the row whose options are shown.
     */
    private Cursor selectedCursor;

    /**
     * Tag for viewInformation's debug log line.
     */
    static String logTag = "TICKET_LIST_ACTIVITY";

   @SuppressLint("HardwareIds")
    private void bindViews() {
       // Looks up the views this activity writes to and sets the condensed font on the update
       // label. It must run before setupSwipeRefresh, onRefresh and the site database check in
       // onCreate, all of which use these fields.
       globalState = (GlobalState) getApplication();
       swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.mainTicketsSwipeList);
       ticketList = (ListView) findViewById(R.id.lv_registered_tickets);
       lastUpdateLabel = (TextView) findViewById(R.id.lastUpdate);
       errorText = (TextView) findViewById(R.id.tv_notiError);

       assert lastUpdateLabel != null;

       Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/roboto/RobotoCondensed-Regular.ttf");
       lastUpdateLabel.setTypeface(tf);
    }

    // Setup the action bar, and customize it.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupActionBar() {

        // Color the status bar.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // The two version checks together mean API 21 and up, where setStatusBarColor exists;
            // this puts back the purple that showTicketsOptions replaces with gray.
            Window window = this.getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.purple_soler));
            }
        }

        // Restores the default bar: a custom title layout, with no home or up arrow.
        // showTicketsOptions swaps in the selection toolbar, and dump, erase, other menu items and
        // onResume call this method to switch back.
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;

        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setBackgroundDrawable(this.getApplicationContext().getResources().getDrawable(R.drawable.side_nav_bar));
        actionBar.setCustomView(R.layout.action_bar_title);
        LinearLayout toolbar = (LinearLayout) actionBar.getCustomView();

        View toolBarIcon = toolbar.findViewById(R.id.myActionBar_icon);
        toolBarIcon.setVisibility(View.VISIBLE);

        TextView tv = (TextView) toolbar.findViewById(R.id.myActionBar_title);
        tv.setText(R.string.create_new_ticket);
    }

    /*
    Warns the user when Google Play services are missing, disabled or unsupported.
     */
    private void checkPlayServices() {
        // A user-recoverable status gets a toast plus the system notification from
        // showErrorNotification; any other non-success status gets only a toast, and success shows
        // nothing.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Toast.makeText(getApplicationContext(),
                        "Google PLay Service is not intall/enabled in this device!", Toast.LENGTH_LONG).show();
                GooglePlayServicesUtil.showErrorNotification(resultCode,
                        getApplicationContext());

            } else {
                Toast.makeText(getApplicationContext(),
                        "This device does not suppot for Google Play Service!", Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    private void setupSwipeRefresh() {
        // Registers this activity so the pull gesture calls onRefresh; the spinner cycles through
        // the four colors.
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.purple_soler, R.color.white, R.color.dyd_orange_alfa1, R.color.white);
    }

    /**
     * Only calls fetchSites(1, null, ...) to check the network. Its success callbacks do nothing;
     * any kind of failure shows the network error and sets retryPending.
     */
    private void checkNetworkWithRetry () {
        // While a retry dialog waits, further probes are skipped, so failures reported by several
        // callbacks at once do not stack dialogs on top of each other.
        if (retryPending)
            return;

        // Any of the three failure handlers shows the dialog and then sets retryPending, but only
        // while the activity is still reachable through activityRef.
        RequestManager.getInstance(getApplicationContext()).fetchSites(1, null, new RequestManager.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onAuthFailed() {

            }

            @Override
            public void onArrayLoaded(JSONArray sites) {

            }

            @Override
            public void onError(String errorCode) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    showNetworkError(activity, true);
                    retryPending = true;
                }
            }

            @Override
            public void onErrorWithParams(String errorCode, Map<String, Object> errorParams) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    showNetworkError(activity, true);
                    retryPending = true;
                }
            }

            @Override
            public void onNetworkError(String errorCode) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    showNetworkError(activity, true);
                    retryPending = true;
                }
            }
        });
    }

    private void updateTutorialVisibility() {
        // Shows the job review hint while any pending job exists; INVISIBLE rather than GONE keeps
        // the hint's space in the layout when it is hidden.
        FilappDatabaseHelper db = new FilappDatabaseHelper(this);
        JSONArray pendingJobs = db.getPendingJobs();
        db.close();
        View tutoView = findViewById(R.id.tuto_jobReview);
        if(pendingJobs.length() > 0) {
            tutoView.setVisibility(View.VISIBLE);
        } else {
            tutoView.setVisibility(View.INVISIBLE);
        }
    }

    private void updateLastUpdateLabel() {

        // The label is hidden outright when the local database holds no tickets, before any time
        // is worked out.
        FilappDatabaseHelper db = new FilappDatabaseHelper(getBaseContext());
        if (db.getTickets().size() == 0) {
            lastUpdateLabel.setVisibility(View.GONE);
            db.close();
            return;
        }
        db.close();

        // No reply has arrived since the activity was created, so the unit text gets "--" in place
        // of an age.
        if (lastUpdateDate == null) {
            lastUpdateLabel.setText(String.format(getApplicationContext()
                    .getResources().getString(R.string.LAST_UPDATE_TIME_UNIT), "--"));
            return;
        }
        // Ages are whole seconds. A reply stamped at t=1000 s read at t=1042 s gives deltaT 42,
        // which DurationFormatter turns into the text inserted into LAST_UPDATE_TIME_UNIT; a reply
        // within the same second gives 0 and the "now" text.
        int now = (int) (System.currentTimeMillis() / 1000);

        int ts = (int)(lastUpdateDate.getTime()/1000);
        int deltaT = now - ts;
        DurationFormatter formatter = new DurationFormatter(deltaT);

        if (deltaT == 0) {
            lastUpdateLabel.setText(getString(R.string.LAST_UPDATE_NOW));
        } else {
            lastUpdateLabel.setText(String.format(getString(R.string.LAST_UPDATE_TIME_UNIT),
                formatter.format(getBaseContext())));
            lastUpdateLabel.setVisibility(View.VISIBLE);
        }

    }

    private void updateAdapterCount() {
        if (cursorAdapter != null) {
            cursorAdapter.getCount();
        }
    }

    @Override
    public void onRefresh() {
        // Syncs every ticket stored locally; with none stored, syncTickets just reloads the empty
        // list. The pull gesture calls this, and so do onCreate, onResume and the scan result.
        FilappDatabaseHelper db = new FilappDatabaseHelper(this);
        syncTickets(db.getTickets());
        db.close();

        updateLastUpdateLabel();
    }

    /*
     Reports a network error. When resumed is true a dialog offers a retry,
     otherwise a local notification is posted.
   */
    void showNetworkError(final Activity activity, boolean resumed) {
        try {

            if (resumed) {
                // Use a dialog window to retry.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(String.format("%s (%s)", activity.getString(R.string.NETWORK_ERROR), ""))
                        .setPositiveButton(R.string.OK,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the flag before dismiss matters. The dismiss
                                        // listener reopens the dialog while retryPending is true,
                                        // so OK closes it for good and starts a fresh probe, while
                                        // closing it any other way, such as the back key, brings
                                        // it back.
                                        retryPending = false;
                                        dialog.dismiss();
                                        checkNetworkWithRetry();
                                    }
                                });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (retryPending)
                            showNetworkError(activity, resumed);
                    }
                });


                builder.create().show();
            } else {
                // Just notify via Android's notification system.
                String fmt = "{\"loc-key\" : \"ANNOUNCE\", \"loc-args\" : [\"%s\",\"%s\"] }";
                String payload = String.format(fmt, activity.getString(R.string.LOCAL_NOTI_TITLE),
                        activity.getString(R.string.NETWORK_ERROR));

                try {
                    NotificationHelper.showAnnouncementNotification(new JSONObject(payload), activity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            // Any exception thrown while building or showing the dialog or notification ends here
            // and is only logged.
            Log.i("Error", e.toString());

        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Installs the extra dex files as soon as the activity's base context exists, ahead of
        // onCreate.
        MultiDex.install(this);
    }

    /*
    Notification dumps must be confirmed using a second dialog.
    Upon confirmation the ticket is removed from the list and a dump request is issued to the API.
     */
    public void dumpOrDeleteTicket(View view){
        // Reads the row copied by showTicketsOptions. WAIT rows take the dump path, which also
        // reports to the API; any other status is erased from the local list only.
        String status = selectedCursor.getString(selectedCursor.getColumnIndex("status"));

        if (status.equals("WAIT")) {
            dumpTicket(view);
        } else {
            eraseTicket(view);
        }

    }

    public void dumpTicket(View view){
        // The tuid is captured while the dialog is built, so the confirm handler acts on this
        // ticket even if another row is selected before the user answers.
        final String tuid = selectedCursor.getString(selectedCursor.getColumnIndex("tuid"));
        AlertDialog.Builder builder = new AlertDialog.Builder(TicketListActivity.this);
        builder.setMessage(R.string.DUMP_CONFIRMATION)
                .setPositiveButton(R.string.DUMP, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        FilappDatabaseHelper db = new FilappDatabaseHelper(getBaseContext());
                        // On confirm the local row is deleted first, then the bar returns to its
                        // default look and an empty syncTickets reloads the list without the
                        // ticket. updateTicketStatus and trackTuid follow, and their outcome is
                        // not checked.
                        db.deleteTicket(tuid);
                        db.close();

                        setupActionBar();
                        List<Map<String, Object>> tuidList = new ArrayList<Map<String, Object>>();
                        syncTickets(tuidList);

                        //Call API to remove ticket
                        RequestManager.getInstance(getApplicationContext())
                                .updateTicketStatus(6, tuid, new RequestManager.TicketCallback() {
                            @Override
                            public void onSuccess(JSONObject json) {

                            }

                            @Override
                            public void onError(String errorCode) {

                            }
                        });

                        RequestManager.getInstance(getApplicationContext()).trackTuid(tuid);
                    }
                }).setNegativeButton(R.string.CANCEL, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void eraseTicket(View view) {
        final String tuid = selectedCursor.getString(selectedCursor.getColumnIndex("tuid"));
        AlertDialog.Builder builder = new AlertDialog.Builder(TicketListActivity.this);
        builder.setMessage(R.string.ERASE_CONFIRMATION)
                .setPositiveButton(R.string.ERASE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Same local steps as dumpTicket, but with no API call, so the server is
                        // not told about the removal.
                        FilappDatabaseHelper db = new FilappDatabaseHelper(getBaseContext());
                        db.deleteTicket(tuid);
                        db.close();

                        setupActionBar();
                        List<Map<String, Object>> tuidList = new ArrayList<Map<String, Object>>();
                        syncTickets(tuidList);
                    }
                }).setNegativeButton(R.string.CANCEL, null);

        AlertDialog dialog = builder.create();
        dialog.show();
        updateAdapterCount();
    }

    public void showAddTicketDialog() {

       // Untitled dialog with a transparent window, so only the layout's own background shows.
       final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.scl_alert_view);

       dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

       Button scanTicket = (Button) dialog.findViewById(R.id.scan_ticket_button);
       Button requestTicket = (Button) dialog.findViewById(R.id.request_ticket_button);
       Button closeButton = (Button) dialog.findViewById(R.id.close_dialog_button);

       scanTicket.setOnClickListener(new View.OnClickListener() {

           @Override
           public void onClick(View v) {

               dialog.dismiss();
               // Request code 1 sends the scan result to the scanner branch of onActivityResult.
               Intent i = new Intent(getBaseContext(),FilappCameraActivity.class);
               startActivityForResult(i, 1);

           }
       });

       requestTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Started without a result, so nothing comes back to this activity from the item
                // list.
                Intent i = new Intent(getBaseContext(),ItemSelectionListActivity.class);
                startActivity(i);
            }
       });

       closeButton.setOnClickListener(new View.OnClickListener() {

           @Override
           public void onClick(View view) {

               dialog.dismiss();

           }
       });

       dialog.show();
    }

    public void showNewTicketDisclaimer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TicketListActivity.this);
        // Not cancelable, so only OK closes it. Both the scan chain and onNewIntent show it once a
        // ticket is linked.
        builder.setMessage(R.string.NEW_TICKET_DISCLAIMER)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                    }).setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Handles the results of the QR scanner and of the survey.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 comes from the scan button in showAddTicketDialog; the list is refreshed
        // whatever the result.
        if(requestCode == 1 ) { // Scanner
            // First things first, resync.
            onRefresh();

            if ( resultCode == RESULT_OK && intent != null) {
                Bundle extras = intent.getExtras();
                String tuid = extras.getString("tuid");

                final Map<String, Object> errorParams = new HashMap<>();

                if (tuid != null && !tuid.isEmpty()) {
                    // ResourcePath splits the scanned value: resourceType goes out as site_id in
                    // the error params, and resourceId names the ticket to fetch.
                    final ResourcePath resourcePath = new ResourcePath(tuid);
                    final String resourceId = resourcePath.resourceId;
                    final String siteId = resourcePath.resourceType;
                    errorParams.put("site_id", siteId);

                    // Second stage of the scan chain. fetchTicket gives a tuid, linkTuid links it
                    // with this callback, and on success viewTicket hands the reply to
                    // ticketSyncCallback, which makes the one decrement for this chain. Each
                    // failure handler decrements instead, so the single increment below is taken
                    // back once.
                    final RequestManager.ApiCallback linkQRCodeCallback = new RequestManager.ApiCallback() {

                        @Override
                        public void onSuccess(JSONObject json) {
                            TicketListActivity self = activityRef.get();
                            if (self != null) {
                                showNewTicketDisclaimer();
                            }

                            String newTUID = json.optString("tuid");
                            RequestManager.getInstance(getApplicationContext()).viewTicket(newTUID, ticketSyncCallback);
                        }

                        @Override
                        public void onAuthFailed() {

                        }

                        @Override
                        public void onArrayLoaded(JSONArray json) {

                        }

                        @Override
                        public void onError(String errorCode) {
                            TicketListActivity self = activityRef.get();

                            if (self != null) {
                                self.pendingRequests--;
                                if (self.pendingRequests < 1) {
                                    self.pendingRequests = 0;
                                    swipeRefresh.setRefreshing(false);
                                }
                                // TICKET_NOT_FOUND is reported as TICKET_SYNC_PENDING instead.
                                if (errorCode.contentEquals("TICKET_NOT_FOUND"))
                                    errorCode = "TICKET_SYNC_PENDING";

                                NotificationHelper.showTicketError(errorCode, self, resumed, errorParams);
                            }
                        }

                        @Override
                        public void onErrorWithParams(String errorCode, Map<String, Object> errorParams) {
                            TicketListActivity self = activityRef.get();
                            if (self != null) {
                                self.pendingRequests--;
                                if (self.pendingRequests < 1) {
                                    self.pendingRequests = 0;
                                    swipeRefresh.setRefreshing(false);
                                }
                                // The errorParams parameter shadows the map built above, so
                                // site_id is added to the server's params rather than to the local
                                // map.
                                if (siteId != null && !siteId.isEmpty()) {
                                    errorParams.put("site_id", siteId);
                                }
                                if (errorCode.contentEquals("TICKET_NOT_FOUND"))
                                    errorCode = "TICKET_SYNC_PENDING";

                                NotificationHelper.showTicketError(errorCode, self, resumed, errorParams);
                            }
                        }

                        @Override
                        public void onNetworkError(String errorCode) {
                            TicketListActivity self = activityRef.get();
                            if (self != null) {
                                self.pendingRequests--;
                                if (self.pendingRequests < 1) {
                                    self.pendingRequests = 0;
                                    swipeRefresh.setRefreshing(false);
                                }

                                self.checkNetworkWithRetry();
                            }
                        }
                    };

                    // Without a resource id there is nothing to fetch, and the scan is reported as
                    // invalid.
                    if (resourceId != null && !resourceId.isEmpty()) {

                        RequestManager.getInstance(getApplicationContext()).fetchTicket(resourceId, new RequestManager.ApiCallback() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                String newTUID = json.optString("tuid");
                                RequestManager.getInstance(getApplicationContext()).linkTuid(newTUID, linkQRCodeCallback);
                            }

                            @Override
                            public void onAuthFailed() {

                            }

                            @Override
                            public void onArrayLoaded(JSONArray json) {

                            }

                            @Override
                            public void onError(String errorCode) {
                                TicketListActivity self = activityRef.get();
                                if (self != null) {
                                    self.pendingRequests--;
                                    if (self.pendingRequests < 1) {
                                        self.pendingRequests = 0;
                                        swipeRefresh.setRefreshing(false);
                                    }
                                    if (errorCode.contentEquals("TICKET_NOT_FOUND"))
                                        errorCode = "TICKET_SYNC_PENDING";

                                    NotificationHelper.showTicketError(errorCode, self, resumed, errorParams);
                                }
                            }

                            @Override
                            public void onErrorWithParams(String errorCode, Map<String, Object> errorParams) {
                                TicketListActivity self = activityRef.get();
                                if (self != null) {
                                    self.pendingRequests--;
                                    if (self.pendingRequests < 1) {
                                        self.pendingRequests = 0;
                                        swipeRefresh.setRefreshing(false);
                                    }
                                    if (errorCode.contentEquals("TICKET_NOT_FOUND"))
                                        errorCode = "TICKET_SYNC_PENDING";

                                    NotificationHelper.showTicketError(errorCode, self, resumed, errorParams);
                                }

                            }

                            @Override
                            public void onNetworkError(String errorCode) {
                                TicketListActivity self = activityRef.get();
                                if (self != null) {
                                    self.pendingRequests--;
                                    if (self.pendingRequests < 1) {
                                        self.pendingRequests = 0;
                                        swipeRefresh.setRefreshing(false);
                                    }
                                    self.checkNetworkWithRetry();
                                }
                            }
                        });

                        // The count is raised after fetchTicket is issued; the chain's callbacks
                        // above take it back.
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(true);
                            pendingRequests++;
                        }

                    } else {
                        // QR reader sent a bad uri for some reason
                        Toast.makeText(this, R.string.INVALID_QR_MSSG,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if(requestCode == 3) {//Survey
            // Request code 3 is the survey started from onResume's pending_survey branch. The
            // confirmation dialog shows before the answers are sent.
            if (resultCode == RESULT_OK) {

                AlertDialog.Builder builder = new AlertDialog.Builder(TicketListActivity.this);
                builder.setMessage(R.string.SURVEY_COMPLETED_MSSG)
                        .setPositiveButton(R.string.OK, null);
                AlertDialog dialog = builder.create();
                dialog.show();

                String answers = intent.getStringExtra("answers");
                String campaign_id = intent.getStringExtra("campaign_id");
                if (answers != null && campaign_id != null) {
                    JSONArray answersArray = new JSONArray();
                    try {
                        // If the answers do not parse, the empty array set above is sent with the
                        // campaign id; the callbacks ignore every result.
                        answersArray = new JSONArray(answers);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    RequestManager.getInstance(TicketListActivity.this).answerCampaignQuestions(answersArray, campaign_id, new RequestManager.QuestionCallback() {
                        @Override
                        public void onError(String errorCode) {

                        }

                        @Override
                        public void onQuestionsLoaded(JSONArray questionsSet, JSONObject campaignInfo) {

                        }

                        @Override
                        public void onCampaignsLoaded(JSONArray campaignList) {

                        }

                        @Override
                        public void onAnswerResult(String questionId, boolean published) {

                        }
                    });
                }
            }

        }
    }

    public void onClicked_goAbout(View v) {
        // Sends the user to the info and help activity.
        Intent appInfo = new Intent(this, InfoHelpActivity.class);
        startActivity(appInfo);
    }

    public void onClicked_goJobReview(final View view) {
        //Load the latest job and check it's status.
        FilappDatabaseHelper db = new FilappDatabaseHelper(TicketListActivity.this);
        JSONArray pendingJobs = db.getPendingJobs();
        db.close();

        if (pendingJobs.length() > 0) {
            String lastID = "";
            try {
                lastID = pendingJobs.getJSONObject(pendingJobs.length()-1).getString("_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestManager.getInstance(TicketListActivity.this).fetchJobDetails(lastID, new RequestManager.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    String status = "";
                    String id = "";
                    FilappDatabaseHelper db = new FilappDatabaseHelper(getBaseContext());

                    try {
                        status = response.getString("status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        id = response.getString("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    final String jobID = id;

                    String message = "";
                    // PENDING and unknown statuses leave the job pending, so the next tap checks
                    // it again. DONE with the ticket already stored, DROPPED, TIMEOUT and FAILED
                    // record the status and disable the job.
                    if (status.contentEquals("PENDING")) {
                        message = getResources().getString(R.string.ISSUE_TICKET_PENDING);

                    } else if (status.contentEquals("DONE")) {
                        String tuid = "";
                        try {
                            tuid = response.getJSONObject("fields").getJSONObject("ticket").getString("tuid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        //Check if the TUID is already saved
                        Map ticket = db.getTicketByUid(tuid);
                        // A ticket already in the database supplies printable and service_name for
                        // the message, and the job is closed at once.
                        if (ticket.size() > 0){
                        //Notify the user of the ticket creation.
                            message = String.format(getResources().getString(R.string.ISSUE_TICKET_DONE), ticket.get("printable"), ticket.get("service_name"));

                            //Release the job here. We already have the ticket.
                            db.updateJobStatus(status, jobID);
                            db.disableJob(jobID);

                        } else {
                            // Otherwise the ticket is fetched, tagged with the job id under "jid"
                            // and saved, and only then is the job closed; if the fetch fails, the
                            // job stays pending for the next tap. Meanwhile the dialog shows the
                            // no-data text without waiting.
                            final String jobStatus = status;
                            //Fetch the ticket information
                            RequestManager.getInstance(TicketListActivity.this.getApplicationContext()).viewTicket(tuid, new RequestManager.ApiCallback() {
                                @Override
                                public void onSuccess(JSONObject ticket) {
                                    try {
                                        ticket.put("jid", jobID);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    saveTicketAndRefresh(ticket);
                                    //Refresh the displayed ticket list.
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                        legacyCursorAdapter.notifyDataSetChanged();
                                    } else {
                                        cursorAdapter.notifyDataSetChanged();
                                    }

                                    //Update the database and disable the job
                                    FilappDatabaseHelper db = new FilappDatabaseHelper(getBaseContext());
                                    db.updateJobStatus(jobStatus, jobID);
                                    db.disableJob(jobID);
                                    db.close();
                                }

                                @Override
                                public void onAuthFailed() {

                                }

                                @Override
                                public void onArrayLoaded(JSONArray json) {

                                }

                                @Override
                                public void onError(String errorCode) {

                                }

                                @Override
                                public void onErrorWithParams(String errorCode, Map<String, Object> errorParams) {

                                }

                                @Override
                                public void onNetworkError(String errorCode) {

                                }
                            });
                            message = getResources().getString(R.string.ISSUE_TICKET_DONE_NO_DATA);
                        }


                    } else if (status.contentEquals("DROPPED")) {
                        //Notify the user that the job was dropped and disable it.
                        message = getApplicationContext().getResources().getString(R.string.ISSUE_TICKET_DROPPED);
                        db.updateJobStatus(status, jobID);
                        db.disableJob(jobID);

                    } else if (status.contentEquals("TIMEOUT")) {
                        //Notify the user that the job was droped due to a TIMEOUT and disable it.
                        message = getResources().getString(R.string.ISSUE_TICKET_TIMEOUT);
                        db.updateJobStatus(status, jobID);
                        db.disableJob(jobID);

                    } else if (status.contentEquals("FAILED")) {
                        message = "";
                        try {
                            message = response.getJSONObject("fields")
                                    .getJSONObject("meta")
                                    .getJSONObject("error")
                                    .getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            message = null;
                        }

                        // A missing error message gives the generic failure text. A message that
                        // names a string resource is replaced by that string, and any other text
                        // is shown as the server sent it.
                        if (message == null)
                            message = getResources().getString(R.string.ISSUE_TICKET_FAILED);
                        else {

                            int identifier = getApplicationContext().getResources().getIdentifier(message, "string", getBaseContext().getApplicationInfo().packageName);
                            if (identifier > 0)
                                message = getApplicationContext().getResources().getString(identifier);
                        }

                        db.updateJobStatus(status, jobID);
                        db.disableJob(jobID);
                    } else {
                        // Unknown status: show it as is.
                        message = status;
                    }

                    db.close();

                    // The dialog is built on the tapped view's context.
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setTitle(R.string.ISSUE_TICKET_SHORT_RESULT_TITLE)
                            .setMessage(message)
                            .setPositiveButton(R.string.OK, null)
                            .setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                @Override
                public void onAuthFailed() {

                }

                @Override
                public void onArrayLoaded(JSONArray json) {

                }

                @Override
                public void onError(String errorCode) {

                }

                @Override
                public void onErrorWithParams(String errorCode, Map<String, Object> errorParams) {

                }

                @Override
                public void onNetworkError(String errorCode) {
                }
            });
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_ticket_list);
        checkPlayServices();
        // Order matters. bindViews fills globalState and the views that setupSwipeRefresh and
        // onRefresh use, and the site database check below reads globalState.
        bindViews();
        setupActionBar();
        setupSwipeRefresh();
        // This refresh runs before any adapter exists, so replies are saved to the database but
        // the list fills only once setupAdapter runs.
        onRefresh();
        updateLastUpdateLabel();


        FirebaseApp.initializeApp(getApplicationContext());

        // Load local site database
        if(globalState.getDatabase() == null) {
            // Sites are fetched only while GlobalState has no site database. When they arrive, the
            // database is created and opened for writing, and the adapters are built with it.
            // onError and onNetworkError start the network probe, while onErrorWithParams does
            // nothing.
            RequestManager.getInstance(getApplicationContext()).fetchSites(1, null, new RequestManager.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {

                }

                @Override
                public void onAuthFailed() {

                }

                @Override
                public void onArrayLoaded(JSONArray sites) {
                    globalState.setDatabase(new SiteDatabase(getBaseContext(), null, sites));
                    globalState.getDatabase().getWritableDatabase();

                    setupAdapter(globalState.getDatabase());
                }

                @Override
                public void onError(String errorCode) {
                    Activity activity = activityRef.get();
                    if (activity != null) {
                        checkNetworkWithRetry();
                    }
                }

                @Override
                public void onErrorWithParams(String errorCode, Map<String, Object> errorParams) {

                }

                @Override
                public void onNetworkError(String errorCode) {
                    Activity activity = activityRef.get();
                    if (activity != null) {
                        checkNetworkWithRetry();
                    }
                }
            });
        } else {
            // With the sites already loaded, the adapters are built at once; onResume builds them
            // again right after.
            setupAdapter(globalState.getDatabase());
        }

        if (!FacebookSdk.isInitialized())
            FacebookSdk.sdkInitialize(getApplicationContext());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ticket_list, menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent runs before onResume, and setIntent makes onResume's getIntent see this
        // intent's action and extras.
        setIntent(intent);

        final String tuid = intent.getStringExtra("tuid");
        // Resolve QR or intent, if any, and add new tickets to the list.
        ResourcePath resourcePath = new ResourcePath(tuid);
        final String resourceId = resourcePath.resourceId;
        // With a resource id, the ticket is linked, the disclaimer is shown and the ticket is
        // fetched through ticketSyncCallback, which takes back the count raised below; each
        // failure handler takes it back itself.
        if (resourceId != null) {
            // It may take a moment to register the new ticket.
            // Pull to refresh.

            swipeRefresh.setRefreshing(true);
            pendingRequests++;
            RequestManager.getInstance(getApplicationContext()).linkTuid(resourceId, new RequestManager.ApiCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    TicketListActivity self = activityRef.get();
                    if (self != null) {
                        showNewTicketDisclaimer();
                    }

                    RequestManager.getInstance(getApplicationContext()).viewTicket(resourceId, ticketSyncCallback);

                }

                @Override
                public void onAuthFailed() {

                }

                @Override
                public void onArrayLoaded(JSONArray json) {

                }

                @Override
                public void onError(String errorCode) {

                    TicketListActivity self = activityRef.get();
                    if (self != null) {
                        self.pendingRequests--;
                        if (self.pendingRequests < 1) {
                            self.pendingRequests = 0;
                            swipeRefresh.setRefreshing(false);
                        }
                        NotificationHelper.showApiError(errorCode, self, resumed);
                    }
                }

                @Override
                public void onErrorWithParams(String errorCode, Map<String, Object> errorParams) {
                    TicketListActivity self = activityRef.get();
                    if (self != null) {
                        self.pendingRequests--;
                        if (self.pendingRequests < 1) {
                            self.pendingRequests = 0;
                            swipeRefresh.setRefreshing(false);
                        }
                        NotificationHelper.showTicketError(errorCode, self, resumed, errorParams);
                    }

                }

                @Override
                public void onNetworkError(String errorCode) {
                    TicketListActivity self = activityRef.get();
                    if (self != null) {
                        self.pendingRequests--;
                        if (self.pendingRequests < 1) {
                            self.pendingRequests = 0;
                            swipeRefresh.setRefreshing(false);
                        }
                        self.checkNetworkWithRetry();
                    }
                }
            });

        }
        updateTutorialVisibility();

        // Show an announcement passed with the intent, if any.
        String announce = intent.getStringExtra("ANNOUNCE");
        if (announce != null) {
            // An announcement that names a string resource is shown as that string; otherwise the
            // text itself is shown.
            int identifier = getApplicationContext().getResources().getIdentifier(announce, "string", getApplicationInfo().packageName);
            String message = "";
            if (identifier != 0)
                message = getApplicationContext().getResources().getString(identifier);
            else
                message = announce;

            AlertDialog.Builder builder = new AlertDialog.Builder(TicketListActivity.this);
            builder.setMessage(message)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();


        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Any item other than add ticket, including the up arrow that showTicketsOptions enables,
        // restores the default action bar.
        switch(id){
            case R.id.action_addTicket:
                showAddTicketDialog();
                break;

            default:
                setupActionBar();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here until the next onResume, callbacks pass resumed=false to NotificationHelper.
        resumed = false;
        if (scheduler != null) {
            // Stops the five-second label ticks while the activity is not in front.
            scheduler.shutdown();
            scheduler = null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        // Probes the network on every resume; the call is skipped while a retry dialog from an
        // earlier failure is still waiting.
        checkNetworkWithRetry();
        updateLastUpdateLabel();

        if (globalState.getDatabase() == null) {
            RequestManager.getInstance(getApplicationContext()).fetchSites(1, null, new RequestManager.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {

                }

                @Override
                public void onAuthFailed() {

                }

                @Override
                public void onArrayLoaded(JSONArray sites) {
                    globalState.setDatabase(new SiteDatabase(getBaseContext(), null, sites));
                    globalState.getDatabase().getWritableDatabase();
                    // Same site load as onCreate, except that here every failure kind starts the
                    // network probe.
                    setupAdapter(globalState.getDatabase());
                }

                @Override
                public void onError(String errorCode) {
                    checkNetworkWithRetry();
                }

                @Override
                public void onErrorWithParams(String errorCode, Map<String, Object> errorParams) {
                    checkNetworkWithRetry();
                }

                @Override
                public void onNetworkError(String errorCode) {
                    checkNetworkWithRetry();
                }
            });
        } else {
            setupAdapter(globalState.getDatabase());
        }

        setupActionBar();
        onRefresh();


        // On first run the preference defaults to true, so the tutorial opens and the rest of this
        // method is skipped, including the label scheduler and the pending survey.
        if (prefs.getBoolean("is_tutorial_time", true)){
            Intent intent = new Intent(this, Tutorial_Swipe_FragmentActivity.class);
            startActivity(intent);

        } else {
            // An empty stored gcm_token shows the error text; any stored token hides it.
            if (prefs.getString("gcm_token", "").isEmpty()){
                errorText.setVisibility(View.VISIBLE);
            }
            else{
                errorText.setVisibility(View.GONE);
            }

            // Refresh the last update label every 5 seconds.
            scheduler = Executors.newSingleThreadScheduledExecutor();
            refreshFuture = scheduler.scheduleAtFixedRate(
                    new PeriodicRefreshTask(this), 5, 5, TimeUnit.SECONDS
            );

            boolean surveyChain = false;
            Intent intent = getIntent();
            String action = intent.getAction();


            // A REFRESH intent syncs just the ticket named in its extra.
            if (action != null && action.equals("com.belrato.soler.REFRESH")) {
                String tuid = intent.getStringExtra("com.belrato.soler.tuid");
                Map<String, Object> ticketLabel = new HashMap<String, Object>(1);
                ticketLabel.put("tuid", tuid);

                List<Map<String, Object>> tickets = new ArrayList<Map<String, Object>>();
                tickets.add(ticketLabel);

                syncTickets(tickets);

            }
            if (intent.getAction() != null) {
                if (intent.getAction().contentEquals("com.belrato.soler.ACTION_RATE_SHARE")) {
                    // Clearing the action keeps the rate dialog from reappearing when the same
                    // intent is read on a later resume. surveyChain then suppresses the delayed
                    // rate prompt below.
                    intent.setAction(null);
                    NotificationHelper.showRateDialog(this, new DurationFormatter(intent.getIntExtra("saved_time", 0)));
                    surveyChain = true;
                }
                // Any action leads to another full refresh after the handling above.
                onRefresh();
            }

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // A stored pending survey is removed from preferences before it is shown, so it opens
            // once. If its JSON does not parse, the survey still opens with the empty objects set
            // up below.
            String pendingSurverJSONString = prefs.getString("pending_survey", "");
            if (!pendingSurverJSONString.isEmpty()) {
                JSONObject pendingSurverJSON = new JSONObject();
                //Display the surrvey

                try {
                    pendingSurverJSON = new JSONObject(pendingSurverJSONString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("pending_survey");
                editor.apply();

                //Dismiss the notification
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                assert notificationManager != null;
                notificationManager.cancel(1);

                JSONArray campaignQuestions = new JSONArray();
                JSONObject campaignInfo = new JSONObject();

                try {
                    campaignQuestions = pendingSurverJSON.getJSONArray("campaign_questions");
                    campaignInfo = pendingSurverJSON.getJSONObject("campaign_data");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent i = new Intent(TicketListActivity.this, SurveyActivityAsAlert.class);
                i.putExtra("campaign_questions", campaignQuestions.toString());
                i.putExtra("campaign_data", campaignInfo.toString());
                // Code 3 brings the answers back to the survey branch of onActivityResult.
                startActivityForResult(i, 3);
            }

            // The timed rate prompt runs only when this resume has not already shown the rate
            // dialog.
            if (!surveyChain) {
                ScheduledExecutorService promptExecutor = Executors.newSingleThreadScheduledExecutor();
                promptExecutor.schedule(new NotificationHelper.RatePromptTask(this), 4, TimeUnit.SECONDS);
                // The delayed prompt still runs after shutdown; then the thread ends.
                promptExecutor.shutdown();
            }

        }
    }

    /*
    On the middle of the row there are two links, one to share the label, the other to see its
    information.
     */
    public void shareTicket(View view) {
        // The tapped link sits inside the row, so the position of its parent view identifies the
        // ticket.
        int position = ticketList.getPositionForView((View) view.getParent());

        Cursor selectedCursor;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // getItem returns the adapter's cursor moved to that row; tuid and printable are read
            // from it at once, before the adapter moves it again.
            selectedCursor = (Cursor) legacyCursorAdapter.getItem(position);
        } else {
            selectedCursor = (Cursor) cursorAdapter.getItem(position);
        }

        final String tuid = selectedCursor.getString(selectedCursor.getColumnIndex("tuid"));
        final String printable = selectedCursor.getString(selectedCursor.getColumnIndex("printable"));

        final AlertDialog.Builder builder = new AlertDialog.Builder(TicketListActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.textfield_dialog, null);
        builder.setView(dialogView);

        final EditText input = (EditText) dialogView.findViewById(R.id.dialog_text_edit);
        input.setHint(R.string.FILAPP_SHARING_TICKET_PROMPT_PLACEHOLDER);

        final Resources resources = TicketListActivity.this.getResources();
        final String message = String.format(resources.getString(R.string.FILAPP_SHARING_TICKET_ALERT_TITLE), printable);
        builder.setTitle(message);
        builder.setMessage(R.string.FILAPP_SHARING_TICKET_PROMPT_MSG);
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String number = input.getText().toString();

                        // A number that passes isValidPhoneNumber is prefixed with +57 before
                        // sending; otherwise an alert asks for a valid number.
                        if (NotificationHelper.isValidPhoneNumber(number)){
                            final String phone = "+57" + number;
                            //Send the request to the FILAPP API
                            RequestManager.getInstance(getApplicationContext()).shareTicket(tuid,
                                phone,
                                new RequestManager.ApiCallback() {
                                    @Override
                                    public void onSuccess(JSONObject json) {

                                    }

                                    @Override
                                    public void onArrayLoaded(JSONArray jsonArray) {

                                        // Success is reported from onArrayLoaded and errors from
                                        // onError; the remaining handlers do nothing.
                                        NotificationHelper.showAlert(String.format(resources.getString(R.string.FILAPP_SHARING_TICKET_SUCCEDED), printable),
                                                String.format(resources.getString(R.string.FILAPP_SHARING_TICKET_SUCCEDED_MSG),phone), TicketListActivity.this);
                                    }

                                    @Override
                                    public void onAuthFailed() {

                                    }

                                    @Override
                                    public void onError(String errorCode) {
                                        NotificationHelper.showAlert("Error", errorCode, TicketListActivity.this);

                                    }

                                    @Override
                                    public void onErrorWithParams(String errorCode, Map<String, Object> errorParams) {

                                    }

                                    @Override
                                    public void onNetworkError(String errorCode) {

                                    }
                                });
                        } else {
                            NotificationHelper.showAlert("Número inválido", "Por favor asegurese de ingresar un numero telefonico correcto", TicketListActivity.this);
                        }
                    }
        });
        builder.setNegativeButton(R.string.CANCEL, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showTicketsOptions(View view) {
        // Gray status bar on API 21 and up while the options bar is shown; setupActionBar puts the
        // purple back.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            Window window = this.getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(getApplicationContext().getResources().getColor(R.color.ticket_dark_gray));
            }
        }

        int position = ticketList.getPositionForView((View) view.getParent());

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            selectedCursor = (Cursor) legacyCursorAdapter.getItem(position);
        } else {
            selectedCursor = (Cursor) cursorAdapter.getItem(position);
        }
        // CursorAdapter.getItem returns the adapter's own cursor moved to that row, which the
        // adapter moves again as it draws rows; a copy of the row stays on the tapped ticket.
        MatrixCursor row = new MatrixCursor(selectedCursor.getColumnNames(), 1);
        String[] values = new String[selectedCursor.getColumnCount()];
        for (int i = 0; i < values.length; i++) {
            // Every column is copied with getString, so the copy holds text values whatever the
            // source column type.
            values[i] = selectedCursor.getString(i);
        }
        row.addRow(values);
        row.moveToFirst();
        selectedCursor = row;

        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;

        // Switches to the selection toolbar with an up arrow and the ticket's printable as its
        // title; onOptionsItemSelected sends the up arrow back to setupActionBar.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(this.getApplicationContext().getResources().getDrawable(R.color.black));
        actionBar.setCustomView(R.layout.icons_toolbar);

        FlexboxLayout myToolbar = (FlexboxLayout) actionBar.getCustomView();

        TextView myTitlebar = (TextView) myToolbar.findViewById(R.id.ticketPrintable);
        myTitlebar.setText(selectedCursor.getString(selectedCursor.getColumnIndex("printable")));
    }

    public void viewInformation(View view) {
        try {
            // Opens the detail screen for the selected ticket. Before any row has been selected,
            // selectedCursor is null, and the resulting exception is only logged.
            String tuid = selectedCursor.getString(selectedCursor.getColumnIndex("tuid"));

            Intent intent = new Intent(getApplicationContext(), TicketDetailActivity.class);
            intent.putExtra("tuid", tuid);
            startActivity(intent);

        } catch (Exception e) {
            Log.d(logTag, "viewInformation: " + e.toString());
        }
    }

}
