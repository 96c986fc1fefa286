/*
 * Robolectric test of ItemSelectionListActivity's drill-down from sites to services and back.
 * Helpers shared with other tests grant location at a fixed point near downtown, start the
 * activity once its site database holds computed distances, and read the visible fragment's list
 * and the custom action-bar title. The test checks four things: the nearest-site order, the
 * recent-issue record left by choosing a site, the details intent for a chosen service, and that
 * back returns to the site level.
 */
package com.belrato.soler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Choosing provider, site and service in ItemSelectionListActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ItemSelectionListActivityTest {
    /**
     * Site id expected first in the nearest query and recorded as a recent issue site once chosen.
     */
    static final String DOWNTOWN = "5e000000-0000-4000-8000-000000000001";

    @Before
    public void server() {
        TestSupport.freshServer();
    }

    /** Grants location and puts the device next to the downtown site. */
    static void locateNearDowntown() {
        GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
        // Location permission is granted so the app can read the GPS last known location set
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(4.6100);
        here.setLongitude(-74.0820);
        // Stamped with the current time, so the location is recent.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** The activity once its site database holds the distances from the location. */
    static ItemSelectionListActivity startWithDistances() {
        locateNearDowntown();
        ActivityController<ItemSelectionListActivity> controller =
                Robolectric.buildActivity(ItemSelectionListActivity.class).setup();
        ItemSelectionListActivity activity = controller.get();
        // Three rows from the nearest query mean the distances from the location have been written
        // into the database.
        TestSupport.await(() -> activity.getDatabase() != null && activity.getDatabase().queryNearest(3).getCount() == 3);
        return activity;
    }

    static ListView visibleList(ItemSelectionListActivity activity) {
        // The current fragment is cast to ItemSelectionListFragment to reach its listView.
        return ((ItemSelectionListFragment) activity.currentFragment).listView;
    }

    static String title(ItemSelectionListActivity activity) {
        // The title lives in the action bar's custom view, not in the standard title.
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.myActionBar_title))
                .getText().toString();
    }

    @Test
    public void drillsDownFromSitesToServicesAndBack() throws Exception {
        ItemSelectionListActivity activity = startWithDistances();
        // level 1 under the fixed provider: its two sites, and distances from the location
        TestSupport.await(() -> visibleList(activity).getAdapter().getCount() == 2);
        assertEquals(activity.getString(R.string.title_activity_item_selection_list_site), title(activity));
        Cursor nearest = activity.getDatabase().queryNearest(3);
        nearest.moveToFirst();
        assertEquals(DOWNTOWN, nearest.getString(nearest.getColumnIndex("site_id")));

        ListView sites = visibleList(activity);
        // Rows must be laid out before performItemClick can be given a child view.
        TestSupport.await(() -> sites.getChildCount() == 2);
        sites.performItemClick(sites.getChildAt(0), 0, 0);
        // getDataClass 2 is the service level here; 1, checked after back, is the site level.
        TestSupport.await(() -> activity.currentFragment.getDataClass() == 2
                && visibleList(activity).getAdapter().getCount() == 2);
        assertEquals(activity.getString(R.string.title_activity_item_selection_list_service), title(activity));
        // Choosing a site records it as a recent issue site.
        assertArrayEquals(new String[]{DOWNTOWN}, FilappDatabaseHelper.getRecentIssueSites(activity));

        ListView services = visibleList(activity);
        TestSupport.await(() -> services.getChildCount() == 2);
        // The second service row starts ItemSelectionDetails with an activeItem JSON carrying that
        // service's id.
        services.performItemClick(services.getChildAt(1), 1, 1);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemSelectionDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("5c000000-0000-4000-8000-000000000002",
                new JSONObject(details.getStringExtra("activeItem")).getJSONObject("service").getString("id"));

        // Back returns to the site level, restoring its title and showing its list again.
        activity.onBackPressed();
        assertEquals(1, activity.currentFragment.getDataClass());
        assertEquals(activity.getString(R.string.title_activity_item_selection_list_site), title(activity));
        assertTrue(visibleList(activity).isShown());
    }
}
