/*
 * Registers a single GnssStatus callback on the main looper when started. On each status update it
 * counts the satellites used in the fix, stores both counts in the prefs and broadcasts them
 * through broadcastSatInfo. LocationService reuses broadcastSatInfo with update true after a
 * session's first fix, so the screen reads the same stored counts from either source. onDestroy
 * removes the callback.
 */
package ru.privonor.trackme.trackme;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Follows the device's satellite status: keeps the number of satellites in view and used in the
 * fix in the prefs (lastSatsNo, lastSatsUsed) and tells the control screen through the
 * ru.privonor.trackme.trackme.LMInfoService.UIRefresh broadcast.
 */
public class LMInfoService extends Service {

    private LocationManager locationManager;
    /**
     * Non-null exactly when the callback is registered; locationManager is set in the same step.
     */
    private GnssStatus.Callback gnssCallback;

    /**
     * Sends the satellite counts kept in the prefs to the control screen. With update set, the
     * screen also reloads its statistics and restarts its timer.
     */
    static void broadcastSatInfo(Context context, boolean update) {
        // The counts are read back from the prefs rather than passed in, so callers send the
        // latest stored values, or 0 before any status arrives.
        SharedPreferences prefs = context.getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
        Intent intent = new Intent("ru.privonor.trackme.trackme.LMInfoService.UIRefresh");
        intent.putExtra("ru.privonor.trackme.trackme.LMInfoService.UISATNO", prefs.getInt("lastSatsNo", 0));
        intent.putExtra("ru.privonor.trackme.trackme.LMInfoService.UISATUSED", prefs.getInt("lastSatsUsed", 0));
        intent.putExtra("ru.privonor.trackme.trackme.LMInfoService.UIUPDATE", update);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated starts do not register twice. Before Android N (API 24) nothing is registered
        // and the service only stays started.
        if (gnssCallback == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            gnssCallback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    // For example, 12 satellites reported with 7 marked usedInFix store lastSatsNo
                    // 12 and lastSatsUsed 7.
                    int used = 0;
                    for (int i = 0; i < status.getSatelliteCount(); i++) {
                        if (status.usedInFix(i)) {
                            used++;
                        }
                    }
                    Log.d("LMInfoService", "Satellites: " + used + " of " + status.getSatelliteCount());
                    // apply() updates the in-memory prefs at once, so the broadcast just below
                    // already reads the new counts.
                    getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE).edit()
                            .putInt("lastSatsNo", status.getSatelliteCount())
                            .putInt("lastSatsUsed", used)
                            .apply();
                    broadcastSatInfo(LMInfoService.this, false);
                }
            };
            // A main-looper Handler delivers every status update on the main thread.
            locationManager.registerGnssStatusCallback(gnssCallback, new Handler(Looper.getMainLooper()));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (gnssCallback != null) {
            locationManager.unregisterGnssStatusCallback(gnssCallback);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
