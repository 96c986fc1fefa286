/*
 * Shows one selected service item and runs the ticket request for it. onCreate parses the item
 * from the launching intent and renders labelled rows through DetailsRowRenderer. It then fetches
 * fresh details; when they arrive the rows are updated, the site goes on the map and a driving
 * route is requested from the last known location. The request button starts requestTicket, which
 * either signs in anonymously with an account built from the device ID (check, register if needed,
 * log in) or goes to appointment selection or a confirmation dialog, and ItemIssueCallback
 * finishes each ticket request. activeItem and route are state shared by the renderer, the map
 * code and the travel-time warning, while onStart and onStop manage the location client's
 * connection.
 */
package com.belrato.soler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so the map fragment can hand over its GoogleMap through onMapReady
 * once it has loaded.
 */
public class ItemSelectionDetails extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * The service item on screen. It is parsed from the intent extra in readIntentExtras and
     * replaced by the fetched details in the fetch's onSuccess, and every ticket, map and row
     * lookup reads its service, site and provider objects.
     */
    JSONObject activeItem;
    /**
     * Account identifier that clearLocalData uses to find this account's jobs; loadUserName fills
     * it only for login types 1 and 3.
     */
    private String userName;
    private SharedPreferences preferences;

    /** Weak reference to this activity, used from callbacks */
    final WeakReference< ItemSelectionDetails > activityRef = new WeakReference< >( this );
    /**
     * True while a network error alert is open, and while it is true reloadItemData sends no
     * request. The alert's OK button clears it, and while it stays true the alert's dismiss
     * listener reopens the alert.
     */
    private boolean networkErrorShown;
    /**
     * The device's ANDROID_ID, which serves as both the e-mail prefix and the password of the
     * anonymous account used in ensureDeviceAccount and showRegistrationForm.
     */
    private String deviceId;
    /**
     * Read only in login's onError, where the value 1 adds an authentication-failure toast to the
     * log entry.
     */
    private int authMode;

    /**
     * Driving route returned by DistanceMatrixClient, null until a reply arrives. Its
     * duration.value is compared with the service's average wait, both in the DISTANCE row and in
     * checkTravelTimeWarning.
     */
    JSONObject route;
    /**
     * Set in onMapReady; until then showSiteOnMap shows a toast instead of placing a marker.
     */
    GoogleMap map;
    /**
     * Built lazily in onStart, connected on each start and disconnected in onStop; its onConnected
     * callback triggers the route request.
     */
    GoogleApiClient googleApiClient;
    /**
     * Created in onCreate from the intent's item and redrawn whenever fetched details or a route
     * arrive.
     */
    DetailsRowRenderer detailsRenderer;
    private TextView serviceNameView;
    private Button requestButton;

    @Override
    @SuppressLint("HardwareIds")
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: views are bound before setupActionBar and the renderer use them, and
        // the intent item is parsed before the rows are first drawn from it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_selection_details);

        bindViews();
        setupActionBar();

        readIntentExtras();
        // Read once here; ensureDeviceAccount reads it again only if it comes back empty.
        deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_fragment);
        // Loading is asynchronous; the map arrives later in onMapReady. The details fetch below
        // also calls showSiteOnMap, so whichever of the two finishes second finds both the map and
        // the site data.
        mapFragment.getMapAsync(this);

        showSwipeTutorial();

        // Row keys in display order. Each key also becomes the tag of its cell, so renderRows can
        // find and update the same cell on later passes instead of adding a new one.
        String[] rows = new String[]{
                "AVG_WAIT",
                "TICKETS_WAITING",
                "DISTANCE",
                "FILAPP_AVAILABILITY",
                "SERVICE_DAILY_ISSUE_QUOTA",
                "SERVICE",
                "SITE",
                "PROVIDER"
        };

        LinearLayout layout = (LinearLayout) findViewById(R.id.item_selection_details_container);
        detailsRenderer = new DetailsRowRenderer(this, layout, rows, activeItem);


        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Without a service id in the intent item there is nothing to fetch, so onCreate stops
        // here, the screen keeps the rows drawn from the intent data, and the button is never made
        // unclickable.
        String serviceId = null;
        try {
            serviceId = activeItem.getJSONObject("service").getString("id");
        } catch (JSONException|NullPointerException e) { return; }

        // The button stays unclickable until fresh details arrive and onSuccess below enables it
        // again.
        requestButton.setClickable(false);
        RequestManager api = RequestManager.getInstance(getApplicationContext());
        api.fetchDetails(serviceId, 2, new RequestManager.ApiCallback() {
            @Override
            public void onAuthFailed() {

            }

            @Override
            public void onError(String errorCode) {
                showErrorMessage(errorCode);
            }

            @Override
            public void onErrorWithParams(String errorCode, Map<String, Object> errorParameters) {
                onError(errorCode);
            }

            @Override
            public void onArrayLoaded(JSONArray jsonArray) {

            }

            @Override
            public void onSuccess(JSONObject jsonData) {
                // The fetched object replaces the intent copy, so later ticket requests, the map
                // and the route all use the server's data.
                activeItem = jsonData;

                try {
                    String serviceName = activeItem.getJSONObject("service").getString("name");
                    String serviceLetter = activeItem.getJSONObject("service").getString("letter");
                    // The header shows the letter in parentheses before the name; for example,
                    // letter "A" and name "Cashier" give "(A)Cashier".
                    serviceNameView.setText(String.format("(%s)%s", serviceLetter, serviceName));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The rows are refreshed first, then the map marker and the route request use the
                // new site location; the button becomes clickable only after all three have been
                // started.
                detailsRenderer.updateRows(jsonData);
                showSiteOnMap();
                fetchRouteToSite();
                requestButton.setClickable(true);
            }

            @Override
            public void onNetworkError(String errorDescription) {
                showErrorMessage(errorDescription);
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    /**
     * Binds the views used by this activity and sets their typefaces.
     */
    private void bindViews(){
        // Each typeface is loaded from the app's assets on every call. The button and the large
        // service name use the condensed bold face, the table title the condensed regular face,
        // and the swipe hint plain bold.
        Typeface tf_regular = Typeface.createFromAsset(getAssets(), "fonts/roboto/RobotoCondensed-Regular.ttf");
        requestButton = (Button) findViewById(R.id.item_selection_details_requestBttn);
        serviceNameView = (TextView) findViewById(R.id.item_selection_details_service_name_big);
        TextView tableTitleView = (TextView) findViewById(R.id.item_selection_details_TableTitle);
        TextView tuto_swipe_tv = (TextView) findViewById(R.id.tuto_swipe_to_scroll_tv);

        Typeface tf_bold_cond = Typeface.createFromAsset(getAssets(), "fonts/roboto/RobotoCondensed-Bold.ttf");
        Typeface tf_bold = Typeface.createFromAsset(getAssets(), "fonts/roboto/Roboto-Bold.ttf");

        requestButton.setTypeface(tf_bold_cond);
        tableTitleView.setTypeface(tf_regular);
        serviceNameView.setTypeface(tf_bold_cond);
        tuto_swipe_tv.setTypeface(tf_bold);
    }


    /**
     * Reads the activeItem extra as JSON text. Text that fails to parse gives an empty object, so
     * later lookups throw JSONException and fall back to their defaults; with no intent or no
     * extras the field is left unset.
     */
    private void readIntentExtras(){
        //Parse the active item passed in the intent
        Bundle extras;
        String extraData;

        Intent intent = getIntent();
        if(intent != null){
            extras = intent.getExtras();
            if(extras != null){
                try{
                    extraData = extras.getString("activeItem");
                    activeItem = new JSONObject(extraData);
                }catch (JSONException e1){
                    activeItem = new JSONObject();
                }
            }
        }
    }

    /**
     *  Sets up the view with the style expected to be for the main actionBar
     */
    private void setupActionBar(){
        // The status bar color is set only from Lollipop on, the first level where
        // Window.setStatusBarColor exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            Window window = this.getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(ContextCompat.getColor(this,R.color.purple_soler));
            }
        }

        //Tinted back arrow for the action bar
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_white);
        // SRC_ATOP keeps the arrow's own shape and paints its pixels white.
        upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(upArrow);

        actionBar = getSupportActionBar();
        assert actionBar != null;
        // The standard title is hidden and replaced by the action_bar_title layout, whose text
        // view gets the screen title, centered, in the condensed bold face.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_title);

        LinearLayout viewActionBar = (LinearLayout) actionBar.getCustomView();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar));
        Typeface titleTypeface = Typeface.createFromAsset(getAssets(), "fonts/roboto/RobotoCondensed-Bold.ttf");
        TextView textviewTitle = (TextView) viewActionBar.findViewById(R.id.myActionBar_title);

        textviewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        textviewTitle.setText(R.string.title_activity_item_selection_details);
        textviewTitle.setTypeface(titleTypeface);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles request codes 1, 3 and 4; code 3 comes from openAppointmentSelection. Branches
        // that continue a request return early so the progress indicator stays up, and every other
        // path falls through to the end, which hides the progress and shows the button again.
        super.onActivityResult(requestCode, resultCode, intent);

        // For request code 1 with RESULT_OK, the account-created dialog is built whatever the
        // switch below does. Its OK button returns the e-mail to the caller with is_new_account
        // set and closes this screen.
        if(requestCode == 1 && resultCode == RESULT_OK){
            final String email = (intent != null ? intent.getStringExtra("email") : null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format(getString(R.string.ACCOUNT_CREATED_CONFIRMATION), email))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent data = new Intent();
                            data.putExtra("email", email);
                            data.putExtra("is_new_account", true);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    })
                    .setCancelable(false);
            builder.create().show();
        }

        switch(requestCode){
            case 1:
                // When a refresh token is stored and the result is not a new account, the ticket
                // flow continues at once with the stored login type. The service's
                // appointments_enabled flag (false if absent) chooses between appointment
                // selection and the confirmation dialog.
                if(resultCode == RESULT_OK && intent != null){
                    int loginType = AuthHelper.getLoginType(getBaseContext());
                    String token = AuthHelper.getRefreshToken(getBaseContext(), loginType);
                    if(token != null && !intent.getBooleanExtra("is_new_account", false)){
                        boolean appointmentsEnabled = false;
                        try{
                            appointmentsEnabled = activeItem.getJSONObject("service").getBoolean("appointments_enabled");
                        }catch (JSONException ex){
                            ex.printStackTrace();
                        }

                        if(appointmentsEnabled){
                            openAppointmentSelection();
                        }else{
                            confirmIssueTicket(loginType);
                        }

                        return;
                    }
                }
                break;
            case 3:
                if(resultCode == RESULT_OK){
                    // The progress indicator is shown and the button hidden until
                    // ItemIssueCallback reports back.
                    findViewById(R.id.item_selection_details_progress).setVisibility(View.VISIBLE);
                    requestButton.setVisibility(View.INVISIBLE);
                    String serviceId = null, sliceId = null;
                    JSONObject sliceJson = null;

                    try{
                        // The chosen slice comes back as JSON text in appointment_slice; if it
                        // does not parse, an empty object is used and sliceId stays null.
                        sliceJson = new JSONObject(intent.getStringExtra("appointment_slice"));
                    }catch(JSONException ex){
                        ex.printStackTrace();
                        sliceJson = new JSONObject();
                    }

                    try {
                        serviceId = activeItem.getJSONObject("service").getString("id");
                        sliceId = sliceJson.getString("id");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    RequestManager api = RequestManager.getInstance(getApplicationContext());
                    // Appointment tickets pass no provider id, only the service and slice ids, and
                    // ItemIssueCallback handles the reply the same way as for walk-in tickets.
                    api.createTicket(serviceId, null, sliceId, new ItemIssueCallback());
                    return;
                }
                break;
            case 4:
                if(resultCode == RESULT_OK){
                    // An OK result records terms_conds_agreed and starts the ticket request again.
                    // This case returns whether or not the result was OK, so the progress and
                    // button states are left as they are.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putBoolean("terms_conds_agreed", true);
                    editor.apply();

                    onClicked_issueTicket(null);
                }
                return;
        }

        findViewById(R.id.item_selection_details_progress).setVisibility(View.INVISIBLE);
        requestButton.setVisibility(View.VISIBLE);
    }

    /**
     * Click handler for the request button. Passing 0 makes requestTicket fall back to the stored
     * login type.
     */
    public void onClicked_issueTicket(View view){
        requestTicket(0);
    }

    /**
     * Requests the issuing of a new ticket for a given login type.
     * If a login type of 0 is provided the stored login type is used.
     * @param loginType the login type to use for the ticket request.
     */
    private void requestTicket(int loginType){
        // For example, a stored login type of 1 turns requestTicket(0) into requestTicket(1); if
        // the stored value is also 0, the device-account branch below is taken.
        loginType = (loginType == 0 ? AuthHelper.getLoginType(ItemSelectionDetails.this) : loginType);

        if(loginType == 0){
            //Try to auth anonymously with device's android id
            findViewById(R.id.item_selection_details_progress).setVisibility(View.VISIBLE);
            requestButton.setVisibility(View.INVISIBLE);
            // The progress indicator stays up until the account check, the login or the ticket
            // callbacks bring the button back.
            ensureDeviceAccount();
        }else{
            //If the ticket requires an appointment we open the appointment selection
            boolean appointmentsEnabled = false;
            try{
                // A missing flag counts as false, so the service goes to the direct confirmation
                // dialog.
                appointmentsEnabled = activeItem.getJSONObject("service").getBoolean("appointments_enabled");
            }catch (JSONException ex){
                ex.printStackTrace();
            }

            if(appointmentsEnabled){
                openAppointmentSelection();
            }else{
                confirmIssueTicket(loginType);
            }
        }

    }

    /**
     * Asks the user for confirmation of the ticket issue process and performs the issue request if accepted.
     */
    private void confirmIssueTicket(int loginType){
        AuthHelper.getRefreshToken(ItemSelectionDetails.this, loginType);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message;

        message = getString(R.string.ISSUE_TICKET_CONFIRMATION_WITH_USER);
        builder.setMessage(message)
                .setPositiveButton(R.string.ISSUE_TICKET, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both ids must be present. If the service or provider is missing, the
                        // handler restores the button and sends no request.
                        String serviceId = "";
                        String providerId = "";

                        try {
                            serviceId = activeItem.getJSONObject("service").getString("id");
                            providerId = activeItem.getJSONObject("provider").getString("id");
                        } catch (JSONException | NullPointerException ex) {
                            findViewById(R.id.item_selection_details_progress).setVisibility(View.INVISIBLE);
                            requestButton.setVisibility(View.VISIBLE);
                            return;
                        }

                        findViewById(R.id.item_selection_details_progress).setVisibility(View.VISIBLE);
                        requestButton.setVisibility(View.INVISIBLE);
                        RequestManager api = RequestManager.getInstance(getApplicationContext());
                        // Walk-in ticket request with the service and provider ids;
                        // ItemIssueCallback hides the progress again when the reply comes back.
                        api.createTicket(serviceId, providerId, new ItemIssueCallback());

                    }
                })
                .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        findViewById(R.id.item_selection_details_progress).setVisibility(View.INVISIBLE);
                        requestButton.setVisibility(View.VISIBLE);
                    }
                })
                .setCancelable(false);

        builder.create().show();
        // Runs right after the confirmation dialog is shown, so a travel-time warning, when
        // needed, opens on top of it.
        checkTravelTimeWarning();
    }

    /** Performs a server request and shows the network error alert when it fails */
    private void reloadItemData(){
        // Only one network alert can be open at a time: while networkErrorShown is true no request
        // is made. The success callback ignores the returned data, and only the error callbacks
        // act, by opening the repeating alert of showNetworkError.
        if(!networkErrorShown){
            RequestManager api = RequestManager.getInstance(getApplicationContext());
            api.fetchSites(1, null, new RequestManager.ApiCallback() {
                @Override
                public void onAuthFailed() {

                }

                @Override
                public void onError(String errorCode) {
                    // The weak reference returns null once the activity is gone, and then nothing
                    // is shown.
                    Activity activity = activityRef.get();
                    if(activity != null){
                        showNetworkError(errorCode, activity, true);
                        networkErrorShown = true;
                    }
                }

                @Override
                public void onErrorWithParams(String errorCode, Map<String, Object> errorParameters) {
                    Activity activity = activityRef.get();
                    if(activity != null){
                        showNetworkError(errorCode, activity, true);
                        networkErrorShown = true;
                    }
                }

                @Override
                public void onArrayLoaded(JSONArray jsonArray) {

                }

                @Override
                public void onSuccess(JSONObject jsonData) {

                }

                @Override
                public void onNetworkError(String errorDescription) {
                    Activity activity = activityRef.get();
                    if(activity != null){
                        showNetworkError(errorDescription, activity, true);
                        networkErrorShown = true;
                    }
                }
            });
        }

    }

    /**
     * Logs in with the user's android ID. If there is no previous account for this device the
     * registration form will be shown.
     */
    private void ensureDeviceAccount(){
        // Read again in case the ID came back empty in onCreate.
        if(deviceId.equals("")) deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // The anonymous account's e-mail is the device ID plus a fixed domain suffix, and its
        // password is the device ID itself; showRegistrationForm and login use the same pair.
        RequestManager.getInstance(getApplicationContext()).fetchAccountCheck(deviceId + "@accounts.example", new RequestManager.ApiCallback() {
            @Override
            public void onAuthFailed() {
                // A failed authentication wipes local jobs, tickets and stored credentials before
                // the user is told.
                clearLocalData();
                Toast.makeText(getApplicationContext(), R.string.AUTHENTICATION_FAILED, Toast.LENGTH_LONG).show();
                Log.i("ItemSelectionDetails", "Error");
            }

            @Override
            public void onError(String errorCode) {
                Log.i("ItemSelectionDetails", "Error" + errorCode);
                // The progress indicator is hidden and the button shown again so the user can
                // retry after the error dialog.
                findViewById(R.id.item_selection_details_progress).setVisibility(View.INVISIBLE);
                requestButton.setVisibility(View.VISIBLE);
                showErrorMessage(errorCode);
            }

            @Override
            public void onErrorWithParams(String errorCode, Map<String, Object> errorParameters) {
                onError(errorCode);
            }

            @Override
            public void onArrayLoaded(JSONArray jsonArray) {

            }

            @Override
            public void onSuccess(JSONObject jsonData) {
                try {
                    // email_exists chooses between logging in with the device credentials and
                    // asking for registration details; a reply without it is only logged.
                    Boolean accountExists = jsonData.getBoolean("email_exists");
                    if(accountExists){
                        //If there is an account, log in with that info
                        login(deviceId + "@accounts.example", deviceId);
                    }else{
                        //If there is no account for this device, show registration form
                        showRegistrationForm();
                    }
                }catch (Exception err) {
                    Log.i("Error", err.toString());
                }
            }

            @Override
            public void onNetworkError(String errorDescription) {
                Log.i("ItemSelectionDetails", "Error" + errorDescription);
                // Network failures go to reloadItemData, which repeats a request and opens the
                // network alert if that fails too.
                reloadItemData();
            }
        });
    }

    /** Logs in with an already registrated user */
    private void login(final String email, String password){

        // Both success paths, whether the reply is an object or an array, store the e-mail as this
        // activity's result and call requestTicket(3). Because the login type is nonzero, the
        // device-account branch is skipped and the flow moves on to appointment selection or
        // confirmation.
        RequestManager.getInstance(getApplicationContext()).requestToken(email, password, new RequestManager.ApiCallback() {
            @Override
            public void onAuthFailed() {
                clearLocalData();
                Toast.makeText(getApplicationContext(), R.string.AUTHENTICATION_FAILED, Toast.LENGTH_LONG).show();
                Log.i("ItemSelectionDetails", "Error");
            }

            @Override
            public void onError(String errorCode) {
                Log.i("ItemSelectionDetails", "Error" + errorCode);
                if (authMode == 1)
                    DialogUtils.showToast(getApplicationContext(), getResources().getString(R.string.AUTHENTICATION_FAILED));
            }

            @Override
            public void onErrorWithParams(String errorCode, Map<String, Object> errorParameters) {
                // Errors that come with parameters are only logged here, with no message to the
                // user.
                Log.i("ItemSelectionDetails", "Error" + errorCode);
            }

            @Override
            public void onArrayLoaded(JSONArray jsonArray) {

                try {
                    Intent data = new Intent();
                    data.putExtra("username", email);
                    setResult(Activity.RESULT_OK, data);
                    requestTicket(3);
                } catch (Exception err) {
                    Log.i("Error", err.toString());
                }
            }

            @Override
            public void onSuccess(JSONObject jsonData) {

                try {
                    Intent data = new Intent();
                    data.putExtra("username", email);
                    setResult(Activity.RESULT_OK, data);
                    requestTicket(3);
                }catch (Exception err) {
                    Log.i("Error", err.toString());
                }
            }

            @Override
            public void onNetworkError(String errorDescription) {
                Log.i("ItemSelectionDetails", "Error" + errorDescription);
                // As in ensureDeviceAccount, a network failure is reported through the
                // reloadItemData alert.
                reloadItemData();
            }
        });
    }

    /** Cancels pending jobs, deletes the local tickets and clears the stored credentials */
    private void clearLocalData() {
        // The account whose jobs are looked up below
        loadUserName();
        //First, we cancel all pending jobs
        FilappDatabaseHelper db = new FilappDatabaseHelper(ItemSelectionDetails.this);
        // Pending jobs come first: each is disabled locally and deleted on the server. An entry
        // whose _id cannot be read passes a null id to both calls.
        JSONArray hangingJobs = db.getPendingJobs();
        for (int i = 0; i < hangingJobs.length(); i++) {
            String jobId = null;
            try {
                jobId = hangingJobs.getJSONObject(i).getString("_id");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            db.disableJob(jobId);
            RequestManager.getInstance(getApplicationContext()).deleteJob(jobId);
        }

        //Then query the jobs of the current account and delete the corresponding ticket information
        JSONArray jobs = db.getJobsByAccount(userName);
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject jobData = null;
            try {
                jobData = jobs.getJSONObject(i);
            } catch (JSONException ex) {
                // Entries that are not readable JSON objects are skipped.
                continue;
            }

            String jobId = null;
            try {
                jobId = jobData.getString("_id");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            JSONArray tickets = db.getTicketsByJid(jobId);
            for (int j = 0; j < tickets.length(); j++) {
                JSONObject tData = null;
                try {
                    tData = tickets.getJSONObject(j);
                } catch (JSONException ex) {
                    continue;
                }

                String tuid = null;
                try {
                    tuid = tData.getString("tuid");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                RequestManager.getInstance(getApplicationContext()).trackTuid(tuid);
                db.deleteTicket(tuid);
            }
        }

        // The database is closed before the stored password, token and user are cleared and the
        // recent service and site lists are set to empty strings.
        db.close();
        RequestManager.saveLastValidPasswd(getBaseContext(), null);
        RequestManager.saveToken(getBaseContext(),null);
        RequestManager.saveLastValidUser(getBaseContext(),null);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("recent_issue_services", "");
        editor.putString("recent_issue_sites", "");
        editor.apply();

        try{
            // Reloaded after the credentials are cleared; userName changes only if the login type
            // is still 1 or 3.
            loadUserName();
        }catch (Exception err){
            Log.i("Error", err.toString());
        }
    }

    private void loadUserName(){
        int loginType = AuthHelper.getLoginType(this);
        // For any other login type userName keeps its previous value.
        if(loginType == 1 || loginType == 3){
            userName = AuthHelper.getAccessToken(this, loginType);
        }
    }

    private void openAppointmentSelection(){
        // The service id is added if it can be read, and request code 3 makes onActivityResult
        // create an appointment ticket for the chosen slice.
        Intent intent = new Intent(getBaseContext(), AppointmentSelectionActivity.class);

        try{
            intent.putExtra("com.belrato.soler.service_id", activeItem.getJSONObject("service").getString("id"));
        }catch (JSONException ex){
            ex.printStackTrace();
        }

        startActivityForResult(intent, 3);
    }

    private void showErrorMessage(String errorCode){
        // A null code becomes an empty string, so the contentEquals checks below never see null.
        errorCode = (errorCode == null ? "" : errorCode);
        final String errorKey = errorCode;
        String errText;

        // ACCOUNT_NOT_VERIFIED gets a message naming the stored account, plus a neutral button
        // further down that calls autoLogin.
        if(errorKey.contentEquals("ACCOUNT_NOT_VERIFIED")){
            int loginType = AuthHelper.getLoginType(getBaseContext());
            String accountMail = AuthHelper.getRefreshToken(getApplicationContext(), loginType);
            errText = String.format(getString(R.string.ACCOUNT_X_NOT_VERIFIED), accountMail);
        }else{
            // Any other code is looked up as a string resource of the same name. A code with a
            // matching resource shows that resource's text, while a code without one, or an empty
            // code, gets id 0 and is shown raw.
            int msgId = getResources().getIdentifier(errorCode, "string",
                    getApplicationInfo().packageName);
            errText = (msgId != 0 ? getResources().getString(msgId)
                    : errorCode);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(errText)
                .setCancelable(true)
                .setPositiveButton(R.string.OK, null);

        if(errorKey.contentEquals("ACCOUNT_NOT_VERIFIED")){
            builder.setNeutralButton(R.string.RESEND_VERIFICATION_MAIL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RequestManager api = RequestManager.getInstance(getApplicationContext());
                    api.autoLogin();
                }
            });
        }

        // Every error dialog gets a Help button that sends the error key by e-mail through
        // NotificationHelper, provided the activity is still alive.
        builder.setNegativeButton(R.string.HELP, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Activity a = activityRef.get();
                if(a != null){
                    NotificationHelper.sendErrorEmail(errorKey, a);
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Compares the service's average waiting time with the anticipated travel time to the issuing
     * site or branch, and shows a warning alert to the user if the travel time exceeds
     * the wait time.
     */
    private void checkTravelTimeWarning(){
        Boolean showAlert = false;
        // Without a route nothing is compared and no alert appears.
        if(route != null){
            int duration = 0;
            int waitTime = 0;

            try {
                duration = route.getJSONObject("duration").getInt("value");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                waitTime = activeItem.getJSONObject("service")
                        .getJSONObject("metrics")
                        .getJSONObject("time")
                        .getJSONObject("waiting")
                        .getInt("avg");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A missing duration or average wait leaves its value at 0, and a 0 on either side
            // suppresses the warning. For example, duration 1800 against an average wait of 1200
            // gives 1800 > 1200 and the alert shows, while duration 900 against the same wait
            // shows nothing.
            showAlert = (waitTime > 0) && (duration > 0) && (duration > waitTime);
        }

        if(showAlert){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.WARNING).setMessage(R.string.TRAVEL_TIME_ALERT)
                    .setCancelable(false)
                    .setPositiveButton(R.string.OK, null);
            builder.create().show();
        }
    }

    private void fetchRouteToSite(){
        Location here;

        try{
            // A SecurityException from missing location permission counts as no location, and then
            // no request is made; onRequestPermissionsResult tries again after a grant.
            here = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }catch (SecurityException e){
            here = null;
        }

        if(here != null){
            JSONObject siteLocation = null;
            LatLng hereLatLng = null,
                    destinationLtGlng = null;

            try {
                siteLocation = activeItem.getJSONObject("site").getJSONObject("location");
            } catch (JSONException e) {
                siteLocation = null;
                e.printStackTrace();
            }

            // If the site has no readable coordinates, destinationLtGlng stays null and is passed
            // on unchanged.
            if(siteLocation != null){
                try {
                    destinationLtGlng = new LatLng(siteLocation.getDouble("latitude"),
                                                   siteLocation.getDouble("longitude"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            hereLatLng = new LatLng(here.getLatitude(), here.getLongitude());
            DistanceMatrixClient client = DistanceMatrixClient.getInstance(getApplicationContext());
            // Runs both from onConnected and after the details fetch, so the route is requested
            // once a location and the item data are both available. Only a successful reply has an
            // effect: it stores the route and redraws the rows so the DISTANCE row shows the
            // driving time, while failures leave route null and that row at NOT_AVAILABLE.
            client.getDistance(hereLatLng,
                               destinationLtGlng,
                               "driving",
                               new DistanceMatrixClient.DistanceListener(){
                                 @Override
                                 public void onFailure(String errorMSg) {
                                    return;
                                 }
                                 @Override
                                 public void onSuccess(JSONObject jsonRoute) {
                                     route = jsonRoute;
                                     // Passing null keeps the renderer's current item JSON and
                                     // only picks up the new route.
                                     detailsRenderer.updateRows(null);
                                 }

                                 @Override
                                 public void onError(String errorMsg) {
                                     return;
                                 }
                             });
        }

    }

    private void showSiteOnMap(){
        String siteName = "",
               siteAddress  = "";
        double lon = 0,
               lat = 0;

        JSONObject siteLocation = null;

        try {
            siteLocation = activeItem.getJSONObject("site").getJSONObject("location");
        } catch (JSONException e) {
            siteLocation = null;
            e.printStackTrace();
        }

        // Nothing is drawn when the site or its location is missing. If name, address or
        // coordinates fail partway, the values already read are kept and any coordinate not yet
        // read stays 0.
        if(siteLocation != null){
            try {
                siteName = activeItem.getJSONObject("site").getString("name");
                siteAddress = siteLocation.getString("name");
                lon = siteLocation.getDouble("longitude");
                lat = siteLocation.getDouble("latitude");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LatLng siteLatLng = new LatLng(lat, lon);

            if(map != null){

                try{
                    // The my-location layer needs location permission; without it the
                    // SecurityException is ignored and only the marker is shown.
                    map.setMyLocationEnabled(true);
                }catch (SecurityException e){ }

                // Zoom level 13 centers the camera on the site before the marker with the site
                // name and address is added.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(siteLatLng, 13));
                MarkerOptions marker = new MarkerOptions()
                        .title(siteName)
                        .snippet(siteAddress)
                        .position(siteLatLng);
                map.addMarker(marker);
            }else{
                // A null map means onMapReady has not run yet.
                Toast.makeText(this, "GOOGLE_PLAY_SERVICES_ERROR", Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected synchronized void buildGoogleApiClient() {
        // Called only from onStart while the client is null. One GoogleApiCallbacks object
        // receives both connection and failure events, and only the location API is added.
        GoogleApiCallbacks apiCallbacks = new GoogleApiCallbacks();
        googleApiClient = new GoogleApiClient.Builder( getBaseContext() )
                .addConnectionCallbacks( apiCallbacks )
                .addOnConnectionFailedListener( apiCallbacks )
                .addApi( LocationServices.API )
                .build();
    }

    public void showRegistrationForm(){
        // Reuses a generic form layout: the subtitle and e-mail field are hidden and the name,
        // last name and document number fields shown, because the e-mail comes from the device ID.
        final Dialog registrationDialog = new Dialog(this);
        registrationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        registrationDialog.setContentView(R.layout.scl_alert_view_form);
        registrationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView subtitle          = (TextView) registrationDialog.findViewById(R.id.subtitle);
        final EditText emailtxt    = (EditText) registrationDialog.findViewById(R.id.emailtxt);
        final EditText name        = (EditText) registrationDialog.findViewById(R.id.name);
        final EditText lastName    = (EditText) registrationDialog.findViewById(R.id.lastName);
        final EditText docNumber   = (EditText) registrationDialog.findViewById(R.id.docNumber);
        Button btnValidate         = (Button) registrationDialog.findViewById(R.id.btnValidate);
        subtitle.setVisibility(View.GONE);
        emailtxt.setVisibility(View.GONE);
        name.setVisibility(View.VISIBLE);
        lastName.setVisibility(View.VISIBLE);
        docNumber.setVisibility(View.VISIBLE);
        btnValidate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String firstName = name.getText().toString();
                String last_Name = lastName.getText().toString();
                String doc_number = docNumber.getText().toString();
                String doc_type = "CC";

                // All three fields are required; if any is empty, only a toast is shown and the
                // dialog stays open.
                if(firstName.equals("") || last_Name.equals("") || doc_number.equals("")){
                    DialogUtils.showToast(getApplicationContext(), getResources().getString(R.string.all_fields_required));
                }else{
                    JSONObject accountJson = new JSONObject();
                    try{
                        accountJson.put("email", deviceId + "@accounts.example");
                        accountJson.put("password", deviceId);
                        accountJson.put("first_name", firstName);
                        accountJson.put("last_name", last_Name);
                        accountJson.put("doc_number", doc_number);
                        accountJson.put("doc_type", doc_type);
                    }catch (JSONException ex){
                        ex.printStackTrace();
                    }

                    // The dialog closes as soon as the request is sent; the outcome arrives in
                    // createAccount's callbacks.
                    createAccount(accountJson);
                    registrationDialog.dismiss();
                }
            }
        });
        registrationDialog.show();
    }

    private void createAccount(final JSONObject accountJson){
        RequestManager api = RequestManager.getInstance(getApplicationContext());
        // On success, logs in with the same e-mail and password, which in turn issues the ticket.
        // On error, the message is taken from a string resource named like the error, or the raw
        // text if none exists, and the account-creation overlays are hidden.
        api.login(accountJson, new RequestManager.LoginCallback() {
            @Override
            public void onLoginSuccess(String newUser) {
                try {
                    login(accountJson.getString("email"), accountJson.getString("password"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoginError(String errDescription) {
                String errorText;
                int msgId = getResources().getIdentifier(errDescription, "string",
                        getPackageName());

                errorText = (msgId != 0? getResources().getString(msgId) : errDescription);

                DialogUtils.showDialog(getApplicationContext(), false , getResources().getString(R.string.ERROR),
                        errorText, getResources().getString(R.string.OK),
                        getResources().getString(R.string.no_available));
                findViewById(R.id.account_creation_progress).setVisibility(View.INVISIBLE);
                findViewById(R.id.account_creation_fieldsOverlay).setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 2 with the first permission granted repeats the route request and the map
        // setup, since both need location access.
        if (requestCode == 2 && permissions.length > 0) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                fetchRouteToSite();
                showSiteOnMap();
            }
        }
    }

    /**
     * Shared by both createTicket calls, for walk-in and appointment tickets. Each callback hides
     * the progress indicator and shows the button again, onErrorWithParams by way of onError.
     */
    private class ItemIssueCallback implements RequestManager.ApiCallback{

        @Override
        public void onAuthFailed() {
            findViewById(R.id.item_selection_details_progress).setVisibility(View.INVISIBLE);
            requestButton.setVisibility(View.VISIBLE);
            Toast.makeText(getBaseContext(), R.string.AUTHENTICATION_FAILED, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(String errorCode) {
            findViewById(R.id.item_selection_details_progress).setVisibility(View.INVISIBLE);
            requestButton.setVisibility(View.VISIBLE);

            // DEVICE_NOT_FOUND registers the device and, if that succeeds, starts the whole ticket
            // request again with requestTicket(0); a failed registration is only logged. Any other
            // error code goes to the error dialog.
            if(errorCode.equals("DEVICE_NOT_FOUND")){
                RequestManager api = RequestManager.getInstance(getApplicationContext());
                api.registerDeviceUdid(new RequestManager.ApiCallback() {
                    @Override
                    public void onAuthFailed() {

                    }

                    @Override
                    public void onError(String errorCode) {
                        Log.e("Error register", "Finish loading with error:" + errorCode);
                    }

                    @Override
                    public void onErrorWithParams(String errorCode, Map<String, Object> errorParameters) {
                        Log.e("Error register", "Finish loading with error:" + errorCode);
                    }

                    @Override
                    public void onArrayLoaded(JSONArray jsonArray) {
                        requestTicket(0);
                    }

                    @Override
                    public void onSuccess(JSONObject jsonData) {
                        requestTicket(0);
                    }

                    @Override
                    public void onNetworkError(String errorDescription) {
                        Log.e("Error register", "Finish loading with error:" + errorDescription);
                    }
                }, null);
            }else{
                showErrorMessage(errorCode);
            }
        }

        @Override
        public void onErrorWithParams(String errorCode, Map<String, Object> errorParameters) {
            Log.d("Error", "Error while trying to update Item Details:"+ errorCode);
            onError(errorCode);
        }

        @Override
        public void onArrayLoaded(JSONArray jsonArray) {
            findViewById(R.id.item_selection_details_progress).setVisibility(View.INVISIBLE);
            requestButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSuccess(JSONObject jsonData) {
            findViewById(R.id.item_selection_details_progress).setVisibility(View.INVISIBLE);
            requestButton.setVisibility(View.VISIBLE);

            try{
                // The job record gets the last valid user as its account, so the stored job
                // carries the account it was issued under.
                jsonData.put("account", RequestManager.getLastValidUser(getBaseContext()));
            }catch (JSONException ex){
                ex.printStackTrace();
                System.out.print(ex.toString());
            }

            FilappDatabaseHelper db = new FilappDatabaseHelper(getBaseContext());
            // Saved into the Jobs table before the screen changes, so the ticket list can read it.
            db.upsertRecord(jsonData, "Jobs");
            db.close();

            Intent intent = new Intent(getBaseContext(), TicketListActivity.class);
            // CLEAR_TOP brings an existing TicketListActivity in the task to the front and
            // finishes the activities above it, this one included.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // On the first job ever, the flag is turned off and the tutorial flag for the job
            // review button is set.
            if(preferences.getBoolean("is_first_job_ever", true)){
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("is_first_job_ever", false);
                editor.putBoolean("is_tuto_jobReviewBttn_time", true);
                editor.apply();
            }

            // The confirmation text is passed as ANNOUNCE for the ticket list to show.
            intent.putExtra("ANNOUNCE", getString(R.string.ISSUED_TICKET_CONFIRMATION));
            startActivity(intent);
        }

        @Override
        public void onNetworkError(String errorDescription) {
            findViewById(R.id.item_selection_details_progress).setVisibility(View.INVISIBLE);
            requestButton.setVisibility(View.VISIBLE);
            showErrorMessage(errorDescription);
        }
    }

    /**
     * Draws one DetailsCell per row key inside the container and refreshes them in place later. It
     * reads service, site and provider data from itemJson and the outer activity's route for the
     * DISTANCE row.
     */
    private class DetailsRowRenderer{
        private JSONObject itemJson;
        private String [] rowKeys;
        private LinearLayout container;
        private Context context;

        private DetailsRowRenderer(Context ctx, LinearLayout cont, String[] keys, JSONObject downloadedJson){
            // Without a container or context, no fields are set and nothing is drawn.
            if(cont == null || ctx == null) return;

            rowKeys = keys;
            container = cont;
            context = ctx;
            itemJson = downloadedJson;

            // Rows are drawn at once from the intent data, before any fetch has finished.
            renderRows();
        }

        @SuppressLint("StringFormatMatches")
        private void renderRows(){
            // title and content carry over between keys. Each branch sets title before its first
            // JSON lookup, so a JSONException leaves the current key's title with an empty
            // content.
            String title = "", content = "";

            Resources resources = context.getResources();
            for(String rowKey : rowKeys){
                Boolean warningNeeded = false;

                try{
                    // Provider, site and service rows show names from the matching object; the
                    // service row shows the same "(letter)name" form as the header.
                    if (rowKey.contentEquals("PROVIDER")) {
                        int titleResourceId = resources.getIdentifier("PROVIDER_NAME", "string",
                                context.getApplicationInfo().packageName);

                        title = resources.getString(titleResourceId);

                        JSONObject itemJsonObject = itemJson.getJSONObject("provider");

                        if (itemJsonObject != null) {
                            content = itemJsonObject.getString("name");
                        }else{
                            content = "";
                        }
                    } else if (rowKey.contentEquals("SITE")) {
                        int titleResourceId = resources.getIdentifier("SITE_NAME", "string",
                                context.getApplicationInfo().packageName);

                        title = resources.getString(titleResourceId);

                        JSONObject itemJsonObject = itemJson.getJSONObject("site");

                        if (itemJsonObject != null) {
                            content = itemJsonObject.getString("name");
                        }else{
                            content = "";
                        }
                    } else if (rowKey.contentEquals("SERVICE")) {
                        int titleResourceId = resources.getIdentifier("SERVICE", "string",
                                context.getApplicationInfo().packageName);

                        title = resources.getString(titleResourceId);

                        JSONObject itemJsonObject = itemJson.getJSONObject("service");

                        if (itemJsonObject != null) {
                            content = String.format("(%s)%s", itemJsonObject.getString("letter"),
                                                              itemJsonObject.getString("name"));
                        }else{
                            content = "";
                        }
                    }else if(rowKey.contentEquals("SERVICE_DAILY_ISSUE_QUOTA")){
                        int titleResourceId = resources.getIdentifier("SERVICE_DAILY_ISSUE_QUOTA", "string",
                                context.getApplicationInfo().packageName);

                        title = resources.getString(titleResourceId);
                        int issuedCount = itemJson.getJSONObject("service").getJSONObject("metrics").getJSONObject("tickets").getInt("issued_today");
                        int dailyQuota = itemJson.getJSONObject("service").getJSONObject("metrics").getJSONObject("tickets").getInt("daily_issue_quota");
                        // For example, a quota of 50 with 60 issued gives -10, clamped to 0 and
                        // shown as 0 of 50, and a quota of 30 with 12 issued shows 18 of 30. A
                        // quota of 150 shows the "over 100" text with 100 whatever was issued, and
                        // a quota of 0 or less leaves the row empty.
                        int availableQuota = dailyQuota - issuedCount;

                        if(availableQuota < 0) availableQuota = 0;

                        if(dailyQuota > 0){
                            if(dailyQuota > 100){
                                //Quotas over 100 are shown as "over 100 available" instead of the real value
                                content = String.format(resources.getString(R.string.OVER_X_AVAILABLE), 100);
                            }else{
                                content = String.format(resources.getString(R.string.ISSUED_TODAY_AND_DAILY_QUOTA),
                                        availableQuota, dailyQuota);
                            }

                        }else{
                            content = "";
                        }

                    }else if(rowKey.contentEquals("DISTANCE")){
                        int titleResourceId = resources.getIdentifier("DISTANCE", "string",
                                context.getApplicationInfo().packageName);

                        int avgTime = 0;
                        title = resources.getString(titleResourceId);

                        // Without a route the row reads NOT_AVAILABLE. With one, it shows the
                        // formatted driving time and turns red when the duration exceeds a
                        // positive average wait, the same test as checkTravelTimeWarning.
                        if(route != null){
                            int duration = 0;
                            try {
                                duration = route.getJSONObject("duration").getInt("value");
                            } catch (JSONException e) {
                                duration = 0;
                                e.printStackTrace();
                            }
                            content = String.format("%s    %s", (new DurationFormatter(duration)).format(context),
                                                                    getString(R.string.BY_CAR));

                            try {
                                avgTime = itemJson.getJSONObject("service").getJSONObject("metrics").getJSONObject("time").getJSONObject("waiting").getInt("avg");
                            } catch (JSONException e) {
                                avgTime = 0;
                            }
                            warningNeeded = (avgTime > 0) && (duration > 0) && (duration > avgTime);
                        }else{
                            content = getResources().getString(R.string.NOT_AVAILABLE);
                        }

                    }else if(rowKey.contentEquals("AVG_WAIT")){
                        int titleResourceId = resources.getIdentifier("TIME_REMAINING", "string",
                                context.getApplicationInfo().packageName);

                        title = resources.getString(titleResourceId);
                        DurationFormatter formatter;
                        // Missing metrics throw and leave the content empty, while a zero or
                        // negative average shows NOT_AVAILABLE.
                        int timeRemaining = itemJson.getJSONObject("service").getJSONObject("metrics").getJSONObject("time").getJSONObject("waiting").getInt("avg");

                        if(timeRemaining > 0){
                            formatter = new DurationFormatter(timeRemaining);
                            content = String.format("%s    %s", formatter.format(context),
                                    getResources().getString(R.string.APPROXIMATED_VALUES));
                        }else{
                            content = getString(R.string.NOT_AVAILABLE);
                        }

                    }else if(rowKey.contentEquals("TICKETS_WAITING")){
                        int titleResourceId = resources.getIdentifier("TICKETS_WAITING", "string",
                                context.getApplicationInfo().packageName);

                        title = resources.getString(titleResourceId);
                        // -1 marks a missing count, so 0 waiting still shows "0" while a missing
                        // value shows NOT_AVAILABLE.
                        int ticketsWaiting = -1;

                        try{
                            ticketsWaiting = itemJson.getJSONObject("service").getJSONObject("metrics").getJSONObject("tickets").getInt("remaining");
                        }catch (JSONException ex){
                            ex.printStackTrace();
                        }

                        if(ticketsWaiting >=0 ){
                            content = String.valueOf(ticketsWaiting);
                        }else{
                            content = getResources().getString(R.string.NOT_AVAILABLE);
                        }

                    }else if(rowKey.contentEquals("FILAPP_AVAILABILITY")){
                        title = getResources().getString(R.string.FILAPP_AVAILABILITY);
                        JSONArray availability = null;

                        // The service's availability comes first and the site's is the fallback;
                        // with neither, the schedule formatter receives null.
                        try{
                            availability = itemJson.getJSONObject("service").getJSONArray("availability");
                        }catch (JSONException ex1){
                            try{
                                availability = itemJson.getJSONObject("site").getJSONArray("availability");
                            }catch (JSONException ex2){
                                //There is no service nor site availability provided
                            }
                        }

                        content = (new NotificationHelper.ScheduleFormatter(getBaseContext(), availability)).toString();

                    }else{
                        // Keys without a dedicated branch use a string resource of the same name
                        // as the title with NOT_AVAILABLE as content, or the raw key with empty
                        // content if no such resource exists.
                        int titleResourceId = resources.getIdentifier(rowKey, "string",
                                context.getApplicationInfo().packageName);

                        if(titleResourceId != 0){
                            title = resources.getString(titleResourceId);
                            content = getResources().getString(R.string.NOT_AVAILABLE);
                        }else{
                            title = rowKey;
                            content = "";
                        }
                    }

                }catch (JSONException e){
                    content = "";
                }

                // The tag lookup finds a cell added on an earlier pass, so redrawing updates its
                // texts instead of adding a duplicate. New cells are appended with 10 px top and
                // bottom margins, which keeps the rowKeys order.
                DetailsCell targetCell = (DetailsCell) container.findViewWithTag(rowKey);

                if(targetCell == null){
                    targetCell = new DetailsCell(context, title, content);
                    targetCell.setTag(rowKey);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    layoutParams.setMargins(0, 10, 0, 10);
                    container.addView(targetCell, layoutParams);
                }else{
                    targetCell.nameView.setText(title);
                    targetCell.valueView.setText(content);
                }

                targetCell.setBackgroundColor(getResources().getColor(R.color.red));
                // AVG_WAIT is always red; other rows are red only when warningNeeded is set, which
                // happens only in the DISTANCE branch.
                targetCell.setBackgroundColor((warningNeeded || rowKey.equals("AVG_WAIT")) ?
                        getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
            }
        }

        private void updateRows(JSONObject updatedItemJson){
            // A null argument keeps the current item, which lets the route callback redraw with
            // the same data.
            if(updatedItemJson != null) itemJson = updatedItemJson;
            renderRows();
        }
    }

    /**
     * Only onConnected acts, requesting the route once a location can be read; suspension and
     * failure are ignored.
     */
    private class GoogleApiCallbacks implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener{

        @Override
        public void onConnected(Bundle bundle) {
            fetchRouteToSite();
        }

        @Override
        public void onConnectionSuspended(int i) {}


        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) { }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(googleApiClient == null){
            buildGoogleApiClient();
        }

        // connect is called on every start, and onConnected then requests the route.
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Disconnects only a connected client.
        if(googleApiClient.isConnected()){
            googleApiClient.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume repeats the request of reloadItemData, unless a network alert is already
        // open.
        reloadItemData();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Stores the map and places the site marker from whatever item data is current.
        this.map = map;
        showSiteOnMap();
    }

    private void showSwipeTutorial(){
        final View tutorialView = findViewById(R.id.tuto_swipe_to_scroll);

        AlphaAnimation fadingAnim = new AlphaAnimation(1.0f, 0.0f);
        // The hint fades from full to zero opacity over 4000 ms after a 500 ms delay and is then
        // set to GONE so it no longer takes up space.
        fadingAnim.setDuration(4000);
        fadingAnim.setStartOffset(500);

        fadingAnim.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tutorialView.setVisibility(View.GONE);
            }
        });

        tutorialView.startAnimation(fadingAnim);
    }

    void showNetworkError(final String errorCode, final Activity activity, final boolean alertMustBeShown){
        // With alertMustBeShown the alert repeats. Dismissing it any way other than OK finds
        // networkErrorShown still true and reopens it, while OK clears the flag first, so its
        // dismissal ends the loop before reloadItemData tries again, which can reopen the alert if
        // the error persists. Without the flag, a notification is posted instead.
        if(alertMustBeShown){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(String.format("%s (%s)", activity.getString(R.string.NETWORK_ERROR), errorCode))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            networkErrorShown = false;
                            dialog.dismiss();
                            reloadItemData();
                        }
                    });

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(networkErrorShown){
                        showNetworkError(errorCode, activity, alertMustBeShown);
                    }
                }
            });

            builder.create().show();

        }else{
            // The announcement is JSON with loc-key ANNOUNCE and two loc-args, the local
            // notification title and the network error text; if it does not parse, the failure is
            // only logged.
            String notiContent = String.format("{\"loc-key\" : \"ANNOUNCE\", \"loc-args\" : [\"%s\",\"%s\"] }",
                    activity.getString(R.string.LOCAL_NOTI_TITLE),
                    activity.getString(R.string.NETWORK_ERROR));

            try{
                NotificationHelper.showAnnouncementNotification(new JSONObject(notiContent), activity);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }
}
