package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for firebase-jobdispatcher's JobService (the library is not served here): the Android
 * Service that runs a scheduled job. Started with an intent carrying the job's tag (as
 * GooglePlayDriver starts it), it calls onStartJob with that job's parameters. A job for which
 * onStartJob answers false is done; one for which it answers true is still running, and is told
 * onStopJob if the service is destroyed first. The service stops itself when no job is running.
 */
public abstract class JobService extends Service {
    /** The intent extra holding the job's tag. */
    public static final String EXTRA_TAG = "tag";

    private final Map<String, JobParameters> running = new LinkedHashMap<>();

    /** Runs the job; answers whether work is still going on. */
    public abstract boolean onStartJob(JobParameters job);

    /** The job is stopped before it finished; answers whether it should be retried. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        final String tag = intent == null ? null : intent.getStringExtra(EXTRA_TAG);
        if (tag != null) {
            JobParameters job = () -> tag;
            if (onStartJob(job)) {
                running.put(tag, job);
            }
        }
        if (running.isEmpty()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (JobParameters job : running.values()) {
            onStopJob(job);
        }
        running.clear();
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // A job reaches this service only through a started intent's tag extra, and binding gives
        // null. The library's JobService answers onBind with a binder, and its jobs are delivered
        // through that binder.
        return null;
    }
}
