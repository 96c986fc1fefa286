/*
 * Checks SiteDatabase's text search, nearest-site query and lookup on four sites built in memory,
 * and the day-range text of NotificationHelper.ScheduleFormatter. The site database is seeded from
 * a JSON array in which each site carries a name, a city under area.name and a provider under
 * provider.name. Distances set through updateDistance decide which sites queryNearest returns and
 * in what order.
 */
package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the selection jobs rest on: the site database's queries and the availability text's day ranges. */
@RunWith(RobolectricTestRunner.class)
public class SelectionRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds one site in the shape SiteDatabase reads. Every site gets the same provider, so a
     * provider search matches all of them.
     */
    private static JSONObject site(String id, String name, String city) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("area", new JSONObject().put("name", city))
                .put("provider", new JSONObject().put("name", "Salud Total"));
    }

    /**
     * Reads site_id row by row in cursor order, so the assertions check order as well as
     * membership.
     */
    private static List<String> ids(Cursor cursor) {
        List<String> ids = new ArrayList<>();
        while (cursor.moveToNext()) ids.add(cursor.getString(cursor.getColumnIndex("site_id")));
        return ids;
    }

    @Test
    public void siteDatabaseMatchesTextWithoutAccentsAndListsOnlyLocatedSitesNearestFirst() throws Exception {
        SiteDatabase db = new SiteDatabase(context, null, new JSONArray()
                .put(site("s1", "Peñalolén", "Bogotá")).put(site("s2", "Plaza", "Chía"))
                .put(site("s3", "Norte", "Bogotá")).put(site("s4", "Centro", "Cali")));
        db.getWritableDatabase();
        // "bogota" finds both Bogotá sites even though the stored city has an accent. The order,
        // s3 then s1, follows their names: Norte before Peñalolén.
        assertEquals(Arrays.asList("s3", "s1"), ids(db.queryByText("bogota")));
        assertEquals(Arrays.asList("s1"), ids(db.queryByText("PENALOLEN")));
        // The match here comes only from the shared provider name, so all four sites count.
        assertEquals(4, ids(db.queryByText("salud")).size());

        // only sites with a distance, nearest first, ties by name, at most the count asked
        db.updateDistance("s1", 500);
        db.updateDistance("s2", 100);
        db.updateDistance("s3", 500);
        // s2 at 100 comes first. s1 and s3 tie at 500 and are ordered by name, Norte (s3) before
        // Peñalolén (s1). s4 never got a distance and is never returned.
        assertEquals(Arrays.asList("s2", "s3", "s1"), ids(db.queryNearest(3)));
        // With a limit of 2 the cut falls after the tie-break, so s3 stays and s1 is dropped.
        assertEquals(Arrays.asList("s2", "s3"), ids(db.queryNearest(2)));

        assertEquals("Chía", db.findSite("s2").city);
        // An unknown id still returns a site object, whose siteId is null; the object itself is
        // not null.
        assertNull(db.findSite("unknown").siteId);
    }

    /** A range running to the last day closes there (a gap closing one, and the joining of slots, are in NotificationHelperTest). */
    @Test
    public void scheduleFormatterClosesARangeAtTheLastDay() throws Exception {
        // Days 1, 3, 4 and 5 render as "Mo,We-Fr". Day 1 stands alone, and 3 to 5 form a run that
        // reaches the last listed day, so the range has to be closed after the loop ends. The time
        // part follows the first space and is cut off.
        JSONObject slot = new JSONObject().put("days", new JSONArray(new int[]{1, 3, 4, 5})).put("start", 0).put("duration", 60);
        String text = new NotificationHelper.ScheduleFormatter(context, new JSONArray().put(slot)).toString();
        assertEquals("Mo,We-Fr", text.substring(0, text.indexOf(' ')));
        // A null slot array gives empty text.
        assertEquals("", new NotificationHelper.ScheduleFormatter(context, null).toString());
    }
}
