/*
 * Robolectric unit checks for ResourcePath, DurationFormatter, TimeRangeFormatter and
 * NotificationHelper.isValidPhoneNumber. They pin down the parsing, time wording and phone rules
 * that the ticket list tests rely on. s reads strings from the application's resources.
 */
package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ResourcePath, the duration and range texts and the phone check that the ticket list rests on. */
@RunWith(RobolectricTestRunner.class)
public class TicketRulesTest {
    private static final String ID = "9e000000-0000-4000-8000-000000000004";
    private final Context context = RuntimeEnvironment.getApplication();

    private String s(int id) {
        return context.getString(id);
    }

    @Test
    public void resourcePathKeepsSegmentsThreeAndFour() {
        // Split on '/', this URL gives "https:", "", the host, "S1" and ID, so index three becomes
        // the type and index four the id.
        ResourcePath full = new ResourcePath("https://q.example/S1/" + ID);
        assertEquals("S1", full.resourceType);
        assertEquals(ID, full.resourceId);

        // With only four segments, the fourth becomes the id and the type stays null.
        ResourcePath bare = new ResourcePath("a/b/c/" + ID);
        assertNull(bare.resourceType);
        assertEquals(ID, bare.resourceId);

        // A short fourth segment, a lone id and a null input all give no id.
        assertNull(new ResourcePath("a/b/c/short").resourceId);
        assertNull(new ResourcePath(ID).resourceId);
        assertNull(new ResourcePath(null).resourceId);
    }

    @Test
    public void durationsFallIntoSecondMinuteAndHourBuckets() {
        // Zero seconds gives a leading space before NOT_AVAILABLE.
        assertEquals(" " + s(R.string.NOT_AVAILABLE), new DurationFormatter(0).format(context));
        assertEquals("1 " + s(R.string.SECOND), new DurationFormatter(1).format(context));
        assertEquals("59 " + s(R.string.SECONDS), new DurationFormatter(59).format(context));
        // Minutes are whole numbers rounded down: 119 s is 119 / 60 = 1 minute. Up to 7199 s the
        // unit stays minutes (119 of them), and 7200 s turns into hours.
        assertEquals("1 " + s(R.string.MINUTE), new DurationFormatter(119).format(context));
        assertEquals("119 " + s(R.string.MINUTES), new DurationFormatter(7199).format(context));
        assertEquals("2 " + s(R.string.HOURS), new DurationFormatter(7200).format(context));
    }

    @Test
    public void rangesJoinOrCollapseByBucket() {
        String fiveMinutes = new DurationFormatter(300).format(context);
        // A worst case of 0 makes the range unavailable, whatever the best case is.
        assertEquals(s(R.string.NOT_AVAILABLE), new TimeRangeFormatter(60, 0).formatRange(context));
        // A best case of 0 gives "less than" the worst case.
        assertEquals(String.format(s(R.string.LESS_THAN), fiveMinutes), new TimeRangeFormatter(0, 300).formatRange(context));
        assertEquals(String.format(s(R.string.BETWEEN_X_Y), new DurationFormatter(30).format(context), fiveMinutes),
                new TimeRangeFormatter(30, 300).formatRange(context));
        // 310 s and 300 s both format as "5 minutes", so the range collapses to one text.
        assertEquals(fiveMinutes, new TimeRangeFormatter(310, 300).formatRange(context));
        // 120 s and 300 s share the minute unit, so the lower end is the bare number "2".
        assertEquals(String.format(s(R.string.BETWEEN_X_Y), "2", fiveMinutes), new TimeRangeFormatter(120, 300).formatRange(context));
    }

    @Test
    public void phoneNumbersNeedTenDigits() {
        // Ten digits are required. Spaces and a dash are allowed, while twelve digits with a plus
        // sign, nine digits, or a letter are all refused.
        assertTrue(NotificationHelper.isValidPhoneNumber("300 123-4567"));
        assertFalse(NotificationHelper.isValidPhoneNumber("+573001234567"));
        assertFalse(NotificationHelper.isValidPhoneNumber("300123456"));
        assertFalse(NotificationHelper.isValidPhoneNumber("300123456a"));
    }
}
