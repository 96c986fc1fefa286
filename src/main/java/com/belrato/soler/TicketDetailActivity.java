/*
 * Shows one stored ticket as a list of labelled sections. onCreate takes the ticket uid from the
 * launching intent's extras, loads that ticket's fields into ticketData from the local database,
 * and closes the screen when the uid or the ticket is missing. buildSections picks the row groups
 * from the ticket status. SectionAdapter renders each group as a SectionView of RowView lines, or
 * as a gray spacer when the group is empty. Every RowView reads and formats its value from the
 * shared ticketData map, so that map must be filled before buildSections and the adapter run.
 */
package com.belrato.soler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class TicketDetailActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Bold font read by every RowView label; onCreate sets it before any row is built.
     */
    Typeface boldTypeface;
    Typeface regularTypeface;
    SectionAdapter adapter;
    /**
     * One entry per list item, each a section of {label key, ticketData key} pairs. A zero-length
     * section is drawn as a spacer. The adapter is built on this same list instance, so
     * buildSections clears and refills it instead of replacing it.
     */
    ArrayList<String[][]> sections;
    /**
     * Ticket fields keyed by column name, filled once in onCreate. buildSections reads status from
     * it, and every RowView reads it when formatting its value.
     */
    Map<String,Object> ticketData;

    // STYLE ACTION BAR --------
    private void styleActionBar() {
        // Window.setStatusBarColor exists only from Lollipop up, hence the inner check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            Window window = this.getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.purple_soler));
            }
        }

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_white);
        // SRC_ATOP keeps the arrow's shape and paints its pixels white.
        upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(upArrow);
        assert actionBar != null;
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        // The default title is hidden above and replaced by this custom layout, so the title can
        // be centered and set in the condensed bold font loaded below.
        actionBar.setCustomView(R.layout.action_bar_title);
        LinearLayout viewActionBar = (LinearLayout) actionBar.getCustomView();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar));

        Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/roboto/RobotoCondensed-Bold.ttf");
        TextView titleTextView = (TextView) viewActionBar.findViewById(R.id.myActionBar_title);
        titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleTextView.setText(R.string.title_activity_active_ticket_detail);
        titleTextView.setTypeface(font);
    }
    // END STYLE ACTION BAR --------

    private void buildSections() {
        /// Each sub-array is an array of row info. Each row is an array of 2 elements. First element is the label, second element is the value identifier (the different values are in ticketData)
        ///  Labels are looked up as string resources when one exists.
        String[][] yourTicketSection = {
                {"YOUR_TICKET_IS","printable"},
                {"STATUS","status"},
                {"ISSUE_DATE","issue_date"},
                {"APPOINTMENT_START","appointment_slice_start"}};
        String[][] waitingSection = {
                {"TICKETS_AHEAD","tickets_remaining"},
                {"TICKET_TIME_REMAINING","time_remaining"},
                {"TICKET_MIN_TIME_REMAINING","time_remaining_best"},
                {"TICKET_MAX_TIME_REMAINING","time_remaining_worst"},
                {"CURRENT_TICKET","current_ticket"}};
        String[][] servingSection = {
                {"STAGE_START","stage_start"},
                {"STAGE_END","stage_end"},
                {"SLOT","slot_name"}};
        String[][] providerSection = {
                {"PROVIDER_NAME","provider_name"},
                {"SITE_NAME","site_name"},
                {"SERVICE","service_name"}};
        // Has no rows; getItemViewType maps a zero-length section to the spacer type, so this
        // becomes a gap between the waiting rows and the provider rows.
        String[][] emptySection = {};

        if (sections==null) {
            sections = new ArrayList<>();
        } else {
            sections.clear();
        }
        sections.add(yourTicketSection);
        // Only the exact status WAIT gives four items: ticket, waiting rows, spacer, provider. Any
        // other status gives three: ticket, serving rows, provider.
        if (ticketData.get("status").toString().contentEquals("WAIT")) {
            sections.add(waitingSection);
            sections.add(emptySection);
        } else {
            sections.add(servingSection);
        }
        sections.add(providerSection);

        // On the first call from onCreate the adapter is still null, since it is created
        // afterwards from this list; later calls refresh the list in place.
        if (adapter!=null) adapter.notifyDataSetChanged();
    }

    // ------ LIFE CYCLE ----------
    @SuppressLint("RtlHardcoded")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_detail);
        ListView tabListView = (ListView)findViewById(R.id.listView_ticket_detail);

        Bundle bundle = getIntent().getExtras();
        // A missing tuid sends control to the else branch below, which closes the activity.
        String tuid = bundle.getString("tuid");
        if (tuid != null) {
            FilappDatabaseHelper dbh = new FilappDatabaseHelper(this);
            ticketData = dbh.getTicketByUid(tuid);
            dbh.close();
            // An empty map means no stored ticket matched the uid. Returning here skips
            // buildSections, which would read the status field.
            if (ticketData.size()<1) {
                finish();
                return;
            }

            // Loaded before the adapter exists, because each RowView reads boldTypeface when it is
            // constructed.
            boldTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/roboto/RobotoCondensed-Bold.ttf");
            styleActionBar();
            buildSections();

            adapter = new SectionAdapter(this, sections);
            tabListView.setAdapter(adapter);

            // The position is the index in sections, so item 0 is the your-ticket section. The
            // repeat handler supplies the running click count that the check below compares.
            tabListView.setOnItemClickListener(new NotificationHelper.RepeatClickHandler(new NotificationHelper.RepeatClickListener() {
                @Override
                public void onRepeatedClick(AdapterView<?> parent, View v, int position, long id, int rawClicks) {
                    // Show the ticket TUID once the first section has been clicked more than four times
                    int maxPos = 0;
                    int maxClicks = 4;
                    if (position == maxPos && rawClicks > maxClicks) {
                        String tuid = (String) ticketData.get("tuid");
                        String toastText = "TUID: " + tuid;
                        Toast.makeText(TicketDetailActivity.this, toastText, Toast.LENGTH_SHORT).show();
                    }
                }
            }));

        }
        else {
            finish();
        }
    }
    // END ------ LIFE CYCLE ----------

    // ACTION BAR OPTION MENU --------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false reports the item as not handled here.
        return false;
    }
    // END ACTION BAR OPTION MENU --------

    // LOCAL CLASSES -------------------

    // ...............  Entries (rows) details .................
    private class RowView extends LinearLayout {
        private TextView labelView;
        private TextView valueView;

        /**
         * Builds one horizontal row: the label text arrives already resolved by SectionView, while
         * the value is looked up in ticketData by its key and formatted by formatValue.
         */
        @SuppressLint("RtlHardcoded")
        public RowView(Context context, String labelText, String valueIdentifier) {
            super(context);
            this.setOrientation(LinearLayout.HORIZONTAL);
            this.setPadding(10, 10, 10, 10);

            labelView = new TextView(context);
            labelView.setGravity(Gravity.LEFT);
            // Zero width plus the same 2.0 weight on both views splits the row width evenly
            // between label and value.
            labelView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f));
            labelView.setTypeface(boldTypeface);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            labelView.setBackgroundColor(getResources().getColor(R.color.transparent));

            valueView = new TextView(context);
            valueView.setGravity(Gravity.RIGHT);
            valueView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f));
            valueView.setTypeface(regularTypeface);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            valueView.setBackgroundColor(getResources().getColor(R.color.transparent));
            Object value = ticketData.get(valueIdentifier);
            String strValue = (value==null)? "" : value.toString();
            // Status row: orange while waiting, yellow while being served, plain otherwise
            boolean isWaiting = valueIdentifier.contentEquals("status") && strValue.contentEquals("WAIT");
            boolean isServing = valueIdentifier.contentEquals("status") && (strValue.contentEquals("SERVING") || strValue.contentEquals("CALLING") || strValue.contentEquals("IN_TRANSIT"));
            setBackgroundColor(isWaiting ? getResources().getColor(R.color.dyd_orange) : isServing ? getResources().getColor(R.color.dyd_yellow) : getResources().getColor(R.color.white));

            // On the orange or yellow status backgrounds the text is white; every other row has
            // orange text on white.
            labelView.setTextColor( (isWaiting || isServing) ? getResources().getColor(R.color.white) : getResources().getColor(R.color.dyd_orange) );
            valueView.setTextColor( (isWaiting || isServing) ? getResources().getColor(R.color.white) : getResources().getColor(R.color.dyd_orange) );
            // A null label shows three dashes here, whereas update() shows an empty label.
            if (labelText!=null) labelView.setText(labelText); else labelView.setText("---");
            valueView.setText( formatValue(valueIdentifier));

            addView(labelView);
            addView(valueView);
        }

        /**
         * Turns a ticketData value into display text. The three time_remaining keys go through
         * DurationFormatter. Status becomes the string resource of the same name when one exists.
         * The four date keys are parsed and reformatted by DateUtils. Any other key shows
         * toString(). A null key or value gives an empty string.
         */
        private String formatValue(String identifier) {
            if (identifier==null) return "";

            Object value = ticketData.get(identifier);
            if (value==null) return "";
            if (   identifier.contentEquals("time_remaining")
                    || identifier.contentEquals("time_remaining_best")
                    || identifier.contentEquals("time_remaining_worst") )
            {
                // Integer.valueOf throws NumberFormatException on a value that is not a whole
                // number.
                DurationFormatter td = new DurationFormatter(Integer.valueOf(value.toString()));
                return td.format(getContext());

            } else if (identifier.contentEquals("status")) {
                // getIdentifier returns 0 when no string resource has that name. For example, WAIT
                // shows the text of a string resource named WAIT if there is one, and WAIT itself
                // otherwise.
                int statusRes = getResources().getIdentifier(value.toString(), "string", getApplicationInfo().packageName);
                if (statusRes!=0) {
                    return getResources().getString(statusRes);
                } else {
                    return value.toString();
                }

            } else if (identifier.contentEquals("issue_date") || identifier.contentEquals("stage_start") || identifier.contentEquals("stage_end") || identifier.contentEquals("appointment_slice_start")) {
                // The parsed value must have the date, the time to the second, then a zone offset.
                SimpleDateFormat ticketDetailsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZZZ", Locale.US); // Pattern of the stored dates
                // Issue date and appointment start show numeric date, year and time; stage start
                // and end show only the time.
                int dateFormatFlags = ( identifier.contentEquals("issue_date") || identifier.contentEquals("appointment_slice_start") ) ?
                        ( DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE )  : (DateUtils.FORMAT_SHOW_TIME);
                String dateStr = value.toString();
                Date date = null;
                try {
                    date = ticketDetailsFormat.parse( dateStr );
                    String formattedDate = DateUtils.formatDateTime(getApplicationContext(), date.getTime(), dateFormatFlags );

                    return formattedDate;
                } catch (ParseException e) {
                     // A value that does not match the pattern shows as empty text, not as the raw
                     // string.
                     return "";
                }
            } else {
                return value.toString();
            }
        }

        /**
         * Refills a recycled row with new content. The status colors are recomputed as in the
         * constructor, so a row that held the status and now holds another key returns to the
         * white background with orange text.
         */
        public void update(String labelText, String valueIdentifier) {
            if (labelText != null) labelView.setText(labelText);
            else labelView.setText("");

            if (valueIdentifier==null)
                valueView.setText("");
            else {
                valueView.setText(formatValue(valueIdentifier));

                boolean isStatus = valueIdentifier.contentEquals("status");
                String strValue = "";
                // Checked for null before toString, so a missing status keeps the plain style.
                if (isStatus && ticketData.get(valueIdentifier) != null) strValue = ticketData.get(valueIdentifier).toString();
                boolean isWaiting = isStatus && strValue.contentEquals("WAIT");
                boolean isServing = isStatus && (strValue.contentEquals("SERVING") || strValue.contentEquals("CALLING") || strValue.contentEquals("IN_TRANSIT"));
                setBackgroundColor(isWaiting ? getResources().getColor(R.color.dyd_orange) : isServing ? getResources().getColor(R.color.dyd_yellow) : getResources().getColor(R.color.white));

                labelView.setTextColor((isWaiting || isServing) ? getResources().getColor(R.color.white) : getResources().getColor(R.color.dyd_orange));
                valueView.setTextColor((isWaiting || isServing) ? getResources().getColor(R.color.white) : getResources().getColor(R.color.dyd_orange));
            }

        }

    }
    // .................................................

    // ...............  Rows composing each section .................
    private class SectionView extends LinearLayout {
        Context context;
        /**
         * Adds one RowView per row, each followed by a gray divider 1 pixel tall. Each row view is
         * tagged with its row index, which update() uses to find it again.
         */
        public SectionView(Context context, String[][] rows) {
            super(context);

            this.context = context;
            this.setOrientation(LinearLayout.VERTICAL);
            this.setBackgroundColor(getResources().getColor(R.color.white));
            this.setPadding(5, 5, 5, 5);

            for ( int rowi=0 ; rowi<rows.length ; rowi++ ) {
                String[] row = rows[rowi];

                String label;
                // The first cell is tried as a string resource name; when none matches, the key
                // itself is shown as the label.
                int labelRes = getResources().getIdentifier( row[0], "string" , context.getApplicationInfo().packageName );
                if (labelRes!=0) label = getResources().getString(labelRes);
                else label = row[0];

                String valueIdentifier = row[1];
                RowView rowInfo = new RowView(context, label, valueIdentifier );
                // Integer tag matched by findViewWithTag in update(); dividers get no tag.
                rowInfo.setTag(rowi);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                // 20-pixel side margins inset each divider from the section edges.
                lp.setMargins(20, 0, 20, 0);

                ImageView horizontalLine = new ImageView(context); // the line in between entries
                horizontalLine.setBackgroundColor(getResources().getColor(R.color.light_gray));
                horizontalLine.setLayoutParams(lp);

                addView(rowInfo);
                addView(horizontalLine);
            }
        }
        /*---------- Updates the rows of an existing section view with new data ---*/
        public void update(String[][] rows) {
            if (rows == null) return;
            int rowi = 0;

            for (; rowi < rows.length;  rowi++) {
                String[] row = rows[rowi];

                String label;
                int labelRes = getResources().getIdentifier(row[0], "string", context.getApplicationInfo().packageName);
                if (labelRes != 0) label = getResources().getString(labelRes);
                else label = row[0];

                String valueIdentifier = row[1];

                // Rows are matched by index through their tags, so a recycled section keeps its
                // RowView objects and only swaps their content. An index with no row gets a new
                // RowView appended.
                RowView rowInfo = (RowView) this.findViewWithTag(rowi);

                if (rowInfo != null) {
                    rowInfo.update(label, valueIdentifier);
                } else {
                    rowInfo = new RowView(context, label, valueIdentifier);
                    rowInfo.setTag(rowi);
                    addView(rowInfo);
                }

            }

            // Rows tagged from the new row count upward are looked up and removed, as long as the
            // index stays below the current child count.
            for (; rowi < getChildCount();  rowi++) {
                View existingRow = this.findViewWithTag(rowi);
                removeView(existingRow);
            }
        }
    }
    // .................................................

    public class SectionAdapter extends ArrayAdapter<String[][]> {
        /**
         * Layout resource 0, because getView builds every view in code.
         */
        SectionAdapter(Context context, ArrayList<String[][]> sections) {
            super(context,0, sections);
        }


        @Override
        public int getViewTypeCount() {
            // Two view types make the list recycle section views and spacer views separately, so a
            // convertView passed to getView always matches the item's type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {  //0 for Sections, 1 for Spaces between sections
            String[][] section = getItem(position);
            assert section != null;
            // A zero-length section, such as emptySection, is type 1 (spacer); any section with
            // rows is type 0.
            return (section.length==0)? 1:0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String[][] section = getItem(position);
            int viewType = getItemViewType(position);
            Log.d("TAG", "Loading pos: " + String.valueOf(position));

            if (convertView == null) {
                // No view to recycle: a section becomes a new SectionView, and a spacer becomes a
                // gray LinearLayout holding an empty gray TextView.
                if (viewType==0) {
                    /// Data shown Section
                    assert section != null;
                    convertView = new SectionView(getContext(), section);

                } else {
                    /// Spaces-between-sections !
                    parent.getBackground();
                    convertView = new LinearLayout(getContext());
                    LinearLayout visibleView = (LinearLayout) convertView;
                    visibleView.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
                    visibleView.setBackgroundResource(android.R.color.darker_gray);

                    TextView sectionSeparator = new TextView(getContext());
                    sectionSeparator.setTextColor(getContext().getResources().getColor(R.color.black_50));
                    sectionSeparator.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));

                    // The one-argument setTextSize takes scaled pixels (sp).
                    sectionSeparator.setTextSize(12);

                    visibleView.addView(sectionSeparator);
                }

            } else {

                // A recycled section view may have shown another section, so it is refilled with
                // this position's rows; spacers all look alike and need no change.
                if (viewType==0) {
                    /// Data shown Section
                    ((SectionView) convertView).update(section);
                }
            }

            return convertView;
        }
    }
    // END LOCAL CLASSES ----------------
}
