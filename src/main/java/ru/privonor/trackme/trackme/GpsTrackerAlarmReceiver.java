/*
 * Turns each tracking alarm broadcast into a start of LocationService, which takes one fix and,
 * while tracking, arms the next alarm.
 */
package ru.privonor.trackme.trackme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the tracking alarm that CommonFunctions.startAlarm() (and after each fix,
 * LocationService) sets, and starts LocationService to take the next fix.
 */
public class GpsTrackerAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Alarm receiver", "Tracking alarm fired");
        // A start while a fix is still pending adds no second request.
        context.startService(new Intent(context, LocationService.class));
    }
}
