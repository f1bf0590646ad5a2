/*
 * Scheduled jobs sit in one static map shared by every driver instance for the whole process,
 * where the library would pass them to Google Play services.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for firebase-jobdispatcher's GooglePlayDriver (the library is not served here, and the
 * scheduler it talks to is Google Play services, which this host lacks). It does the scheduler's
 * part: a scheduled job is recorded under its tag in getScheduledJobs() (a job with a tag already
 * there replaces it only if it says setReplaceCurrent(true)), and a job whose execution window
 * opens at once (start 0) is started at once, as the scheduler would start it: an intent to the
 * job's service carrying the tag. Later runs of a recurring job are the host's to start, with the
 * same intent.
 */
public final class GooglePlayDriver implements Driver {
    private static final Map<String, Job> SCHEDULED = Collections.synchronizedMap(new LinkedHashMap<>());

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void schedule(Job job) {
        synchronized (SCHEDULED) {
            if (!job.shouldReplaceCurrent() && SCHEDULED.containsKey(job.getTag())) {
                return;
            }
            SCHEDULED.put(job.getTag(), job);
        }
        JobTrigger trigger = job.getTrigger();
        if (trigger instanceof JobTrigger.ExecutionWindowTrigger
                && ((JobTrigger.ExecutionWindowTrigger) trigger).getWindowStart() == 0) {
            context.startService(new Intent().setClassName(context, job.getService())
                    .putExtra(JobService.EXTRA_TAG, job.getTag()));
        }
    }

    /** Not in the library: the scheduled jobs by tag, in scheduling order (read-only, live). */
    public static Map<String, Job> getScheduledJobs() {
        return Collections.unmodifiableMap(SCHEDULED);
    }
}
