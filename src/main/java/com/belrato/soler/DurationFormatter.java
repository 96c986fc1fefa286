/*
 * Turns a count of seconds into a localized "value unit" string, using the bucket thresholds
 * inherited from TimeScale: under a minute shows seconds, under two hours shows whole minutes, and
 * anything longer shows whole hours. formatValue and formatUnit each pick their bucket from the
 * same field, so format just joins their results with a space. TimeRangeFormatter also calls
 * formatValue alone to compare two durations.
 */
package com.belrato.soler;

import android.annotation.SuppressLint;
import android.content.Context;

public class DurationFormatter extends TimeScale {
    final int seconds;

    DurationFormatter(int seconds) {
        this.seconds = seconds;
    }

    public String format(Context context) {
        return String.format(
            "%s %s",
            formatValue(context),
            formatUnit(context)
        );
    }

    @SuppressLint("DefaultLocale")
    public String formatValue(Context context) {

        // Integer division truncates, so 150 seconds shows "2". 7199 seconds is still bucket 2 and
        // shows "119", while 7200 moves to bucket 3 and shows "2".
        switch (bucket(this.seconds)) {
            case 0:
                // Zero or negative input gives an empty value, so format returns a space followed
                // by the not-available text.
                return "";

            case 1:
                return String.format(
                    "%d",
                    this.seconds
                );

            case 2:
                return String.format(
                    "%d",
                    (int) Math.floor(this.seconds / 60)
                );

            case 3:
                return String.format(
                    "%d",
                    (int) Math.floor(this.seconds / 3600)
                );

            default:
                return String.format(
                    "%d",
                    (int) Math.floor(this.seconds / 3600)
                );
        }
    }

    public String formatUnit(Context context) {
        switch (bucket(this.seconds)) {
            case 0:
                return context.getResources().getString(R.string.NOT_AVAILABLE);

            case 1:
                if (this.seconds == 1)
                    return context.getResources().getString(R.string.SECOND);
                return context.getResources().getString(R.string.SECONDS);

            case 2:
                if ((int) Math.floor(this.seconds / 60) == 1)
                    return context.getResources().getString(R.string.MINUTE);
                return context.getResources().getString(R.string.MINUTES);

            case 3:
                // Only exactly one hour takes the singular; any other hour count falls through
                // into the plural default.
                if ((int) Math.floor(this.seconds / 3600) == 1)
                    return context.getResources().getString(R.string.HOUR);

            default:
                return context.getResources().getString(R.string.HOURS);
        }
    }
}
