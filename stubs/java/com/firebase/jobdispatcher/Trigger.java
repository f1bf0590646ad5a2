package com.firebase.jobdispatcher;

/**
 * Stand-in for firebase-jobdispatcher's Trigger (the library is not served here): makes the
 * triggers the app gives its jobs.
 */
public final class Trigger {
    private Trigger() {
    }

    /** @throws IllegalArgumentException if the window starts before 0 or ends before it starts */
    public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("Invalid execution window: " + windowStart + " to " + windowEnd + " s");
        }
        return new JobTrigger.ExecutionWindowTrigger(windowStart, windowEnd);
    }
}
