// Stand-in for the core SDK (com.instabug.library), which can't be had: the backend refused a request as over its rate limit (HTTP 429).
package com.instabug.library.networkv2;

public class RateLimitedException extends Exception {
    private final int periodMinutes;

    public RateLimitedException(int periodMinutes) {
        super("Rate limited for " + periodMinutes + " minute(s)");
        this.periodMinutes = periodMinutes;
    }

    /** How long to hold off, in minutes. */
    public int getPeriod() {
        return periodMinutes;
    }
}
