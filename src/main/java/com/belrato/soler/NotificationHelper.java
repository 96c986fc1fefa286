/*
 * Helpers for the app's notifications, dialogs and small UI utilities. RatePromptTask reads ticket
 * and prompt counters from the default SharedPreferences and posts a notification whose tap sends
 * ACTION_RATE_SHARE to TicketListActivity. showRateDialog writes the did_rate_app and
 * did_share_on_fb flags that RatePromptTask checks before prompting again.
 * scheduleSurveyNotification chains two RequestManager calls and, 20 seconds later, stores the
 * survey under pending_survey and posts a notification. showApiError and showTicketError show an
 * error either as a dialog or as an "ANNOUNCE" payload that showAnnouncementNotification turns
 * into a notification. The rate, survey and announcement notifications use IDs 0, 1 and 2, so each
 * kind replaces only its own earlier notification.
 */
package com.belrato.soler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.AdapterView;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and nested types and keeps no state of its own, so every call passes
 * in the Context it needs.
 */
public class NotificationHelper {

    /**
     * Builds an intent for the system app-details settings screen of the given package; the
     * "package:" scheme is how that settings action is told which app to show.
     */
    static Intent createAppSettingsIntent(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // NEW_TASK lets the intent be started from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("package:" + packageName));
        return intent;
    }

    /**
     * Counts repeated clicks on the same list position. A click continues the sequence only if it
     * comes at least 200 ms and less than 5000 ms after the previous click on that position; any
     * other click restarts the count at 1. The listener is called on every click, with the current
     * count.
     */
    public static class RepeatClickHandler implements AdapterView.OnItemClickListener {

        private RepeatClickListener listener;
        private int clickCount;
        /**
         * Starts at 0, so the first interval is the whole current epoch time in milliseconds,
         * which is far above the maximum, and the first click always gets a count of 1.
         */
        private long lastClickTime;
        private long minIntervalMs;
        private long maxIntervalMs;
        /**
         * An Integer so that null can mean no click has been seen yet.
         */
        private Integer lastPosition;

        RepeatClickHandler(RepeatClickListener listener) {
            this.listener = listener;
            this.minIntervalMs = 200;
            this.maxIntervalMs = 5000;
            this.lastClickTime = 0;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            long clickTime = System.currentTimeMillis();
            long timeInterval = clickTime - this.lastClickTime;
            int listSize = parent.getCount();

            // initialize last clicked position if null
            if (this.lastPosition == null) {
                // On the very first click this makes the positions equal, but the interval check
                // still resets the count to 1.
                this.lastPosition = position;
            }

            // update last click time
            this.lastClickTime = clickTime;

            boolean isEqualPosition = position == this.lastPosition;

            // Example on position 3: clicks at 0 ms, 1000 ms and 1100 ms give counts 1, 2 and then
            // 1 again, because 100 ms is below the minimum. A click that comes too fast restarts
            // the sequence; it is not ignored.
            if(timeInterval >= this.minIntervalMs
                    && timeInterval < this.maxIntervalMs
                    && position < listSize
                    && isEqualPosition) {
                // increase click count
                this.clickCount++;
            } else {
                // restart sequence
                this.clickCount = 1;
            }

            // Saved after the check so that the next click is compared with this position.
            this.lastPosition = position;

            // call the callback
            this.listener.onRepeatedClick(parent, view, position, id, this.clickCount);
        }
    }

    /**
     * Turns a JSONArray of slots, each with "start" and "duration" in seconds from midnight and a
     * "days" array of day numbers, into one line. An English locale gives, for example, "Mo-We,Fr
     * 09:00 - 17:00 | Sa 10:00 - 12:00"; the time style follows the device.
     */
    public static class ScheduleFormatter {

        final Context context;

        private final JSONArray schedules;
        /**
         * DateFormatSymbols returns this array indexed by the Calendar weekday constants, with
         * Sunday at index 1 and Saturday at 7.
         */
        private final String[] shortWeekdays;

        ScheduleFormatter(Context context, JSONArray schedules) {
            this.schedules = schedules;
            this.context = context;
            this.shortWeekdays = (new DateFormatSymbols(Locale.getDefault())).getShortWeekdays();
        }

