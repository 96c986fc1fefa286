package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoHelpActivityTest {
    @Test
    public void linksTutorialRestartAndHiddenDetails() {
        InfoHelpActivity a = Robolectric.buildActivity(InfoHelpActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        // Seeds the opposite of the values the tutorial link should write, plus the api_udid that
        // the hidden details later show.
        prefs.edit().putBoolean("is_first_job_ever", false).putBoolean("did_show_tuto_searchbar", true)
                .putString("api_udid", "dev-16").apply();

        a.findViewById(R.id.tv_rate_us).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(a.getString(R.string.URL_PLAY_STORE), store.getDataString());
        a.findViewById(R.id.tv_twitter).performClick();
        assertEquals(a.getString(R.string.URL_TWITTER), shadowOf(a).getNextStartedActivity().getDataString());

        a.findViewById(R.id.tv_show_tutorial).performClick();
        assertEquals(Tutorial_Swipe_FragmentActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Restarting the tutorial puts is_first_job_ever back to true and did_show_tuto_searchbar
        // back to false.
        assertTrue(prefs.getBoolean("is_first_job_ever", false));
        assertFalse(prefs.getBoolean("did_show_tuto_searchbar", true));

        TextView copyright = a.findViewById(R.id.tv_copyright);
        for (int tap = 1; tap <= 3; tap++) {
            copyright.performClick();
            assertEquals(a.getString(R.string.copyright), copyright.getText().toString());
        }
        copyright.performClick();
        assertEquals("SolerApp : 1.0 build: 1\n API ID: dev-16", copyright.getText().toString());
    }
}
