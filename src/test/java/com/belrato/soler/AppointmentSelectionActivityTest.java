/*
 * Drives AppointmentSelectionActivity under Robolectric against a server reset before each test,
 * launching it with a service id extra and waiting until its progress indicator is GONE before
 * reading the list. Helpers select a tab and read the adapter's JSONObject rows, either as day
 * strings or by slice id. The tests use them to check what each tab lists, what tapping an
 * exhausted or a free slice does, and the result code after confirming or cancelling.
 */
package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Choosing an appointment slice of the stand-in's "Specialists" service. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentSelectionActivityTest {
    /**
     * Slice ids looked up through each row's "id" field: the first is expected to open the
     * confirmation, the second to be refused with the depleted toast.
     */
    private static final String FREE = "a1000000-0000-4000-8000-000000000001";
    private static final String EXHAUSTED = "a1000000-0000-4000-8000-000000000002";

    @Before
    public void server() {
        TestSupport.freshServer();
        // DateUtils.isToday reads Robolectric's clock; set it to the real time the slices were made from
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /**
     * The setup() call runs the activity through create, start and resume. The await then blocks
     * until the progress indicator is GONE, which the tests take as the slices having loaded, so
     * callers can read listView straight away.
     */
    private static AppointmentSelectionActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppointmentSelectionActivity.class)
                .putExtra("com.belrato.soler.service_id", "5c000000-0000-4000-8000-000000000002");
        AppointmentSelectionActivity activity = Robolectric.buildActivity(AppointmentSelectionActivity.class, intent)
                .setup().get();
        TestSupport.await(() -> activity.findViewById(R.id.progressIndicator).getVisibility() == View.GONE);
        return activity;
    }

    /** The rows of a tab: each slice's day as yyyy-MM-dd, or "header". */
    private static List<String> rowsOfTab(AppointmentSelectionActivity activity, int tab) throws Exception {
        // The tab is selected first because the adapter's rows depend on the selected tab. A
        // start_time such as yyyy-MM-ddTHH:mm... is cut to its first ten characters, which is just
        // the day.
        activity.tabLayout.getTabAt(tab).select();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.listView.getAdapter().getCount(); i++) {
            JSONObject row = (JSONObject) activity.listView.getAdapter().getItem(i);
            rows.add(row.getBoolean("isHeader") ? "header" : row.getString("start_time").substring(0, 10));
        }
        return rows;
    }

    /**
     * A linear scan comparing optString("id"), which yields "" for a row without an id, so header
     * rows never match. The AssertionError names the missing slice.
     */
    private static int positionOf(AppointmentSelectionActivity activity, String sliceId) {
        ListView list = activity.listView;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (sliceId.equals(((JSONObject) list.getAdapter().getItem(i)).optString("id"))) return i;
        throw new AssertionError(sliceId + " not listed");
    }

    @Test
    public void anExhaustedSliceToastsAndConfirmingAFreeOneReturnsIt() throws Exception {
        AppointmentSelectionActivity activity = start();
        // Tab 2 is the one the split test expects to hold every day's slices, so both slice ids
        // can be found there.
        activity.tabLayout.getTabAt(2).select();
        ListView list = activity.listView;
        // The click goes to the list's item click listener with a null view. Only the position is
        // used to reach the row.
        list.performItemClick(null, positionOf(activity, EXHAUSTED), 0);
        assertEquals(activity.getString(R.string.ISSUE_APPOINTMENT_SLICE_DEPLETED), ShadowToast.getTextOfLatestToast());

        list.performItemClick(null, positionOf(activity, FREE), 0);
        // The newest dialog is taken to be the confirmation. Its positive button should finish the
        // activity with RESULT_OK and the chosen slice serialised as JSON under
        // "appointment_slice".
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(FREE, new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("appointment_slice"))
                .getString("id"));

        // A second instance checks cancelling: the last child of the content root's first child is
        // clicked. It must finish at once with RESULT_CANCELED.
        AppointmentSelectionActivity cancelled = start();
        ViewGroup page = (ViewGroup) ((ViewGroup) cancelled.findViewById(android.R.id.content)).getChildAt(0);
        page.getChildAt(page.getChildCount() - 1).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    /** Today and tomorrow start with their header and hold that day's slices; all has a header per day; past slices are dropped. */
    @Test
    public void slicesSplitIntoTodayTomorrowAndAllDays() throws Exception {
        AppointmentSelectionActivity activity = start();
        // the stand-in's slices start 2, 3 and 26 hours after the current hour began, and one hour before it
        Calendar hour = Calendar.getInstance();
        // The expected days are computed from the start of the current hour with the same
        // formatter. Near midnight this moves slices: at 23:30 the hour is 23:00, and +2 gives
        // 01:00 the next day, so expectedToday holds only its header.
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String today = day.format(Calendar.getInstance().getTime());
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);
        String tomorrow = day.format(next.getTime());
        List<String> expectedToday = new ArrayList<>(), expectedTomorrow = new ArrayList<>(), expectedAll = new ArrayList<>();
        expectedToday.add("header");
        expectedTomorrow.add("header");
        // The slice one hour in the past is left out of every list, because past slices are
        // expected to be dropped.
        for (int inHours : new int[]{2, 3, 26}) {
            Calendar start = (Calendar) hour.clone();
            start.add(Calendar.HOUR_OF_DAY, inHours);
            String slice = day.format(start.getTime());
            if (slice.equals(today)) expectedToday.add(slice);
            if (slice.equals(tomorrow)) expectedTomorrow.add(slice);
            // A header goes before the first slice of each new day. For example, 2 and 3 hours
            // landing today and 26 tomorrow give header, today, today, header, tomorrow.
            if (!expectedAll.contains(slice)) expectedAll.add("header");
            expectedAll.add(slice);
        }
        assertEquals(expectedToday, rowsOfTab(activity, 0));
        assertEquals(expectedTomorrow, rowsOfTab(activity, 1));
        assertEquals(expectedAll, rowsOfTab(activity, 2));
    }

    @Test
    public void aTabTappedBeforeAnySliceLoadedShowsAnEmptyList() {
        // with no service id nothing is fetched, so the slices never load
        AppointmentSelectionActivity activity = Robolectric.buildActivity(AppointmentSelectionActivity.class).setup().get();
        // Both tabs are selected while nothing has loaded, and each must show an adapter count of
        // zero.
        activity.tabLayout.getTabAt(1).select();
        assertEquals(0, activity.listView.getAdapter().getCount());
        activity.tabLayout.getTabAt(2).select();
        assertEquals(0, activity.listView.getAdapter().getCount());
    }
}
