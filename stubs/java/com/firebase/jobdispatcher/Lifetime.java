package com.firebase.jobdispatcher;

/**
 * Stand-in for firebase-jobdispatcher's Lifetime (the library is not served here): how long a
 * scheduled job stays scheduled.
 */
public final class Lifetime {
    /** Until the device reboots (the default). */
    public static final int UNTIL_NEXT_BOOT = 1;
    /** Across reboots. */
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
