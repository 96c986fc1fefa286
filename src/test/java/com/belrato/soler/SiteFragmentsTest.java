/*
 * Drives ItemSelectionListActivity through its options menu into SiteSelectionFragment and
 * SiteSearchFragment, with sites from the server that TestSupport resets.
 * ItemSelectionListActivityTest.startWithDistances opens the activity with distances set. Each
 * path ends by tapping the registry site's row. That tap must put the site first among
 * FilappDatabaseHelper's recent sites and switch the current fragment to the site's services.
 * Fragment switches and search filtering finish on the main looper, so every check waits with
 * TestSupport.await.
 */
package com.belrato.soler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The site fragments, reached from the activity's options menu. */
@RunWith(RobolectricTestRunner.class)
public class SiteFragmentsTest {
    /**
     * Id of the registry site, the one site that every test here opens.
     */
    private static final String REGISTRY = "5e000000-0000-4000-8000-000000000003";

    @Before
    public void server() {
        TestSupport.freshServer();
    }

    /**
     * Rows in both the site list and the search results show the site name in
     * site_search_result_name.
     */
    private static String siteName(View row) {
        return ((TextView) row.findViewById(R.id.site_search_result_name)).getText().toString();
    }

    /** After a site row's tap: the site is recent and its services are listed. */
    private static void assertServicesOfRegistryShown(ItemSelectionListActivity activity) {
        // Waits until the current fragment reports data class 2 and the visible list holds one
        // entry, the registry's service.
        TestSupport.await(() -> activity.currentFragment.getDataClass() == 2
                && ItemSelectionListActivityTest.visibleList(activity).getAdapter().getCount() == 1);
        // The most recently tapped site sits at index 0 of the recent sites.
        assertEquals(REGISTRY, FilappDatabaseHelper.getRecentIssueSites(activity)[0]);
    }

    @Test
    public void nearestOrRecentSitesOpenTheirServices() {
        ItemSelectionListActivity activity = ItemSelectionListActivityTest.startWithDistances();
        // Marked recent before the fragment opens, so the Recent tab shows exactly this one row.
        FilappDatabaseHelper.addRecentIssueSite(activity, REGISTRY);
        activity.optionsMenu.performIdentifierAction(R.id.action_sites, 0);
        TestSupport.await(() -> activity.currentFragment instanceof SiteSelectionFragment
                && activity.currentFragment.getView() != null);
        assertEquals(activity.getString(R.string.SITE_SEARCH), ItemSelectionListActivityTest.title(activity));
        View page = activity.currentFragment.getView();
        LinearLayout rows = page.findViewById(R.id.siteList);

        // as it opens: the three nearest sites, nearest first, with a divider between rows
        assertEquals(5, rows.getChildCount());
        assertEquals("Central Clinic Downtown", siteName(rows.getChildAt(0)));
        assertEquals("City Registry Office", siteName(rows.getChildAt(4)));

        // The Recent tab replaces the rows with the single recent site, with no divider because
        // there is one row.
        page.findViewById(R.id.rbRencent).performClick();
        assertEquals(1, rows.getChildCount());
        assertEquals("City Registry Office", siteName(rows.getChildAt(0)));
        rows.getChildAt(0).performClick();
        assertServicesOfRegistryShown(activity);
    }

    @Test
    public void searchFiltersSitesAsTheQueryChanges() {
        ItemSelectionListActivity activity = ItemSelectionListActivityTest.startWithDistances();
        activity.optionsMenu.performIdentifierAction(R.id.action_search, 0);
        TestSupport.await(() -> activity.currentFragment instanceof SiteSearchFragment
                && activity.currentFragment.getView() != null);
        assertEquals(activity.getString(R.string.site_search_hint), ItemSelectionListActivityTest.title(activity));
        // The query is typed into the menu item's SearchView, not into a view in the fragment's
        // layout.
        SearchView search = (SearchView) activity.optionsMenu.findItem(R.id.action_search).getActionView();
        ListView results = activity.currentFragment.getView().findViewById(R.id.list_view_site_search_results);

        // every site as it opens, and again once the query is cleared
        assertEquals(3, results.getAdapter().getCount());
        search.setQuery("clinic", false);
        // Filtering finishes on the looper after setQuery, so the test waits on the visible rows
        // rather than asserting at once.
        TestSupport.await(() -> results.getChildCount() == 2);
        // Clearing the query must bring back the full list instead of keeping the last filter.
        search.setQuery("", false);
        TestSupport.await(() -> results.getAdapter().getCount() == 3);
        // "Chía" is not part of the name "City Registry Office", yet the query finds it, so the
        // search also matches fields other than the name.
        search.setQuery("Chía", false);
        TestSupport.await(() -> results.getChildCount() == 1);
        assertEquals("City Registry Office", siteName(results.getChildAt(0)));
        // performItemClick goes through the list's item click listener, as a tap would.
        results.performItemClick(results.getChildAt(0), 0, 0);
        assertServicesOfRegistryShown(activity);
    }

    @Test
    public void aSecondVisitWithNoLocationSearchesTheKeptDatabase() {
        // The first visit waits until its database exists and is then destroyed. The second
        // activity is built the same way, with no distances set.
        ActivityController<ItemSelectionListActivity> first = Robolectric.buildActivity(ItemSelectionListActivity.class).setup();
        TestSupport.await(() -> first.get().getDatabase() != null);
        first.pause().stop().destroy();

        ItemSelectionListActivity second = Robolectric.buildActivity(ItemSelectionListActivity.class).setup().get();
        second.optionsMenu.performIdentifierAction(R.id.action_search, 0);
        TestSupport.await(() -> second.currentFragment instanceof SiteSearchFragment && second.currentFragment.getView() != null);
        ((SearchView) second.optionsMenu.findItem(R.id.action_search).getActionView()).setQuery("bogota", false);
        ListView results = second.currentFragment.getView().findViewById(R.id.list_view_site_search_results);
        // Two matches for "bogota" show the second visit searched a database already filled by the
        // first.
        TestSupport.await(() -> results.getChildCount() == 2);
    }
}
