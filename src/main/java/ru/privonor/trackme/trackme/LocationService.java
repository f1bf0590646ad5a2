/*
 * Takes exactly one fix per start. onStartCommand requests updates and the first onLocationChanged
 * removes them; waitingForFix, shared by both and by onDestroy, keeps a second request or a late
 * update from adding a point. The fix is folded into the prefs statistics, the next alarm is
 * armed, and the point is uploaded or cached. store is the only path to stopSelf, so the service
 * ends only after the point is kept.
 */
package ru.privonor.trackme.trackme;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ru.privonor.trackme.trackme.db.LocationPoint;
import ru.privonor.trackme.trackme.db.locationsdb;

/**
 * Started by the tracking alarm: takes one location fix, updates the session's statistics in the
 * prefs, uploads the point (speed in mph and distance in miles, which the track view converts with
 * its 1.6 factor), keeps it in locationpoints as sent (pType 0) or cached (pType 1), tells the
 * control screen, and while tracking arms the next alarm intervalInMinutes ahead.
 */
public class LocationService extends Service implements LocationListener {

    private LocationManager locationManager;
    /**
     * True from the update request until the first fix is taken.
     */
    private boolean waitingForFix;

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while waiting does nothing; the pending fix serves it.
        if (!waitingForFix) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            Log.d("LocationService", "Waiting for a fix from " + provider);
            waitingForFix = true;
            // Zero time and distance limits let the first update end the wait; updates arrive on
            // the main thread.
            locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
        }
        // The service is not restarted if killed; the next alarm is only armed after a fix.
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!waitingForFix) {
            return;
        }
        waitingForFix = false;
        // Updates are removed before processing, and a late update that still arrives is dropped
        // by the check above.
        locationManager.removeUpdates(this);

        SharedPreferences prefs = getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
        // true marks a new session, so the distance is not extended from the previous session's
        // last point.
        boolean firstFix = prefs.getBoolean("firstTimeGettingPosition", false);
        float totalDistance = prefs.getFloat("totalDistanceInMeters", 0);
        // Coordinates are kept as the raw bits of the double, since the prefs store no doubles,
        // and are decoded back here.
        if (!firstFix && prefs.contains("previousLatitude")) {
            Location previous = new Location(location.getProvider());
            previous.setLatitude(Double.longBitsToDouble(prefs.getLong("previousLatitude", 0)));
            previous.setLongitude(Double.longBitsToDouble(prefs.getLong("previousLongitude", 0)));
            // distanceTo gives metres; for example, a fix 120 m from the last one raises 1500 to
            // 1620.
            totalDistance += location.distanceTo(previous);
        }
        // The point count grows here even if the upload later fails, and clearing
        // firstTimeGettingPosition lets the next fix add distance.
        prefs.edit()
                .putFloat("totalDistanceInMeters", totalDistance)
                .putInt("trackPointsTotal", prefs.getInt("trackPointsTotal", 0) + 1)
                .putFloat("currentHeightInMeters", (float) location.getAltitude())
                .putLong("previousLatitude", Double.doubleToLongBits(location.getLatitude()))
                .putLong("previousLongitude", Double.doubleToLongBits(location.getLongitude()))
                .putBoolean("firstTimeGettingPosition", false)
                .apply();

        // Local device time; the URL encoding below turns the space into + and each colon into
        // %3A.
        DateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formater.setTimeZone(TimeZone.getDefault());
        String date = formater.format(new Date(location.getTime()));
        try {
            date = URLEncoder.encode(date, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        // Speed goes from m/s to mph (10 m/s gives 22.369) and distance from metres to miles (3218
        // m gives 2.0); the last argument is replaced in store.
        final LocationPoint point = new LocationPoint(prefs.getString("userName", ""), location.getLongitude(),
                location.getLatitude(), location.getSpeed() * 2.2369, location.getAccuracy(), location.getAltitude(),
                totalDistance / 1609, location.getBearing(), location.getProvider(), prefs.getString("appID", ""),
                prefs.getString("sessionID", ""), date, 0);

        // On a session's first fix the screen reloads its statistics and restarts its timer, using
        // the stored satellite counts.
        if (firstFix) {
            LMInfoService.broadcastSatInfo(this, true);
        }
        // Armed before the upload, so the interval runs from the fix, not from the end of the
        // upload.
        if (prefs.getBoolean("currentlyTracking", false)) {
            armNextAlarm(prefs.getInt("intervalInMinutes", 1));
        }

        // With no network the point is cached at once and no upload is tried.
        if (!CommonFunctions.getInstance(this).isNetworkAvailable()) {
            store(point, 1);
            return;
        }
        final String uploadUrl = prefs.getString("defaultUploadWebsite", getString(R.string.default_upload_website));
        final RequestParams params = new RequestParams();
        params.put("date", point.date);
        params.put("latitude", Double.toString(point.latitude));
        params.put("longitude", Double.toString(point.longitude));
        params.put("speed", Double.toString(point.speed));
        params.put("locationmethod", point.locMethod);
        params.put("distance", Double.toString(point.distance));
        params.put("username", point.userLogin);
        params.put("phonenumber", point.phoneNumber);
        params.put("sessionid", point.sessionId);
        params.put("accuracy", Double.toString(point.accuracy));
        params.put("extrainfo", Double.toString(point.altitude));
        params.put("eventtype", "");
        params.put("direction", Float.toString(point.direction));
        // send is a form POST; the handler is created on the main looper, so store runs there too.
        ApiRequest.send(uploadUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ApiRequest.logResponse("LocationService", "sendLocationDataToWebsite - success", uploadUrl, params, responseBody, headers, statusCode, null);
                // Only a successful response marks the point as sent; every failure keeps it as
                // cached (1).
                store(point, 0);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ApiRequest.logResponse("LocationService", "sendLocationDataToWebsite - failure", uploadUrl, params, responseBody, headers, statusCode, error);
                store(point, 1);
            }
        });
    }

    /**
     * Keeps the point as sent (0) or cached (1), tells the control screen and ends the service.
     */
    private void store(LocationPoint point, int pType) {
        // Overrides the 0 given to the constructor in onLocationChanged.
        point.pType = pType;
        locationsdb.getDatabase(this).locationPointDao().insert(point);
        SharedPreferences prefs = getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
        // The totals are read back from the prefs, which onLocationChanged already updated for
        // this point.
        Intent intent = new Intent("ru.privonor.trackme.trackme.LocationService.UIRefresh");
        intent.putExtra("ru.privonor.trackme.trackme.LocationService.UIPOINTSTOTAL", prefs.getInt("trackPointsTotal", 0));
        intent.putExtra("ru.privonor.trackme.trackme.LocationService.UIDISTANCETOTAL", prefs.getFloat("totalDistanceInMeters", 0));
        intent.putExtra("ru.privonor.trackme.trackme.LocationService.UIHEIGHTCURRENT", prefs.getFloat("currentHeightInMeters", 0));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        stopSelf();
    }

    /**
     * The same alarm as CommonFunctions.startAlarm() (receiver, action, request code 2002), set
     * intervalInMinutes ahead.
     */
    private void armNextAlarm(int intervalInMinutes) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(this, GpsTrackerAlarmReceiver.class);
        alarmIntent.setAction("ru.privonor.trackme.alarmreceiver");
        // The same request code and action with FLAG_UPDATE_CURRENT replace any pending tracking
        // alarm rather than adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 2002, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A one-shot wall-clock alarm; for example, an interval of 5 fires 300000 ms from now.
            // The int product holds up to 35791 minutes.
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(
                    System.currentTimeMillis() + (intervalInMinutes * 60 * 1000), pendingIntent), pendingIntent);
        } else {
            // Before Lollipop a repeating alarm is set with its first trigger at the current
            // elapsed time.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), intervalInMinutes * 60 * 1000, pendingIntent);
        }
    }

    @Override
    public void onDestroy() {
        // Stopping before a fix arrives cancels the outstanding request.
        if (waitingForFix) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
