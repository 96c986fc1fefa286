package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    @Test
    public void sevenPagesWithDotsAndDoneShowsTheTerms() {
        Tutorial_Swipe_FragmentActivity a = Robolectric.buildActivity(Tutorial_Swipe_FragmentActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        prefs.edit().putBoolean("is_tutorial_time", true).apply();
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals(7, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout dots = a.findViewById(R.id.page_dot_indicator);
        assertEquals(6, dots.getChildCount());
        TextView title = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3")
                .getView().findViewById(R.id.title);
        assertEquals(a.getString(R.string.qr_soler_title), title.getText().toString());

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

    @Test
    public void searchBarTipReturnsActionFired() {
        TutoSearchBar a = Robolectric.buildActivity(TutoSearchBar.class).setup().get();
        a.findViewById(R.id.tuto_search_bar_main_text).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("TUTO_ACTION_FIRED", false));
    }
}
