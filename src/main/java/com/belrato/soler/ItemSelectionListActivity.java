package com.belrato.soler;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drills down through list levels, one fragment per level on the back stack. A pick at level 2
 * opens the details screen. Also hands the shared site database to the fragments.
 */
public class ItemSelectionListActivity extends AppCompatActivity implements SelectionFragment.SelectionListener, SelectionFragment.DatabaseProvider {

    private GlobalState app;

    private boolean networkErrorShown;
    private TextView titleView;
    Typeface titleTypeface;
    Typeface titleTypefaceRegular;
    SelectionFragment currentFragment;
    String selectedId;
    Menu optionsMenu;
    String queryText;
    Boolean searchActive;
    JSONObject activeItem = new JSONObject();
    int sdkVersion = Build.VERSION.SDK_INT;

    FragmentManager fragmentManager;
    /**
     * Once connected, site distances are recomputed from the last known location.
     */
    private class GoogleApiCallbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnected(Bundle bundle) {
            updateDistances();
        }

        @Override
        public void onConnectionSuspended(int i) {

        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {

        }
    }


    GoogleApiClient googleApiClient;

    /**
     * Lets network callbacks check that the activity is still reachable before showing anything.
     */
    final WeakReference<ItemSelectionListActivity> activityRef = new WeakReference<>(this);


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showFragment(int dataClass, String parentId)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("dataClass", dataClass);
        bundle.putString("parentId", parentId);
        bundle.putString("query", queryText);

        SelectionFragment dfrag = null;

        switch (dataClass){

            // Levels 3 and 4 use the site fragments; every other level uses the generic list.
            case 3:
                dfrag = new SiteSearchFragment();
                break;
            case 4:
                dfrag = new SiteSelectionFragment();
                break;
            default:
                dfrag = new ItemSelectionListFragment();
                break;
        }

        dfrag.setArguments(bundle);
        dfrag.listener = this;
        dfrag.dbProvider = this;

        FragmentTransaction ft = fragmentManager.beginTransaction();

        // The previous fragment is hidden, not removed, so it keeps its state when Back brings it
        // back.
        if (currentFragment != null){
            ft.hide(currentFragment);
        }
        // The tag equals the back-stack name, which onBackPressed uses to find the fragment again.
        ft.add(R.id.relativeLayout_item_selection_list, dfrag, String.valueOf(dataClass));
        ft.show(dfrag);
        ft.addToBackStack(String.valueOf(dataClass));

        ft.commit();

        currentFragment = dfrag;


