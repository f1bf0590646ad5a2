/*
 * mustSchedule passes jobs straight on, without the library's validation or its exception on
 * failure.
 */
package com.firebase.jobdispatcher;

/**
 * Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher (the library is not served here):
 * makes job builders and hands built jobs to its driver.
 */
public final class FirebaseJobDispatcher {
    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Schedules the job through the driver. */
    public void mustSchedule(Job job) {
        driver.schedule(job);
    }
}
