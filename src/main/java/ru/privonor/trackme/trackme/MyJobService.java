/*
 * Runs as a watchdog job. It reads the tracking state, interval and upload site from shared
 * preferences, and while tracking is on it re-arms the alarm that wakes GpsTrackerAlarmReceiver.
 * When a network is connected it asks CommonFunctions to send the cached locations.
 * CommonFunctions.getInstance is called first so that requireInstance later finds an instance. All
 * work finishes synchronously inside onStartJob.
 */
package ru.privonor.trackme.trackme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService {
    private String uploadWebsite;
    int intervalMinutes;
    boolean currentlyTracking;
    AlarmManager alarmManager;
    PendingIntent alarmPendingIntent;
    Intent alarmIntent;

    public MyJobService() {
    }

    /**
     * False when there is no active network; otherwise true while the active network is connected
     * or connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() == null) {
            return false;
        } else return cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        Log.d("Watchdog timer job", "Maintenance thread fired");
        CommonFunctions.getInstance(getApplicationContext());
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
        currentlyTracking = sharedPref.getBoolean("currentlyTracking", false);
        intervalMinutes = sharedPref.getInt("intervalInMinutes", 1);
        // The field itself is the fallback, so a first run with no stored site leaves it null.
        uploadWebsite = sharedPref.getString("defaultUploadWebsite", uploadWebsite);
        Context context = getApplicationContext();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (currentlyTracking) { // If tracking and alarm might not have been set yet - set it.
            Log.d("Watchdog timer job", "Setting maintenance alarm from Watchdog timer");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                alarmIntent = new Intent(context, GpsTrackerAlarmReceiver.class);
                alarmIntent.setAction("ru.privonor.trackme.alarmreceiver");
                // Same receiver, action and request code 2002 on every run, with
                // FLAG_UPDATE_CURRENT, so each run reuses one pending intent and replaces the
                // earlier alarm rather than adding another.
                alarmPendingIntent = PendingIntent.getBroadcast(context, 2002, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // One-shot alarm clock at now plus the interval; 5 minutes gives 300000 ms ahead,
                // and it fires once.
                AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + (intervalMinutes * 60 * 1000), alarmPendingIntent);
                alarmManager.setAlarmClock(ac, alarmPendingIntent);
            } else {
                alarmIntent = new Intent(context, GpsTrackerAlarmReceiver.class);
                alarmIntent.setAction("ru.privonor.trackme.alarmreceiver");
                alarmPendingIntent = PendingIntent.getBroadcast(context, 2002, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Older releases use a repeating wakeup alarm that first fires immediately and
                // then once every interval.
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), intervalMinutes * 60 * 1000, alarmPendingIntent);
            }
        }

        if (isOnline()) { // check and save the locations cache while connected to network
            Log.d("Watchdog timer job", "Checking and saving locations cache. Online state.");
            CommonFunctions.requireInstance().sendCachedLocations();
        }

        // False tells the dispatcher that no work is still running for this job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // False means a stopped job is not rescheduled.
        return false;
    }
}
