/*
 * Inserts a ticket through FilappDatabaseHelper, opens TicketDetailActivity on its tuid and reads
 * the detail list's sections through its adapter. A waiting ticket shows four sections and a
 * serving one three. The status row is coloured by status, and the date and wait texts are
 * compared with the output of DateUtils and DurationFormatter for the same values. Five taps on
 * the first section, spaced as the activity requires, show the tuid in a toast. A tuid with
 * nothing stored makes the activity finish as it starts.
 */
package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A stored ticket's sections by status, the status colours and the hidden TUID. */
@RunWith(RobolectricTestRunner.class)
public class TicketDetailActivityTest {
    /**
     * The issue date in its stored form, with a numeric zone offset, parsed back with a matching
     * pattern.
     */
    private static final String ISSUED = "2024-03-05 09:15:00+0000";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each ticket opened this way has the same printable, issue date and time_remaining of 600
     * under metrics; only tuid and status vary.
     */
    private TicketDetailActivity open(String tuid, String status) throws Exception {
        new FilappDatabaseHelper(context).insertTicket(new JSONObject().put("tuid", tuid).put("status", status)
                .put("printable", "A005").put("issue_date", ISSUED).put("metrics", new JSONObject().put("time_remaining", 600)));
        return Robolectric.buildActivity(TicketDetailActivity.class,
                new Intent(context, TicketDetailActivity.class).putExtra("tuid", tuid)).setup().get();
    }

    /** Row of a section: its label and value views. */
    private static ViewGroup row(ListView list, int section, int row) {
        // Builds the section's view fresh, with no view to reuse, and finds the row by its tag,
        // the row number within that section.
        View view = list.getAdapter().getView(section, null, list);
        return (ViewGroup) view.findViewWithTag(row);
    }

    private static String value(ViewGroup row) {
        // Child 0 of a row is the label and child 1 is the value.
        return ((TextView) row.getChildAt(1)).getText().toString();
    }

    @Test
    public void aWaitingTicketShowsItsSectionsAndTheFifthTapShowsItsTuid() throws Exception {
        TicketDetailActivity activity = open(TicketListActivityTest.A005, "WAIT");
        ListView list = activity.findViewById(R.id.listView_ticket_detail);
        assertEquals(4, list.getAdapter().getCount());

        ViewGroup status = row(list, 0, 1);
        assertEquals(context.getString(R.string.WAIT), value(status));
        // WAIT colours the status row dyd_orange. SERVING gets dyd_yellow.
        assertEquals(context.getColor(R.color.dyd_orange), ((ColorDrawable) status.getBackground()).getColor());
        // The expected text is built from the same instant with DateUtils, so the check holds in
        // whatever locale and zone the test runs.
        long issued = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).parse(ISSUED).getTime();
        assertEquals(DateUtils.formatDateTime(context, issued, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE), value(row(list, 0, 2)));
        // Section 1, row 1 shows time_remaining as DurationFormatter renders it.
        assertEquals(new DurationFormatter(600).format(context), value(row(list, 1, 1)));

        View first = list.getAdapter().getView(0, null, list);
        for (int tap = 1; tap <= 5; tap++) {
            // No toast may appear before the fifth tap, and this check runs before each of the
            // five.
            assertNull(ShadowToast.getTextOfLatestToast());
            Thread.sleep(210); // taps count only 200 ms apart
            list.performItemClick(first, 0, 0);
        }
        assertEquals("TUID: " + TicketListActivityTest.A005, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aServedTicketShowsThreeSectionsAndAnUnknownOneCloses() throws Exception {
        // A001 is stored with status SERVING, which drops one section.
        TicketDetailActivity served = open(TicketListActivityTest.A001, "SERVING");
        ListView list = served.findViewById(R.id.listView_ticket_detail);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(context.getColor(R.color.dyd_yellow), ((ColorDrawable) row(list, 0, 1).getBackground()).getColor());

        // A004 is not inserted here, and opening it finishes the activity at once.
        TicketDetailActivity unknown = Robolectric.buildActivity(TicketDetailActivity.class,
                new Intent(context, TicketDetailActivity.class).putExtra("tuid", TicketListActivityTest.A004)).setup().get();
        assertTrue(unknown.isFinishing());
    }
}
