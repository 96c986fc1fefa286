package com.belrato.soler;

public abstract class TimeScale {
    // Classifies a duration in seconds: 0 none, 1 seconds, 2 minutes (below two hours), 3 hours
    int bucket(int seconds) {
        if (seconds <= 0)
            return 0;
        if (seconds < 60)
            return 1;
        // 60*60*2 = 7200, so durations up to 119 minutes stay in the minutes bucket.
        if (seconds < 60*60*2)
            return 2;
        return 3;
    }
}
