/*
 * Binds cursor rows the same way as TicketAdapter, but inflates ticket_line_v4, whose ticket
 * container is a FlexboxLayout. It differs in three ways: the header shows only the provider name,
 * DUMPED rows get their own status label, and FINISHED, DUMPED and SERVING-group rows split the
 * slot name at its first space into a label and a value shown in separate views. As in
 * TicketAdapter, the three view types keep recycled rows within one status group, because bindView
 * sets colors, backgrounds and labels only inside the status branches.
 */
package com.belrato.soler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.flexbox.FlexboxLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TicketAdapterV4 extends CursorAdapter {

  private LayoutInflater inflater;
  private SiteDatabase siteStore;

  TicketAdapterV4(Context context, Cursor c, int flags, SiteDatabase siteStore) {
    super(context, c, flags);
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.siteStore = siteStore;
  }

  /**
   * Worked example: best 30 and worst 45 are both in the seconds bucket with different values, so
   * the result is BETWEEN_X_Y filled with "30" and "45 seconds". Best 120 and worst 150 both give
   * the value "2", so the result collapses to "2 minutes".
   */
  private String timeRemainingText(Cursor cursor, Context context) {
    int timeRemainingBest = getColumnInt(cursor, "time_remaining_best");
    int timeRemainingWorst = getColumnInt(cursor, "time_remaining_worst");
    TimeRangeFormatter timeRangeFormatter = new TimeRangeFormatter(timeRemainingBest, timeRemainingWorst);
    return timeRangeFormatter.formatRange(context);
  }

  private String getColumnString(Cursor cursor, String columnName) {
    return cursor.getString(cursor.getColumnIndex(columnName));
  }

  private int getColumnInt(Cursor cursor, String columnName) {
    return cursor.getInt(cursor.getColumnIndex(columnName));
  }

  private String stageStartText(Cursor cursor, Context context) {
    // The US locale keeps parsing independent of the device language. A string that does not match
    // the pattern yields LBL_EMPTY_TIME; otherwise only the time of day is shown.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZZZ", Locale.US);
    String stageStart = cursor.getString(cursor.getColumnIndex("stage_start"));
    String stageTimeText;
    try {
      Date emissionTime = sdf.parse(stageStart);
      stageTimeText = DateUtils.formatDateTime(context.getApplicationContext(), emissionTime.getTime(), DateUtils.FORMAT_SHOW_TIME);
    } catch (ParseException e) {
      stageTimeText = context.getResources().getString(R.string.LBL_EMPTY_TIME);
    }
    return stageTimeText;
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    String itemId = cursor.getString(cursor.getColumnIndex("tuid"));
    System.out.print("dfghd");
    View view = inflater.inflate(R.layout.ticket_line_v4, parent, false);
    // The tag is set only when the view is created; bindView leaves it as it is.
    view.setTag(itemId);
    return view;
  }

  @SuppressLint("NewApi")
  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    Resources resources = context.getResources();

    NetworkImageView siteLogo = (NetworkImageView) view.findViewById(R.id.placeLogo);
    TextView providerName = (TextView) view.findViewById(R.id.placeName);
    TextView printable = (TextView) view.findViewById(R.id.turn);
    TextView slotName = (TextView) view.findViewById(R.id.cantturn);
    TextView time = (TextView) view.findViewById(R.id.time);
    TextView esperaActual = (TextView) view.findViewById(R.id.espera);
    TextView waitTime = (TextView) view.findViewById(R.id.waitTime);
    TextView status = (TextView) view.findViewById(R.id.status);
    FlexboxLayout ticket = (FlexboxLayout) view.findViewById(R.id.ticket);


    String ticketStatus = cursor.getString(cursor.getColumnIndex("status"));
    String turno = getColumnString(cursor, "printable");
    String module = getColumnString(cursor, "slot_name");
    int currentWait = getColumnInt(cursor, "tickets_remaining");
    String providorName = getColumnString(cursor, "provider_name");
    SiteDatabase.Site site = siteStore.findSite(getColumnString(cursor, "site_id"));

    // Unlike TicketAdapter, the site name is not put in front of the provider name here.
    providerName.setText(providorName);
    printable.setText(turno);
    // The site is looked up by site_id only to get its logo URL. The image loader is built on the
    // Facebook SDK's application context.
    siteLogo.setImageUrl(site.logoUrl, RequestManager.getInstance(com.facebook.FacebookSdk.getApplicationContext()).getImageLoader());

    if(ticketStatus.equals("WAIT")) {
      // For waiting tickets the cantturn view holds the tickets_remaining count, not a slot name.
      slotName.setText(String.valueOf(currentWait));
      time.setText(timeRemainingText(cursor, context));
      // This is checked after the remaining-time text is set, so a positive go_to_waiting_room
      // flag replaces the estimate.
      if(cursor.getInt(cursor.getColumnIndex("go_to_waiting_room")) > 0){
        time.setText(resources.getString(R.string.GO_TO_WAITING_ROOM));
      }
    }

    if(ticketStatus.equals("FINISHED")) {
      printable.setTextColor(resources.getColor(R.color.ticket_dark_gray));
      slotName.setTextColor(resources.getColor(R.color.ticket_dark_gray));
      time.setTextColor(resources.getColor(R.color.ticket_dark_gray));
      ticket.setBackground(context.getResources().getDrawable(R.drawable.ticketsolerfinish));
      status.setText(R.string.finish);
      time.setText(stageStartText(cursor, context));
      waitTime.setText(resources.getString(R.string.STAGE_START));
      // Slot names like "<label> <value>" are split into a label and a value
      if(module.contains(" ")){
        String slotLabel = module.substring(0, module.indexOf(" ")),
                modName = module.substring(module.indexOf(" ") + 1, module.length());
        if(!slotLabel.equals("") && !slotLabel.equals(" ")){
          esperaActual.setText(String.format("%s:", slotLabel));
          slotName.setText(modName);
        }
        else {
          esperaActual.setText(R.string.slotName);
          slotName.setText(module);
        }
      }
      else {
        esperaActual.setText(R.string.slotName);
        slotName.setText(module);
      }
    }

    if(ticketStatus.equals("DUMPED")) {
      printable.setTextColor(resources.getColor(R.color.ticket_dark_gray));
      slotName.setTextColor(resources.getColor(R.color.ticket_dark_gray));
      time.setTextColor(resources.getColor(R.color.ticket_dark_gray));
      ticket.setBackground(context.getResources().getDrawable(R.drawable.ticketsolerfinish));
      time.setText(stageStartText(cursor, context));
      waitTime.setText(resources.getString(R.string.STAGE_START));
      // Unlike FINISHED, the status label uses the dumped string; the slot-name split is the same.
      status.setText(R.string.dumped);
      if(module.contains(" ")){
        String slotLabel = module.substring(0, module.indexOf(" ")),
                modName = module.substring(module.indexOf(" ") + 1, module.length());
        if(!slotLabel.equals("") && !slotLabel.equals(" ")){
          esperaActual.setText(String.format("%s:", slotLabel));
          slotName.setText(modName);
        }
        else {
          esperaActual.setText(R.string.slotName);
          slotName.setText(module);
        }
      }
      else {
        esperaActual.setText(R.string.slotName);
        slotName.setText(module);
      }
    }

    // CALLING and TRANSIT share SERVING's content and view type.
    if(ticketStatus.equals("SERVING") || ticketStatus.equals("CALLING") || ticketStatus.equals("TRANSIT")) {
      // SERVING-group rows show the stage start time in orange under the STAGE_START label instead
      // of a wait estimate.
      time.setText(stageStartText(cursor, context));
      ticket.setBackground(context.getResources().getDrawable(R.drawable.ticketsolerserving));
      printable.setTextColor(resources.getColor(R.color.orange_serving));
      slotName.setTextColor(resources.getColor(R.color.orange_serving));
      time.setTextColor(resources.getColor(R.color.orange_serving));
      status.setText(R.string.called);
      waitTime.setText(resources.getString(R.string.STAGE_START));
      // This is the same first-space split as in the FINISHED and DUMPED branches, and all three
      // copies must change together when the rule changes.
      if(module.contains(" ")){
        String slotLabel = module.substring(0, module.indexOf(" ")),
                modName = module.substring(module.indexOf(" ") + 1, module.length());
        if(!slotLabel.equals("") && !slotLabel.equals(" ")){
          esperaActual.setText(String.format("%s:", slotLabel));
          slotName.setText(modName);
        }
        else {
          esperaActual.setText(R.string.slotName);
          slotName.setText(module);
        }
      }
      else {
        esperaActual.setText(R.string.slotName);
        slotName.setText(module);
      }
    }
  }

  @Override
  public int getItemViewType(int position) {
    Cursor cursor = (Cursor) getItem(position);
    String status = cursor.getString(cursor.getColumnIndex("status"));

    // WAIT maps to 0, FINISHED, DUMPED and unknown statuses to 1, and the SERVING group to 2.
    // Every value must stay below the count of 3 from getViewTypeCount.
    switch (status) {
      case "WAIT":
        return 0;
      case "SERVING":
      case "CALLING":
      case "TRANSIT":
        return 2;
      case "FINISHED":
      case "DUMPED":
        return 1;
      default:
        return 1; // Unknown statuses use the finished view type
    }
  }

  @Override
  public int getViewTypeCount() {
    // This must match the number of distinct values getItemViewType returns, which run from 0 to
    // 2.
    return 3;
  }

}
