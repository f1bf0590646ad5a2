package com.firebase.jobdispatcher;

/**
 * Stand-in for firebase-jobdispatcher's JobTrigger (the library is not served here): when a job
 * may run. Made by Trigger.
 */
public class JobTrigger {
    private JobTrigger() {
    }

    /** Run between windowStart and windowEnd seconds after scheduling (for a recurring job, in
     *  every period of windowEnd seconds). */
    public static final class ExecutionWindowTrigger extends JobTrigger {
        private final int windowStart;
        private final int windowEnd;

        ExecutionWindowTrigger(int windowStart, int windowEnd) {
            this.windowStart = windowStart;
            this.windowEnd = windowEnd;
        }

        public int getWindowStart() {
            return windowStart;
        }

        public int getWindowEnd() {
            return windowEnd;
        }
    }
}