        /**
         * Day numbers are 0-based from Sunday: 0 maps to index 1 (Sunday) and 6 to index 7
         * (Saturday). A number outside the array gives "*".
         */
        private String dayAbbreviation(int dayNumber) {
            int systemDayNumber = dayNumber + 1; // weekday names are indexed from 1
            String abbr;
            try {
                abbr = this.shortWeekdays[systemDayNumber];
            } catch (IndexOutOfBoundsException e) {
                return "*";
            }
            // Keeps two characters of the locale's short name; in English, day 2 gives "Tu".
            return abbr.substring(0, 2); // get first 2 characters of day abbreviation
        }

        /**
         * Returns a JSONObject holding the formatted "start", "end" and "days" strings, or null
         * when the slot lacks a field or holds a bad day value; toString skips null slots.
         */
        private JSONObject formatSlot(JSONObject scheduleSlot) {

            final int secondsInDay = 86400;
            // 999 minus 1 never equals a real day number, so the consecutive-day test fails when
            // there is no following entry.
            final int invalidDay = 999; // used when there is no next day

            int startSeconds;
            int endSeconds;

            try {
                startSeconds = scheduleSlot.getInt("start");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            // Example: a start of 90000 becomes 86399, which shows as 23:59.
            if (startSeconds > secondsInDay) {
                // clamp to the last second of the day
                startSeconds = secondsInDay-1;
            }

            try {
                // The end is computed from the raw "start" value, not the clamped one. Example:
                // 32400 + 28800 = 61200, which is 17:00. A slot past midnight, such as 79200 +
                // 10800 = 90000, is cut to 86399.
                endSeconds = scheduleSlot.getInt("start") + scheduleSlot.getInt("duration");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            if (endSeconds > secondsInDay) {
                // clamp to the last second of the day
                endSeconds = secondsInDay-1;
            }

            // The platform helper returns a java.text.DateFormat that follows the device's 12- or
            // 24-hour setting.
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this.context.getApplicationContext());
            // Prevent OS from taking care of the timezone aspects
            // and counting 'seconds' to set hours and minutes instead
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // With UTC, a Date of N seconds after the epoch shows the clock time N seconds after
            // midnight, so 32400 formats as 09:00 in any device zone.
            timeFormat.setTimeZone(tz);
            // Both values are at most 86399 here, so multiplying by 1000 (86,399,000 at most)
            // stays within int range.
            String start = timeFormat.format(new Date(startSeconds*1000));
            String end = timeFormat.format(new Date(endSeconds*1000));

            StringBuilder days = new StringBuilder();
            try {
                JSONArray weekDays = scheduleSlot.getJSONArray("days");
                int currentIndex = 0;
                // Only neighbours in array order are joined. In English, [1,2,3] gives "Mo-We" and
                // [3,1,2] gives "We,Mo-Tu".
                while (currentIndex < weekDays.length()) {
                    // Consecutive days are joined into a range like "Mo-We",
                    // groups are separated by commas.
                    int next;
                    StringBuilder currentGroup = new StringBuilder(this.dayAbbreviation(weekDays.getInt(currentIndex)));
                    String nextGroup = null;
                    Boolean isRange;
                    boolean appendPending;

                    try {
                        // The org.json getInt throws JSONException for an index past the end; the
                        // catch turns that into the sentinel.
                        next = weekDays.getInt(currentIndex+1);
                    } catch (JSONException e) {
                        next = invalidDay;
                    }

                    if (weekDays.getInt(currentIndex) != (next - 1)) {
                        isRange = false;
                        appendPending = false;
                    } else {
                        isRange = true;
                        nextGroup = "-";
                        appendPending = true;
                    }

                    // A small state loop. A queued piece (the "-" or the last day of a range) is
                    // appended first. While in a range, the index moves forward until the run of
                    // consecutive days ends, and then the last day is queued. Once neither holds,
                    // the group is written and the outer loop continues.
                    while (true) {
                        if (appendPending) {
                            currentGroup.append(nextGroup);
                            appendPending = false;
                            continue;
                        }

                        if (isRange) {
                            currentIndex++;

                            try {
                                next = weekDays.getInt(currentIndex+1);
                            } catch (JSONException e) {
                                next = invalidDay;
                            }

                            // Example with [1,2,3]: the group starts as "Mo", "-" is appended, the
                            // index moves to 1 and then 2, the sentinel ends the run, and "We" is
                            // appended. Days inside a range are never written.
                            if (weekDays.getInt(currentIndex) != (next - 1)) {
                                // range ends here, append its last day
                                isRange = false;
                                nextGroup = this.dayAbbreviation(weekDays.getInt(currentIndex));
                                appendPending = true;
                            }
                            continue;
                        }

                        days.append(currentGroup);
                        // currentIndex points at the last day of the group, so a comma is added
                        // only when more entries follow.
                        if (currentIndex < weekDays.length() - 1) {
                            days.append(",");
                        }
                        // Moves past the group's last entry, so the outer loop starts the next
                        // group on a new day.
                        currentIndex++;
                        break;
                    }
                }
            } catch (JSONException e) {
                // A non-integer day entry drops the whole slot rather than only that day.
                e.printStackTrace();
                return null;
            }

            JSONObject formattedSlot = new JSONObject();
            try {
                formattedSlot.put("start", start);
                formattedSlot.put("end", end);
                formattedSlot.put("days", days.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            return formattedSlot;
        }

        @Override
        public String toString() {
            if (this.schedules == null) {
                return "";
            }
            if (this.schedules.length() == 0) {
                return "";
            }

            StringBuilder formattedSchedules = new StringBuilder();
            for (int i = 0; i < this.schedules.length(); i++) {
                JSONObject formattedSlot;
                try {

                    formattedSlot = this.formatSlot(this.schedules.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }

                if (formattedSlot == null) {
                    continue; // bad slot, continue
                }

                if (formattedSchedules.length() > 0) {
                    formattedSchedules.append(" | "); // separator between slots, not before the first one
                }
                try {
                    // Each slot is written as "days start - end", for example "Mo-Fr 09:00 -
                    // 17:00".
                    formattedSchedules.append(String.format(
                            "%s %s - %s",
                            formattedSlot.getString("days"),
                            formattedSlot.getString("start"),
                            formattedSlot.getString("end")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue; // bad string, continue
                }
            }
            return formattedSchedules.toString();
        }
    }

    /**
     * A Runnable that decides whether to ask the user to rate or share. It reads counters from the
     * default SharedPreferences, fetches the account's saved waiting time, and posts a
     * notification showing that time.
     */
    public static class RatePromptTask implements Runnable {
        public final Context context;
        /**
         * A prompt needs at least this many completed tickets since the previous prompt.
         */
        final int minTicketsBetweenPrompts = 2;
        /**
         * run compares this with the stored count before it is incremented, so prompts are posted
         * while prompt_count is 0 to 3, and the fourth prompt stores 4.
         */
        final int maxPromptCount = 3;

        RatePromptTask(Context context){
            this.context = context;
        }

        /**
         * Records the prompt before posting it, so run measures the next gap from the current
         * tickets_completed value and counts this prompt.
         */
        private void showRatePrompt(DurationFormatter savedTime) {
            if (this.context == null) {
                return;
            }

            final SharedPreferences settings =
                    PreferenceManager.getDefaultSharedPreferences(this.context);
            SharedPreferences.Editor editor = settings.edit();

            final int ticketsCompleted = settings.getInt("tickets_completed", 0);
            final int promptCount = settings.getInt("prompt_count", 0) + 1;

            // last_prompt_at holds the ticket total at this prompt; run subtracts it to get the
            // tickets completed since then.
            editor.putInt("last_prompt_at", ticketsCompleted);
            editor.putInt("prompt_count", promptCount);
            editor.apply();

            final Intent rateActivity =
                    new Intent(this.context, TicketListActivity.class);
            rateActivity.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            rateActivity.setAction(
                    "com.belrato.soler.ACTION_RATE_SHARE");
            // Passes the saved seconds to the activity with the "saved_time" extra.
            rateActivity.putExtra("saved_time", savedTime.seconds);
            final PendingIntent contentIntent =
                    PendingIntent.getActivity(this.context, 0, rateActivity, PendingIntent.FLAG_ONE_SHOT);
            final String strMessageShort = this.context.getString(R.string.PLEASE_REVIEW_APP);
            final String strMessageLong = this.context.getString(R.string.PLEASE_REVIEW_APP);
            final String strTitle = this.context.getString(R.string.PLEASE_REVIEW_APP_TITLE);
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this.context)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_icon_noti)
                    .setContentTitle(strTitle)
                    .setTicker(strMessageLong)
                    .setContentText(strMessageShort)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setSound(Uri.parse("android.resource://com.belrato.soler/" + R.raw.notification));
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(strMessageLong);
            nBuilder.setStyle(style);
            Notification mNotificationRate = nBuilder.build();

            NotificationManager notificationManager =
                    (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            assert notificationManager != null;
            // Posting again with ID 0 replaces any rate notification still shown.
            notificationManager.notify(0, mNotificationRate);

        }

        @Override
        public void run() {
            if (this.context == null) {
                return;
            }

            final SharedPreferences settings =
                    PreferenceManager.getDefaultSharedPreferences(this.context);

            final int ticketsCompleted = settings.getInt("tickets_completed", 0);
            final int lastPromptAt = settings.getInt("last_prompt_at", 0);
            final int promptCount = settings.getInt("prompt_count", 0);
            final Boolean didRate = settings.getBoolean("did_rate_app", false);
            final Boolean didShare = settings.getBoolean("did_share_on_fb", false);
            int ticketsSinceLastPrompt = ticketsCompleted;

            if (lastPromptAt != 0) {
                ticketsSinceLastPrompt -= lastPromptAt;
            }

            if ((ticketsSinceLastPrompt >= minTicketsBetweenPrompts) &&
                    (!didRate || !didShare) &&
                    (promptCount <= maxPromptCount)) {
                // The notification is posted from the asynchronous callback, not within run
                // itself.
                RequestManager.getInstance(this.context.getApplicationContext()).fetchAccount(new RequestManager.AccountCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject metrics;
                        JSONObject time;
                        int savedTimeInSeconds = 0;
                        try {
                            metrics = response.getJSONObject("metrics");
                            time = metrics.getJSONObject("time");
                            // If any field is missing, the value stays 0 and the local total is
                            // used instead.
                            savedTimeInSeconds = time.getInt("waiting");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        DurationFormatter savedTime;

                        // A server value of 0 is treated as no value, and the total waiting time
                        // from the local database is used.
                        if (savedTimeInSeconds == 0) {
                            FilappDatabaseHelper db = new FilappDatabaseHelper(RatePromptTask.this.context);
                            savedTime = db.getTotalWaitingTime();
                            db.close();
                        } else {
                            savedTime = new DurationFormatter(savedTimeInSeconds);
                        }

                        RatePromptTask.this.showRatePrompt(savedTime);
                    }

                    @Override
                    public void onError(String error) {
                        FilappDatabaseHelper db = new FilappDatabaseHelper(RatePromptTask.this.context);
                        DurationFormatter savedTime = db.getTotalWaitingTime();
                        db.close();
                        RatePromptTask.this.showRatePrompt(savedTime);
                    }
                });
            }
        }
    }

    /**
     * Shows a three-item list that can't be cancelled, so the user must pick one item. Item 0 sets
     * did_rate_app and opens the store URL from resources. Item 1 sets did_share_on_fb and opens a
     * ShareDialog. Item 2 only closes the dialog.
     */
    static void showRateDialog(final Activity activity, final DurationFormatter savedTime) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final String rateButton = activity.getString(R.string.GO_APP_STORE);
        final String fbButton = activity.getString(R.string.GO_FB_SHARE);
        final String notNow = activity.getString(R.string.MAYBE_LATER);
        final String[] dialogItems = {rateButton, fbButton, notNow};
        // Zero seconds shows the default text from resources; any other value is formatted by
        // DurationFormatter.
        final String savedTimeStr = savedTime.seconds == 0
                ? activity.getString(R.string.USER_SAVED_TIME_DEFAULT_VALUE)
                : savedTime.format(activity);

        builder.setTitle(R.string.PLEASE_REVIEW_APP_TITLE)
                .setItems(dialogItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor editor = settings.edit();

                        // The which values follow the order of dialogItems.
                        switch (which) {
                            case 0:
                                editor.putBoolean("did_rate_app", true);
                                // The flag is written before leaving the app, so RatePromptTask
                                // sees it on its next run.
                                editor.apply();
                                Intent rateIntent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(activity.getString(R.string.URL_PLAY_STORE)));
                                activity.startActivity(rateIntent);
                                break;
                            case 1: // FB SHARE
                                editor.putBoolean("did_share_on_fb", true);
                                editor.apply();

                                com.facebook.share.model.ShareLinkContent content = new com.facebook.share.model.ShareLinkContent.Builder()
                                        .setContentUrl(Uri.parse("http://m.app.example"))
                                        .setImageUrl(Uri.parse("http://m.app.example/images/logo205.png"))
                                        .setContentTitle(activity.getString(R.string.SAVE_TIME_USING_FILAPP))
                                        .setContentDescription(String.format(
                                                activity.getString(R.string.USER_SAVED_TIME),
                                                savedTimeStr))
                                        .build();
                                com.facebook.share.widget.ShareDialog.show(activity, content);
                                break;
                            case 2: // NOT NOW
                                break;
                            default:
                                // Any other index returns without calling dismiss.
                                return;
                        }
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        builder.create().show();
    }

    /**
     * Fetches the campaigns, then the questions of the first campaign. If there are questions, it
     * builds a notification and, 20 seconds later, stores the combined survey JSON under
     * pending_survey and posts notification ID 1. An empty campaign or question list ends the
     * chain with nothing shown.
     */
    static void scheduleSurveyNotification(
            final Context context,
            final String deviceId,
            String filappToken) {

        RequestManager.getInstance(context.getApplicationContext()).fetchCampaigns(filappToken, new RequestManager.QuestionCallback() {
            @Override
            public void onCampaignsLoaded(JSONArray response) {

                if(response.length() == 0) {
                    return;
                }

                // Only the first campaign in the response is used.
                String campaignId = null;
                try {
                    JSONObject campaign = response.getJSONObject(0);
                    campaignId = campaign.getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                RequestManager.getInstance(context.getApplicationContext()).fetchCampaignQuestions(campaignId, new RequestManager.QuestionCallback() {
                    @Override
                    public void onQuestionsLoaded(JSONArray response, JSONObject campaignData) {
                        if(response.length() == 0){
                            return;
                        }

                        // The stored payload combines the question array and the campaign data
                        // under two keys.
                        JSONObject data = new JSONObject();
                        try {
                            data.put("campaign_questions", response);
                            data.put("campaign_data", campaignData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        final String surveyJSON = data.toString();
                        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

                        final Intent surveyIntent =
                                new Intent(context, TicketListActivity.class);
                        surveyIntent.setFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        surveyIntent.setAction(
                                "com.belrato.soler.SURVEY");
                        final PendingIntent surveyPendingIntent =
                                PendingIntent.getActivity(context, 0, surveyIntent,
                                        PendingIntent.FLAG_ONE_SHOT);

                        final String strMessage = context.getString(R.string.PLEASE_COMPLETE_SURVEY);
                        final String strTitle = context.getString(R.string.SURVEY);

                        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context)
                                .setContentIntent(surveyPendingIntent)
                                .setSmallIcon(R.drawable.ic_icon_noti)
                                .setContentTitle(strTitle)
                                .setTicker(strMessage)
                                .setContentText(strMessage)
                                .setAutoCancel(true)
                                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSound(Uri.parse("android.resource://com.belrato.soler/" + R.raw.notification));

                        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                        style.bigText(context.getString(R.string.PLEASE_COMPLETE_SURVEY));
                        nBuilder.setStyle(style);
                        final Notification mNotificationSurvey = nBuilder.build();

                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                final SharedPreferences settings =
                                        PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor = settings.edit();
                                // The survey is stored just before the notification is posted, so
                                // it is already in preferences when the user can tap the
                                // notification.
                                editor.putString("pending_survey", surveyJSON);
                                editor.apply();

                                NotificationManager notificationManager =
                                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                assert notificationManager != null;
                                // ID 1 keeps the survey notification separate from the rate (0)
                                // and announcement (2) notifications.
                                notificationManager.notify(1, mNotificationSurvey);
                            }
                        };

                        executorService.schedule(r, 20, TimeUnit.SECONDS);
                        // By default a ScheduledThreadPoolExecutor still runs delayed tasks
                        // already scheduled after shutdown, so the post happens after 20 seconds
                        // and the thread then ends.
                        executorService.shutdown();
                    }

                    // These callbacks are required by the interface but are unused in this chained
                    // request.
                    @Override
                    public void onAnswerResult(String questionId, boolean result) {

                    }

                    @Override
                    public void onCampaignsLoaded(JSONArray response) {

                    }

                    @Override
                    public void onError(String error) {

                    }
                });


            }

            @Override
            public void onQuestionsLoaded(JSONArray response, JSONObject campaignData) {
            }

            @Override
            public void onAnswerResult(String questionId, boolean result) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Opens a mailto URI whose subject is "Error:" followed by the message; Uri.encode escapes
     * spaces and reserved characters so they don't break the query.
     */
    static void sendErrorEmail(String strErr, Activity activity){
        final Intent mailIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("mailto:" + "info@app.example" +
                        "?subject=" + "Error:" + Uri.encode(strErr)));
        activity.startActivity(mailIntent);
    }

    /**
     * Receives every click; clickCount is 1 for the first click of a sequence and grows with each
     * repeat.
     */
    public interface RepeatClickListener {
        void onRepeatedClick(AdapterView<?> parent, View view, int position, long id, int clickCount);
    }

    /**
     * Treats the error code as a string resource name. If a resource with that name exists, its
     * text is shown; otherwise the raw code is shown. With dialog true it shows an alert;
     * otherwise it posts an announcement notification.
     */
    static void showApiError(String error, Context context, boolean dialog) {
        String errorMessage = error;

        if (error == null) {
            errorMessage = "";
        }

        Resources resources = context.getResources();
        // getIdentifier returns 0 when no string resource has that name, so an unknown or empty
        // code leaves the message unchanged.
        int resId = resources.getIdentifier(
                errorMessage,
                "string",
                context.getApplicationInfo().packageName);

        if (resId != 0) {
            errorMessage = context.getString(resId);
        }

        if (dialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(String.format("%s: %s", context.getString(R.string.API_ERROR), errorMessage))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            // Compares the raw code, not the translated text, to decide whether to add the Help
            // button.
            if ("TICKET_NOT_FOUND".equals(error)) {
                builder.setNeutralButton(resources.getString(R.string.HELP),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                final Resources r = context.getResources();
                                Intent email = new Intent(Intent.ACTION_SEND);

                                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"ayuda@app.example"});
                                int resId = r.getIdentifier(
                                        "HELP_SUBJECT_TICKET_NOT_FOUND",
                                        "string",
                                        context.getApplicationInfo().packageName);
                                email.putExtra(Intent.EXTRA_SUBJECT, context.getString(resId));
                                resId = r.getIdentifier(
                                        "HELP_MSSG_BODY_TICKET_NOT_FOUND_USER_INPUT",
                                        "string",
                                        context.getApplicationInfo().packageName);
                                email.putExtra(Intent.EXTRA_TEXT, context.getString(resId));

                                // The rfc822 type makes the chooser offer apps that handle email.
                                email.setType("message/rfc822");

                                context.startActivity(Intent.createChooser(email, "Choose an Email client :"));
                            }
                        });
            }

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // JSONObject.quote escapes the text and wraps it in quotes, so any characters in the
            // message keep the JSON valid. The "ANNOUNCE" key makes showAnnouncementNotification
            // use the two args directly as the title and the text.
            String message = String.format(
                    "{\"loc-key\" : \"ANNOUNCE\", \"loc-args\" : [%s,%s] }",
                    JSONObject.quote(context.getString(R.string.LOCAL_NOTI_TITLE)),
                    JSONObject.quote(context.getString(R.string.API_ERROR) + ": " + errorMessage));

            try {
                NotificationHelper.showAnnouncementNotification(
                        new JSONObject(message),
                        context);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like showApiError, but the Help button appears for TICKET_SYNC_PENDING, and its email
     * body includes the site_id entry from data when there is one.
     */
    static void showTicketError(String error, Context context, boolean dialog, final Map<String, Object> data) {

        String errorMessage = error;

        if (error == null) {
            errorMessage = "";
        }

        Resources resources = context.getResources();
        int resId = resources.getIdentifier(
                errorMessage,
                "string",
                context.getApplicationInfo().packageName);

        if (resId != 0) {
            errorMessage = context.getString(resId);
        }

        if (dialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(String.format("%s: %s", context.getString(R.string.API_ERROR), errorMessage))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            if ("TICKET_SYNC_PENDING".equals(error)) {
                builder.setNeutralButton(resources.getString(R.string.HELP),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                final Resources r = context.getResources();
                                Intent email = new Intent(Intent.ACTION_SEND);

                                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"ayuda@app.example"});
                                int resId = r.getIdentifier(
                                        "HELP_SUBJECT_TICKET_SYNC_PENDING",
                                        "string",
                                        context.getApplicationInfo().packageName);
                                email.putExtra(Intent.EXTRA_SUBJECT, context.getString(resId));

                                String message = r.getString(R.string.HELP_MSSG_BODY_TICKET_NOT_FOUND_USER_INPUT);

                                // A missing or empty site_id keeps the generic body; otherwise the
                                // body is formatted with the site_id value.
                                if (data.get("site_id") != null && !"".equals(data.get("site_id"))) {
                                    message = String.format(r.getString(R.string.HELP_MSSG_BODY_TICKET_NOT_FOUND), data.get("site_id"));
                                }

                                email.putExtra(Intent.EXTRA_TEXT, message);

                                email.setType("message/rfc822");

                                context.startActivity(Intent.createChooser(email, "Choose an Email client :"));
                            }
                        });
            }

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            String message = String.format(
                    "{\"loc-key\" : \"ANNOUNCE\", \"loc-args\" : [%s,%s] }",
                    JSONObject.quote(context.getString(R.string.LOCAL_NOTI_TITLE)),
                    JSONObject.quote(context.getString(R.string.API_ERROR) + ": " + errorMessage));
            try {
                NotificationHelper.showAnnouncementNotification(new JSONObject(message), context);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The negative button uses the system OK label with a null listener, so tapping it only closes
     * the dialog.
     */
    static void showAlert(String title, String message, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(android.R.string.ok, null)
                .create().show();
    }

    /**
     * Accepts two payload forms. With loc-key "ANNOUNCE", loc-args[0] is the title and loc-args[1]
     * the message. Otherwise loc-key names a string resource used as the message format, "title_"
     * plus loc-key names the title resource, and loc-args fill the format. Any missing key,
     * resource or argument returns without posting.
     */
    static void showAnnouncementNotification(JSONObject response, Context context) {
        String locKey;
        String annTitle;
        String annMessage;
        JSONArray locArgs;

        try {
            locKey = response.getString("loc-key");
            locArgs = response.getJSONArray("loc-args");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if (locKey.equals("ANNOUNCE")) {
            try {
                annTitle = locArgs.getString(0);
                annMessage = locArgs.getString(1);
            } catch (JSONException e) {
                return;
            }
        } else {

            Resources res = context.getResources();
            int resId = res.getIdentifier(
                    locKey,
                    "string",
                    context.getApplicationInfo().packageName);

            if (resId == 0) {
                return;
            }

            // For example, loc-key "FOO" needs both a FOO and a title_FOO string resource.
            int titleResId = context.getResources().getIdentifier(
                    "title_" + locKey,
                    "string",
                    context.getApplicationInfo().packageName);

            if (titleResId == 0) {
                return;
            }

            annTitle = context.getString(titleResId);

            ArrayList<String> stringArray = new ArrayList<>();

            if (locArgs == null) {
                return;
            }

            for (int i = 0, l = locArgs.length(); i < l; i++) {
                try {
                    // Every arg becomes a String, so numeric args also fill %s placeholders.
                    stringArray.add(locArgs.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }

            try {
                // toArray spreads the args as varargs. Too few args for the format throws
                // IllegalFormatException, and no notification is posted; extra args are ignored.
                annMessage = String.format(context.getString(resId), stringArray.toArray());
            } catch (IllegalFormatException e) {
                e.printStackTrace();
                return;
            }
        }

        // FLAG_UPDATE_CURRENT with request code 0 reuses one pending intent and updates its
        // extras, rather than making a new one per announcement.
        Intent annActivity = new Intent("com.belrato.soler.MAINLIST");
        annActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent annIntent = PendingIntent.getActivity(context, 0, annActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context)
                .setContentIntent(annIntent)
                .setSmallIcon(R.drawable.ic_icon_noti)
                .setContentTitle(annTitle)
                .setTicker(annMessage)
                .setContentText(annMessage)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setSound(Uri.parse("android.resource://com.belrato.soler/" + R.raw.notification));
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(annMessage);
        nBuilder.setStyle(style);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assert notificationManager != null;

        // A fixed ID, so each new announcement replaces the one already shown.
        final int MY_NOTIFICATION_ID = 2;

        notificationManager.notify(MY_NOTIFICATION_ID, nBuilder.build());
    }

    /**
     * Removes whitespace and hyphens, then requires exactly ten digits. Example: "55 1234-5678"
     * becomes "5512345678" and passes, while a leading "+" or a country code fails. A null phone
     * throws NullPointerException at replaceAll.
     */
    static boolean isValidPhoneNumber(String phone){
        final Pattern pattern = Pattern.compile("\\d{10}");
        phone = phone.replaceAll("[\\s-]","");
        return phone.length() == 10 && pattern.matcher(phone).matches();
    }

}
