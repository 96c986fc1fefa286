/*
 * Fragment that lets the user pick a site from either the recent or the nearest sites, switched by
 * two radio buttons, or ask for the all-sites choice. onCreateView binds the views, checks the
 * near button and calls reload, which gets the SiteDatabase from dbProvider and refills siteList
 * through addSiteRecords for recent sites or addCursorRows for near ones. Both builders clear the
 * container and inflate one SiteSearchResultView per record, holding a column-to-string map and a
 * ResultClickHandler. They put a one-pixel gray divider between rows. Radio clicks show and reload
 * the list; the all-sites button reports selection 4 to the listener.
 */
package com.belrato.soler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SiteSelectionFragment extends SelectionFragment {
    Context context;
    private RadioGroup selectionGroup;
    private RadioButton recentButton;
    private RadioButton nearButton;
    private ListView allSitesList;
    private LinearLayout siteList;
    private Button allSitesButton;

    /**
     * Builds the nearest-sites rows: each cursor row becomes one view whose map holds every column
     * name with its string value. Reads forward from the cursor's current position.
     */
    private void addCursorRows(LinearLayout container, Cursor cur) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SiteSearchResultView view;

        // Clearing first makes a reload replace the earlier rows instead of appending to them.
        container.removeAllViews();

        // Get a space divider object
        LinearLayout.LayoutParams dlayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        // One params object, full width and 1 pixel high with 5 pixel side margins, is shared by
        // every divider.
        dlayout.setMargins(5, 0, 5, 0);

        // rr counts rows next to moveToNext so the divider test can compare it with getCount().
        for (int rr = 0; cur.moveToNext(); rr++) {
            assert inflater != null;

            // Add a site result view
            view = (SiteSearchResultView) inflater.inflate(R.layout.site_search_result, container,
                    false);

            // Set its model items
            android.support.v4.util.ArrayMap<String, String> items =
                    new android.support.v4.util.ArrayMap<String, String>(cur.getColumnCount());
            for (int ii = 0; ii < cur.getColumnCount(); ii++) {
                items.put(cur.getColumnName(ii), cur.getString(ii));
            }
            view.setSiteItem(items);

            // Set its click handler
            view.setOnClickListener(new ResultClickHandler());

            // Add it to the container
            container.addView(view);

            // Add a space divider, except for the last item in the cursor
            ImageView space = new ImageView(getActivity());
            space.setBackgroundColor(getResources().getColor(R.color.light_gray));
            space.setLayoutParams(dlayout);
            // With a 3-row cursor, dividers follow rows 0 and 1 only: row, divider, row, divider,
            // row.
            if (rr != cur.getCount() - 1) {
                container.addView(space);
            }
        }
    }

    /**
     * Builds the recent-sites rows: each Site goes through ContentValues and is copied into a
     * string map keyed by column name.
     */
    private void addSiteRecords(LinearLayout container, SiteDatabase.Site[] sites) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SiteSearchResultView view;

        container.removeAllViews();

        // Get a space divider object
        LinearLayout.LayoutParams dlayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        dlayout.setMargins(5, 0, 5, 0);

        for (int rr = 0; rr < sites.length; rr++) {
            assert inflater != null;

            // Add a site result view
            view = (SiteSearchResultView) inflater.inflate(R.layout.site_search_result, container,
                    false);

            // Set its model items
            ContentValues values = sites[rr].toContentValues();

            android.support.v4.util.ArrayMap<String, String> items =
                    new android.support.v4.util.ArrayMap<String, String>(values.size());
            for (String column : values.keySet()) {
                items.put(column, values.getAsString(column));
            }
            view.setSiteItem(items);

            // Set its click handler
            view.setOnClickListener(new ResultClickHandler());

            // Add it to the container
            container.addView(view);

            // Add a space divider, except for the last site
            ImageView space = new ImageView(getActivity());
            space.setBackgroundColor(getResources().getColor(R.color.light_gray));
            space.setLayoutParams(dlayout);
            // Same rule as the cursor version: 3 sites give dividers after indexes 0 and 1.
            if (rr != sites.length - 1) {
                container.addView(space);
            }
        }
    }

    /**
     * Runs on either radio click: shows the short list and the radio group, rebuilds the list for
     * the button now checked, and hides the full list.
     */
    private void showSiteList() {
        siteList.setVisibility(View.VISIBLE);
        selectionGroup.setVisibility(View.VISIBLE);
        reload();
        allSitesList.setVisibility(View.GONE);
    }

    private void bindViews(View view) {
        selectionGroup = (RadioGroup) view.findViewById(R.id.select);
        recentButton = (RadioButton) view.findViewById(R.id.rbRencent);
        nearButton = (RadioButton) view.findViewById(R.id.rbNear);
        siteList = (LinearLayout) view.findViewById(R.id.siteList);
        allSitesButton = (Button) view.findViewById(R.id.btnTodas);
        allSitesList = (ListView) view.findViewById(R.id.siteListAll);
        context = view.getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_site_selection, container, false);
        // The fields must be bound before anything below touches the buttons or calls reload.
        bindViews(view);

        // Hide the list by default
        nearButton.setChecked(true);
        // Near is checked before reload, so the first draw shows the nearest sites.
        allSitesList.setVisibility(View.GONE);
        // The checked list is drawn as the page opens.
        reload();

        recentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSiteList();
            }
        });

        nearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSiteList();
            }
        });

        allSitesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Reports selection 4 with no id, which takes the activity back to its first level.
                    // Nothing happens when no listener is set.
                    listener.onItemSelected(4, null);
                }
            }
        });

        // Tells the listener which data class this fragment shows, 4, once the view exists.
        if (listener != null) {
            listener.onSelected(getDataClass());
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getDataClass() {
        return 4;
    }

    @Override
    public void reload() {
        // With no provider or no database, siteList is left as it is.
        if (dbProvider != null) {
            SiteDatabase db = dbProvider.getDatabase();

            if (db != null) {
                // Show at most three recent sites
                String[] siteIds = FilappDatabaseHelper.getRecentIssueSites(getActivity());
                // Length is min(count, 3): 5 recent ids give 3 lookups and 2 ids give 2.
                SiteDatabase.Site[] sites = new SiteDatabase.Site[siteIds.length > 3 ? 3 : siteIds.length];

                for (int ii = 0; ii < sites.length; ii++) {
                    sites[ii] = db.findSite(siteIds[ii]);
                }

                // The list follows whichever button is checked; the near path queries the three
                // nearest sites afresh on each reload.
                if (recentButton.isChecked()) {
                    addSiteRecords(siteList, sites);
                }
                if (nearButton.isChecked()) {
                    addCursorRows(siteList, db.queryNearest(3));
                }
            }
        }
    }
}