        // Only level 3 wires the search field. This relies on the first menu item holding a
        // SearchView and on the fragment implementing the query listener. If the menu does not
        // exist yet, the exception is caught and search stays unwired.
        if (dataClass == 3) {
            try {
                SearchView searchView = (SearchView) optionsMenu.getItem(0).getActionView();
                searchView.setOnQueryTextListener((SearchView.OnQueryTextListener) dfrag);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both success callbacks are empty, so this fetch matters only when it fails, by raising the
     * error dialog. While that dialog is up, networkErrorShown makes further calls do nothing, so
     * dialogs do not stack.
     */
    private void loadSites(){
        if (!networkErrorShown) {

            RequestManager.getInstance(getApplicationContext()).fetchSites(1, null,   new RequestManager.ApiCallback(){
                @Override
                public void onSuccess(JSONObject data) {

                }

                @Override
                public void onArrayLoaded(JSONArray sites) {



                }

                @Override
                public void onError(String err) {
                    Activity compatActivity = activityRef.get();
                    if (compatActivity != null) {
                        showNetworkError(compatActivity, true);
                        networkErrorShown = true;
                    }
                }

                @Override
                public void onErrorWithParams(String error, Map<String, Object> params) {
                    Activity compatActivity = activityRef.get();
                    if (compatActivity != null) {
                        showNetworkError(compatActivity, true);

                        networkErrorShown = true;
                    }
                }

                @Override
                public void onAuthFailed() {

                }

                @Override
                public void onNetworkError(String err) {
                    Activity compatActivity = activityRef.get();
                    if (compatActivity != null) {
                        showNetworkError(compatActivity, true);

                        networkErrorShown = true;
                    }
                }
            });
        }
    }

    /**
     * Fetches sites only when the shared database is absent. On failure it falls back to
     * loadSites, which reports the error.
     */
    private void initData()
    {
        if (app.getDatabase()  == null) {
            RequestManager.getInstance(getApplicationContext()).fetchSites(1, null,   new RequestManager.ApiCallback(){
                @Override
                public void onSuccess(JSONObject data) {
                    //discarded, use onArrayLoaded
                }

                @Override
                public void onArrayLoaded(JSONArray sites) {
                    // getWritableDatabase opens and fills the database now, before the fragment
                    // reloads from it.
                    app.setDatabase(new SiteDatabase(getBaseContext(), null, sites));
                    app.getDatabase().getWritableDatabase();

                    if (currentFragment != null) {
                        currentFragment.reload();
                    }

                    // Distances need the database. They are recomputed here in case the location
                    // client connected before the sites arrived.
                    updateDistances();
                }

                @Override
                public void onError(String err) {
                    Activity compatActivity = activityRef.get();
                    if (compatActivity != null) {
                        loadSites();
                    }
                }

                @Override
                public void onErrorWithParams(String error, Map<String, Object> params) {
                    onError(error);
                }

                @Override
                public void onAuthFailed() {

                }

                @Override
                public void onNetworkError(String err) {
                    Activity compatActivity = activityRef.get();
                    if (compatActivity != null) {
                        loadSites();
                    }
                }
            });
        }
    }

    private void initApp()
    {
        app = (GlobalState)getApplication();
    }

    /**
     * Request code 2. After an earlier denial only a toast is shown and no new request is made.
     * getLastLocation then throws SecurityException and distances stay unset.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.ACCESS_FINE_LOCATION ) ) {
                Toast.makeText(this, R.string.LOCATION_PERMISSION_ERROR, Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 2 );
            }
        }
    }

    private void setupActionBar()
    {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.purple_soler));
            }
        }

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_white);
        upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        ActionBar ab = getSupportActionBar();

        assert ab != null;
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setCustomView(R.layout.action_bar_title);
        LinearLayout myActionBar =(LinearLayout) ab.getCustomView();

        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar));


        //get the TextViews
        titleView = (TextView) myActionBar.findViewById(R.id.myActionBar_title);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);


        titleTypeface  = Typeface.createFromAsset(getAssets(), "fonts/roboto/RobotoCondensed-Bold.ttf");
        titleTypefaceRegular  = Typeface.createFromAsset(getAssets(), "fonts/roboto/RobotoCondensed-Regular.ttf");
        titleView.setText(R.string.title_activity_item_selection_list);  //cambia el titulo
        titleView.setTypeface(titleTypeface);
    }

    public void openItemDetails(){
        Intent intent = new Intent(this, ItemSelectionDetails.class);
        intent.putExtra("activeItem", activeItem.toString());
        startActivity(intent);
    }

    /**
     * Writes the distance in metres from the last known location to every site, then reloads the
     * visible list. Does nothing without location permission, a location or the database.
     */
    private void updateDistances(){
        Location currentLocation = null;
        try {
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        } catch (SecurityException security){
            //not allowed
        }

        if ((app.getDatabase() != null) && (currentLocation != null))
        {
            app.getDatabase().getWritableDatabase();
            Cursor cursor = app.getDatabase().queryByText(null);
            while (cursor.moveToNext())
            {
                double latitude = cursor.getDouble(cursor.getColumnIndex("coordinate_lat"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("coordinate_long"));

                Location location = new Location("SiteX");
                location.setLatitude(latitude);
                location.setLongitude(longitude);

                float distance = currentLocation.distanceTo(location);
                app.getDatabase().updateDistance(cursor.getString(cursor.getColumnIndex("site_id")), distance);
            }
            cursor.close();

            if (currentFragment != null){
                currentFragment.reload();
            }

        }
    }

    @Override
    public void onSelected(int selectionInList){
        updateTitle();
    }

    /**
     * selectionInList is the level that was tapped. Levels 0 and 1 go one level deeper and
     * remember the id. Level 2 stores the id as activeItem.service.id and opens the details
     * screen. Level 3 jumps to level 1, and level 4 returns to level 0.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onItemSelected(int selectionInList, String selectedId){

        // Only picks at level 1 are recorded as recent sites.
        if (sdkVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && selectionInList == 1) {
            FilappDatabaseHelper.addRecentIssueSite(getBaseContext(), selectedId);
        }

        switch (selectionInList)
        {
            case 0:
                loadSites();
                showFragment(1, selectedId);
                this.selectedId = selectedId;
                break;
            case 1:
                loadSites();
                showFragment(2, selectedId);
                this.selectedId = selectedId;
                break;
            case 2:
                loadSites();
                JSONObject idDetail = new JSONObject();
                try {
                    idDetail.put("id", selectedId);
                    activeItem.put("service", idDetail);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                openItemDetails();
                break;
            case 3:
                loadSites();
                showFragment(1, selectedId);
                break;
            case 4:
                loadSites();
                showFragment(0, null);
                break;
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        int count = fragmentManager.getBackStackEntryCount();

        if (count == 0) {
            super.onBackPressed();
        } else {
            // The top entry's name is the dataClass used as the fragment tag in showFragment, so
            // the fragment is found again by that tag.
            currentFragment =(SelectionFragment) fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(count - 1).getName());

            updateTitle();

        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    void updateTitle(){
        // The title follows the visible fragment's data class. Level 0 and unknown classes keep
        // the provider title.
        if (currentFragment == null) {
            return;
        }
        int resId = R.string.title_activity_item_selection_list_provider;
        switch (currentFragment.getDataClass()){
            case 1:
                resId = R.string.title_activity_item_selection_list_site;
                break;
            case 2:
                resId = R.string.title_activity_item_selection_list_service;
                break;
            case 3:
                resId = R.string.site_search_hint;
                break;
            case 4:
                resId = R.string.SITE_SEARCH;
                break;
        }
        titleView.setText(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_selection_list);

        initApp();
        requestLocationPermission();
        buildGoogleApi();
        setupActionBar();

        Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.locationAlert),Toast.LENGTH_LONG).show();

        // fragmentManager must be set before onItemSelected, since showFragment uses it.
        fragmentManager = getSupportFragmentManager();
        // Opens level 1 under this fixed parent id. queryText is not restored yet at this point,
        // so this first fragment gets no query.
        onItemSelected(0, "ac291f21-9b71-4716-9f38-4b4c7b6e0097");
        searchActive = false;

        if (savedInstanceState != null){
            queryText = savedInstanceState.getString("previousQueryText");
        }
        if (queryText == null){
            queryText = "";
        }

        // Runs last, so the fragment it reloads after loading already exists.
        initData();

        // The search-bar tip shows once, until the help screen's tutorial restart clears the flag.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.getBoolean("did_show_tuto_searchbar", false)) {
            prefs.edit().putBoolean("did_show_tuto_searchbar", true).apply();
            startActivityForResult(new Intent(this, TutoSearchBar.class), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The tip's button opens the site search, as the search item does.
        if (requestCode == 1 && resultCode == RESULT_OK && data.getBooleanExtra("TUTO_ACTION_FIRED", false)) {
            optionsMenu.performIdentifierAction(R.id.action_search, 0);
        }
    }

    protected synchronized void buildGoogleApi() {
        GoogleApiCallbacks apiCallbacks = new GoogleApiCallbacks();
        googleApiClient = new GoogleApiClient.Builder(getBaseContext())
                .addConnectionCallbacks(apiCallbacks)
                .addOnConnectionFailedListener(apiCallbacks)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The SiteDatabase object stays in GlobalState after closing, so initData does not fetch
        // again while the process lives.
        if (app.getDatabase() != null){
            app.getDatabase().close();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Restored in onCreate.
        outState.putString("previousQueryText", queryText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The first item holds the SearchView that showFragment(3, ...) wires to the site search.
        getMenuInflater().inflate(R.menu.item_selection_list, menu);
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.action_search) {
            showFragment(3, null);
            return true;
        }
        if (id == R.id.action_sites) {
            showFragment(4, null);
            return true;
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume re-checks the network unless an error dialog is already showing.
        loadSites();
    }

    @Override
    public void onStart() {
        super.onStart();
        googleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (googleApiClient.isConnected()){
            googleApiClient.disconnect();
        }
    }


    @Override
    public SiteDatabase getDatabase() {
        return app.getDatabase();
    }


    /**
     * With showDialog, the dialog reopens itself on dismiss while networkErrorShown is true. Only
     * OK clears the flag and retries. Without it, an ANNOUNCE local notification is posted. Any
     * exception is logged, not thrown.
     */
    void showNetworkError(Activity fromActivity, boolean showDialog) {
        try {
            if (showDialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fromActivity);
                String errComponent = "";
                builder.setMessage(String.format("%s (%s)", fromActivity.getString(R.string.NETWORK_ERROR), errComponent))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                networkErrorShown = false;
                                dialog.dismiss();

                                loadSites();
                            }
                        });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        if (networkErrorShown){
                            showNetworkError(fromActivity, showDialog);
                        }
                    }
                });

                builder.create().show();
            } else {

                // Built in the ANNOUNCE shape showAlert reads: title and message as the first two
                // loc-args.
                String localNotiString = String.format("{\"loc-key\" : \"ANNOUNCE\", \"loc-args\" : [\"%s\",\"%s\"] }",
                        fromActivity.getString(R.string.LOCAL_NOTI_TITLE),
                        fromActivity.getString(R.string.NETWORK_ERROR));

                try {
                    JSONObject alertContent = new JSONObject(localNotiString);
                    NotificationHelper.showAnnouncementNotification(alertContent, fromActivity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            Log.i("Error", ex.toString());
        }
    }
}
