package com.belrato.soler;

import android.content.Context;

/**
 * Builds a waiting-time text from best-case and worst-case estimates in seconds.
 */
public class TimeRangeFormatter extends TimeScale {
    private final int best;
    private final int worst;

    TimeRangeFormatter(int best, int worst) {
        this.best = best;
        this.worst = worst;
    }

    public String formatRange(Context context) {
        // No usable worst-case estimate
        if (!hasValue()) {
            return context.getString(R.string.NOT_AVAILABLE);
        }

        // Special case: no best-case estimate, "less than <worst>"
        if (bucket(best) == 0) {
            DurationFormatter worstFormatter = new DurationFormatter(worst);

            return String.format(
                context.getString(R.string.LESS_THAN),
                worstFormatter.format(context)
            );
        }

        DurationFormatter bestFormatter = new DurationFormatter(best);
        DurationFormatter worstFormatter = new DurationFormatter(worst);

        // Best/Worst in different time buckets -  "5 minutes - 2 hours", "5 seconds - 2 minutes"
        if (bestFormatter.bucket(best) != worstFormatter.bucket(worst)) {
            return String.format(
                context.getString(R.string.BETWEEN_X_Y),
                bestFormatter.format(context),
                worstFormatter.format(context)
            );
        }

        String bestValueString = bestFormatter.formatValue(context);
        String worstValueString = worstFormatter.formatValue(context);

        // Best and worst are equal value
        if (bestValueString.contentEquals(worstValueString)) {
            return worstFormatter.format(context);
        }

        // Best/Worst, both on the same time bucket -  "5-10 minutes", "50-55 seconds"
        return String.format(
            context.getString(R.string.BETWEEN_X_Y),
            bestValueString,
            worstFormatter.format(context)
        );
    }

    public boolean hasValue() {
        return bucket(worst) != 0;
    }
}
