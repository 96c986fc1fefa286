/*
 * Lets the user pick an appointment slice for the service id passed in the launching intent, and
 * hands the chosen slice back as the activity result. RequestManager fetches the slices. The
 * callback drops slices whose start has passed and sorts the rest into three lists that mix header
 * rows with slice rows: today, tomorrow and all. The selected tab decides which list a fresh
 * AppointmentAdapter shows. Tapping a row goes through SliceClickListener, which ignores headers,
 * shows a toast for exhausted slices and otherwise opens a confirmation dialog whose positive
 * button finishes with RESULT_OK.
 */
package com.belrato.soler;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentSelectionActivity extends Activity {
    ArrayAdapter adapter;
    ListView listView;
    TabLayout tabLayout;
    /**
     * Every list holds JSONObjects with an isHeader flag. Header rows carry header_value, and
     * slice rows carry the server fields plus start_time_string. allSlices gets one header before
     * the first slice of each distinct day value.
     */
    ArrayList<JSONObject> allSlices = new ArrayList<>();
    /**
     * The today and tomorrow lists are replaced, not cleared, on each load. Each always begins
     * with its own date header, even when no slice falls on that day.
     */
    ArrayList<JSONObject> todaySlices = new ArrayList<>();
    ArrayList<JSONObject> tomorrowSlices = new ArrayList<>();
    /**
     * Parses start_time as a local date and time, a literal T, then a numeric zone offset such as
     * +0200. Locale.US keeps parsing independent of the device language.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.US);

    /**
     * Position 0 shows today, 1 shows tomorrow, and 2 or any other value shows all slices. A new
     * adapter wraps whatever list the field holds at call time, so this must run again after the
     * callback swaps in new lists.
     */
    private void refreshListForTab() {
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                listView.setAdapter(new AppointmentAdapter(todaySlices));
                break;
            case 1:
                listView.setAdapter(new AppointmentAdapter(tomorrowSlices));
                break;
            case 2:
                listView.setAdapter(new AppointmentAdapter(allSlices));
                break;
            default:
                listView.setAdapter(new AppointmentAdapter(allSlices));
                break;
        }
    }
    /**
     * Formats start_time with weekday, date and time and inserts it into the confirmation string.
     * The positive button returns the slice as its JSON text under appointment_slice with
     * RESULT_OK, and the negative button only dismisses. If start_time is missing or fails to
     * parse, the exception is printed and the builder is shown with no message or buttons set.
     */
    public void showConfirmationDialog(JSONObject slice){
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
        try {
            Date date = dateFormat.parse(slice.getString("start_time"));
            String formattedDate = DateUtils.formatDateTime(getApplicationContext(), date.getTime(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
            alertDialog.setMessage(String.format(getString(R.string.ISSUE_APPOINTMENT_CONFIRMATION),
                    formattedDate))
            .setPositiveButton(R.string.REQUEST_TICKET, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.putExtra("appointment_slice", slice.toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            })
            .setNegativeButton(R.string.CANCEL, null);
        } catch (JSONException e){
            e.printStackTrace();
        } catch (ParseException e){
            e.printStackTrace();
        }
        alertDialog.create().show();
    }
    /**
     * Leaves with RESULT_CANCELED and no data intent.
     */
    public void onClick_Cancel(View view){
        setResult(RESULT_CANCELED);
        finish();
    }
    /**
     * Wires the list click handler and the tab listener, then starts the fetch. Only a change of
     * tab triggers a refresh; reselecting the current tab does nothing. Before the callback runs,
     * all three lists are empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_selection);
        adapter = new ArrayAdapter(getBaseContext(),0);
        listView = (ListView) findViewById(R.id.appointment_selection_listView);
        listView.setOnItemClickListener(new SliceClickListener());

        tabLayout = (TabLayout) findViewById(R.id.appointment_selection_tab_layout);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                refreshListForTab();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Without a service id the fetch is skipped, the lists stay empty and the progress
        // indicator is not hidden here.
        String serviceId = getIntent().getStringExtra("com.belrato.soler.service_id");
        if (serviceId == null)
            return;
        RequestManager api = RequestManager.getInstance(getBaseContext());
        api.fetchAppointmentSlices(serviceId, new RequestManager.AppointmentSlicesCallback() {
            // Rebuilds all three lists from the fetched array. Each slice object is modified in
            // place, so the same object can sit both in allSlices and in one of the day lists.
            @Override
            public void onSlicesLoaded(JSONArray slices, String requestedServiceId) {
                ArrayList<String> headers = new ArrayList<>();
                ArrayList<JSONObject> items = new ArrayList<>();
                // Each day list opens with a header for its date: today's header uses the current
                // time, and tomorrow's uses the current time plus DAY_IN_MILLIS.
                todaySlices = new ArrayList<>();
                JSONObject header1 = new JSONObject();
                try {
                    header1.put("header_value", DateUtils.formatDateTime(getApplicationContext(),
                            new Date().getTime(),DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
                    header1.put("isHeader", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                todaySlices.add(header1);
                tomorrowSlices = new ArrayList<>();
                JSONObject header2 = new JSONObject();
                try {
                    header2.put("header_value", DateUtils.formatDateTime(getApplicationContext(),
                            new Date().getTime()+DateUtils.DAY_IN_MILLIS,DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
                    header2.put("isHeader", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                tomorrowSlices.add(header2);
                for (int i=0; i<slices.length(); i++){
                    try {
                        final JSONObject slice = slices.getJSONObject(i);
                        Date date = dateFormat.parse(slice.getString("start_time"));
                        if (date.before(new Date()))
                        // If the date of the slice is before now, skip it
                            continue;

                        // The row label is the time of day only, because the date appears in the
                        // header row above it.
                        slice.put("start_time_string",DateUtils.formatDateTime(getApplicationContext(),
                                date.getTime(),DateUtils.FORMAT_SHOW_TIME));
                        slice.put("isHeader",false);
                        // A header is added only for the first slice with a given day value, so
                        // slices must arrive grouped by day for each one to land under its own
                        // date. The header text comes from that slice's start time, not from the
                        // day string.
                        if (!headers.contains(slice.getString("day"))){
                            headers.add(slice.getString("day"));
                            JSONObject header = new JSONObject();
                            header.put("header_value", DateUtils.formatDateTime(getApplicationContext(),
                                    date.getTime(),DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
                            header.put("isHeader", true);
                            items.add(header);
                        }
                        if (DateUtils.isToday(date.getTime())){
                            todaySlices.add(slice);
                        }
                        // Subtracting a day and testing isToday selects tomorrow's calendar date.
                        // A slice at 09:00 tomorrow becomes 09:00 today and passes, while one at
                        // 09:00 today becomes yesterday and fails.
                        if (DateUtils.isToday(date.getTime()-DateUtils.DAY_IN_MILLIS)){
                            tomorrowSlices.add(slice);
                        }
                        items.add(slice);
                        // The list is rebuilt after every accepted slice. If no slice is accepted,
                        // allSlices stays empty and the list is never refreshed.
                        allSlices = items;
                        refreshListForTab();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                findViewById(R.id.progressIndicator).setVisibility(View.GONE);
            }
            // On error the indicator is hidden and the lists keep whatever they held before.
            @Override
            public void onError(String message) {
                findViewById(R.id.progressIndicator).setVisibility(View.GONE);
            }
        });
    }
    /**
     * Header rows ignore taps, and a row without an isHeader field counts as a slice. An exhausted
     * slice only shows a toast and any other slice opens the confirmation dialog. A slice without
     * an exhausted field does neither, because the exception is only printed.
     */
    class SliceClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final JSONObject slice = (JSONObject)parent.getItemAtPosition(position);
            Boolean isHeader = false;
            try {
                isHeader = slice.getBoolean("isHeader");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (isHeader){
                return;
            }
            try {
                if (slice.getBoolean("exhausted")){
                    Toast.makeText(getBaseContext(),R.string.ISSUE_APPOINTMENT_SLICE_DEPLETED,Toast.LENGTH_SHORT).show();
                    return;
                }
                showConfirmationDialog(slice);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Uses two row types, 0 for slices and 1 for headers, so the ListView only recycles a
     * convertView into a row of the same kind. getView relies on this because it inflates only
     * when convertView is null and casts header views to ListViewSectionHeader. A missing isHeader
     * field falls back to type 0.
     */
    class AppointmentAdapter extends ArrayAdapter<JSONObject>{
        AppointmentAdapter(ArrayList<JSONObject> items){
            super(getBaseContext(), 0, items);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Boolean isHeader = false;
            try {
                isHeader = getItem(position).getBoolean("isHeader");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (isHeader)
                return 1;
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject slice = getItem(position);
            Boolean isHeader = false;
            try {
                assert slice != null;
                isHeader = slice.getBoolean("isHeader");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                if (isHeader)
                    convertView = getLayoutInflater().inflate(R.layout.layout_listview_section_header, parent, false);
                else
                    convertView = getLayoutInflater().inflate(R.layout.appointment_cell_layout, parent, false);
                // Set height programmatically
                ViewGroup.LayoutParams params = convertView.getLayoutParams();
                // LayoutParams.height is in pixels, so rows are 80 px whatever the screen density.
                // Recycled views keep the height set when they were first inflated.
                params.height = 80;
                convertView.setLayoutParams(params);
            }
            // Populate the data into the template view using the data object
            if (isHeader){
                try {
                    ((ListViewSectionHeader) convertView).setHeaderTitle(slice.getString("header_value"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    ((ListViewSectionHeader) convertView).setHeaderTitle("");
                }
            } else {
                TextView mainLabel = (TextView) convertView.findViewById(R.id.appointment_cell_label);
                TextView detailLabel = (TextView) convertView.findViewById(R.id.appointment_cell_detailLabel);
                try {
                    mainLabel.setText(slice.getString("start_time_string"));
                    // The detail label shows the depleted text only for exhausted slices. If
                    // either field is missing, both labels are cleared so a recycled row shows no
                    // stale text.
                    detailLabel.setText((slice.getBoolean("exhausted")) ?
                                getString(R.string.DEPLETED) : "");
                } catch (JSONException e) {
                    mainLabel.setText("");
                    detailLabel.setText("");
                }
            }
            // Return the completed view to render on screen
            return convertView;
        }
    }
}
