/*
 * Robolectric tests for the tutorial pager and its terms dialog, the terms screen, and the
 * search-bar tip that ItemSelectionListActivity starts. The tip is shown once, and
 * InfoHelpActivity's show-tutorial control brings it back. tipOf drains the list activity's
 * started-for-result intents to find the tip, and a tip's result is passed back by hand with
 * receiveResult. Preferences written by one activity decide what the next one built in the same
 * test shows.
 */
package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    @Test
    public void sevenPagesWithDotsAndDoneShowsTheTerms() {
        Tutorial_Swipe_FragmentActivity a = Robolectric.buildActivity(Tutorial_Swipe_FragmentActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        // The tutorial flag is set after the activity is built, so the check after tutoDone shows
        // that tutoDone clears it.
        prefs.edit().putBoolean("is_tutorial_time", true).apply();
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals(7, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout dots = a.findViewById(R.id.page_dot_indicator);
        // The indicator holds six children for the seven pages.
        assertEquals(6, dots.getChildCount());
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
        // finds page 3's fragment.
        TextView title = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3")
                .getView().findViewById(R.id.title);
        assertEquals(a.getString(R.string.qr_soler_title), title.getText().toString());

        // tutoDone shows the terms dialog, and the activity finishes only once its positive button
        // is pressed and the looper has been idled.
        a.tutoDone(null);
        assertFalse(prefs.getBoolean("is_tutorial_time", true));
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());
        assertFalse(a.isFinishing());
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void termsScreenShows() {
        TermsCondActivity a = Robolectric.buildActivity(TermsCondActivity.class).setup().get();
        assertEquals(a.getString(R.string.TERMS_COND_FULL),
                ((TextView) a.findViewById(R.id.tv_termsCond_full)).getText().toString());
    }

    /** The search-bar tip that choosing a site starts for a result (beside the location permission's request), or null. */
    private static ShadowActivity.IntentForResult tipOf(ItemSelectionListActivity list) {
        // Started intents are drained in order. Any without a component, such as the location
        // permission's request, is skipped until one targets TutoSearchBar.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(list).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(TutoSearchBar.class.getName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void searchBarTipShowsOnceOpensTheSearchAndShowsAgainAfterATutorialRestart() {
        // A new server lets the site list load.
        TestSupport.freshServer();
        ItemSelectionListActivity list = Robolectric.buildActivity(ItemSelectionListActivity.class).setup().get();
        ShadowActivity.IntentForResult tip = tipOf(list);
        TutoSearchBar a = Robolectric.buildActivity(TutoSearchBar.class, tip.intent).setup().get();
        // Tapping the tip's main text finishes it. Its result code and intent are handed back to
        // the list, which must then switch to SiteSearchFragment.
        a.findViewById(R.id.tuto_search_bar_main_text).performClick();
        assertTrue(a.isFinishing());
        shadowOf(list).receiveResult(tip.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        TestSupport.await(() -> list.currentFragment instanceof SiteSearchFragment);

        // A second list start starts no tip, and after the show-tutorial tap a third start starts
        // one again.
        assertNull(tipOf(Robolectric.buildActivity(ItemSelectionListActivity.class).setup().get()));
        Robolectric.buildActivity(InfoHelpActivity.class).setup().get().findViewById(R.id.tv_show_tutorial).performClick();
        assertNotNull(tipOf(Robolectric.buildActivity(ItemSelectionListActivity.class).setup().get()));
    }
}
