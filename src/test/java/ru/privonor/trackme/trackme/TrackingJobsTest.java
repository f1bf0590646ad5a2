/*
 * Robolectric tests that drive the tracking jobs against the local server from TestSupport. setUp
 * wipes the app, starts the server and signs in a fresh user. It then sets the prefs as if
 * tracking were on with a 5-minute interval, grants location permissions and collects both
 * UI-refresh local broadcasts into one list. fix() fires the scheduled alarm, runs the
 * LocationService it starts, feeds it one simulated GPS location and waits until a point row
 * appears. Each test then checks the database, prefs, broadcasts, server records or the next
 * alarm, and last() picks the newest broadcast of a given action.
 */
package ru.privonor.trackme.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import example.server.ServerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.privonor.trackme.trackme.db.LocationPoint;
import ru.privonor.trackme.trackme.db.LocationPointDao;
import ru.privonor.trackme.trackme.db.locationsdb;

/** The tracking jobs: a fix taken, sent or cached, the cache flushed, the watchdog, registration. */
@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * nanoTime makes the user and session unique per test instance, so the server's per-user and
     * per-session lists hold only this test's data.
     */
    private final String user = "tracker" + System.nanoTime() + "@mail.example";
    private final String session = "session-" + System.nanoTime();
    private ServerState server;
    private LocationPointDao points;
    /**
     * Both refresh actions land here in arrival order; last() searches it from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.resetApp();
        server = TestSupport.startServer();
        TestSupport.signIn(user);
        // A 5-minute interval sets the next-alarm time checked in the first test;
        // firstTimeGettingPosition starts true so that test can see a fix clear it.
        TestSupport.prefs().edit().putBoolean("currentlyTracking", true).putString("sessionID", session)
                .putBoolean("firstTimeGettingPosition", true).putInt("intervalInMinutes", 5).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        points = locationsdb.getDatabase(app).locationPointDao();
        // One receiver is registered under both filters.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("ru.privonor.trackme.trackme.LocationService.UIRefresh"));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("ru.privonor.trackme.trackme.LMInfoService.UIRefresh"));
    }

    /** The alarm fires, LocationService takes one fix; returns once it has stored the point. */
    private void fix(double latitude, double longitude, double altitude) {
        // Both types are counted so the wait below ends whether the fix is sent (type 0) or cached
        // offline (type 1).
        int before = points.countByType(0) + points.countByType(1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Arms the alarm first, so there is always a scheduled alarm for the next line to fire.
        CommonFunctions.getInstance(app).startAlarm();
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        // Running the main looper delivers the fired alarm, which leads to the service start read
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records startService calls and does not run them, so the service is
        // built and started here with the recorded intent.
        Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setSpeed(10);
        location.setAccuracy(5);
        // Wall-clock time and elapsed-realtime are both set to now, so the fix is stamped as
        // current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Waits rather than asserting at once, because the point may be written after
        // simulateLocation returns.
        TestSupport.waitFor(() -> points.countByType(0) + points.countByType(1) > before);
    }

    /**
     * Returns the newest broadcast with this action, or null if none arrived; callers read extras
     * from it straight away.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void aFixWhileTrackingIsStoredSentShownAndTheNextAlarmArmed() {
        // Taken before the fix, so the expected trigger is start + 300000 ms; the 5000 ms
        // tolerance below covers the time the fix takes.
        long start = System.currentTimeMillis();
        fix(59.9000, 30.3000, 12.5);

        // Type 0 holds the point that was sent; type 1, the cache, stays empty while online.
        List<LocationPoint> sent = points.getPointsByType(0);
        assertEquals(1, sent.size());
        assertEquals(0, points.countByType(1));
        assertEquals(session, sent.get(0).sessionId);
        assertEquals(1, TestSupport.prefs().getInt("trackPointsTotal", 0));
        assertEquals(12.5f, TestSupport.prefs().getFloat("currentHeightInMeters", 0), 0);
        assertFalse(TestSupport.prefs().getBoolean("firstTimeGettingPosition", true));
        Intent sats = last("ru.privonor.trackme.trackme.LMInfoService.UIRefresh");
        assertTrue(sats.getBooleanExtra("ru.privonor.trackme.trackme.LMInfoService.UIUPDATE", false));

        List<Map<String, String>> uploaded = server.points(user, session);
        assertEquals(1, uploaded.size());
        // The server keeps values as strings: 59.9000 arrives as "59.9", and the altitude 12.5
        // arrives in extrainfo.
        assertEquals("59.9", uploaded.get(0).get("latitude"));
        assertEquals("12.5", uploaded.get(0).get("extrainfo"));

        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertNotNull(next);
        assertTrue(Math.abs(next.getTriggerAtMs() - (start + 5 * 60 * 1000)) < 5000);

        // The second fix, 0.001 degrees of latitude (about 111 m) further north, adds its distance.
        fix(59.9010, 30.3000, 14);
        Intent shown = last("ru.privonor.trackme.trackme.LocationService.UIRefresh");
        assertEquals(2, shown.getIntExtra("ru.privonor.trackme.trackme.LocationService.UIPOINTSTOTAL", 0));
        float metres = shown.getFloatExtra("ru.privonor.trackme.trackme.LocationService.UIDISTANCETOTAL", 0);
        // Expected about 111.4 m, with a 1 m tolerance.
        assertEquals(111.4, metres, 1);
        assertEquals(14f, shown.getFloatExtra("ru.privonor.trackme.trackme.LocationService.UIHEIGHTCURRENT", 0), 0);
        // The server's distance is the distance in metres divided by 1609, e.g. 111.4 / 1609 ≈
        // 0.0692.
        assertEquals(metres / 1609, Double.parseDouble(server.points(user, session).get(1).get("distance")), 0.001);
    }

    @Test
    public void withoutNetworkTheFixIsCachedAndSentLaterOnlyOnceTheServerTookIt() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so it can be restored later; null means offline.
        Object online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        fix(59.9, 30.3, 10);
        // Offline, the point goes to type 1 (cached) and nothing reaches the server.
        assertEquals(1, points.countByType(1));
        assertEquals(0, points.countByType(0));
        assertTrue(server.points(user, session).isEmpty());

        shadowOf(cm).setActiveNetworkInfo((android.net.NetworkInfo) online);
        String uploadUrl = TestSupport.prefs().getString("defaultUploadWebsite", null);
        // An upload the server refuses keeps the point in the cache.
        TestSupport.prefs().edit().putString("defaultUploadWebsite", "https://trackme.example/track/api.php/api/nowhere/").commit();
        CommonFunctions.getInstance(app).sendCachedLocations();
        // idleFor runs main-looper work delayed by up to 600 ms, which a scheduled upload may
        // need.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Waits until the server has seen the refused request before checking that the cache is
        // untouched.
        TestSupport.waitFor(() -> server.lastRequest("nowhere/") != null);
        TestSupport.waitFor(() -> true, 300);
        assertEquals(1, points.countByType(1));

        // With the real URL back, the cache must drain and the server must hold exactly one point,
        // not a duplicate.
        TestSupport.prefs().edit().putString("defaultUploadWebsite", uploadUrl).commit();
        CommonFunctions.getInstance(app).sendCachedLocations();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestSupport.waitFor(() -> points.countByType(1) == 0);
        assertEquals(1, server.points(user, session).size());
    }

    @Test
    public void theWatchdogRearmsTheAlarmOnlyWhileTracking() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        MyJobService watchdog = Robolectric.buildService(MyJobService.class).create().get();
        // The job parameters are given as a lambda that supplies the tag.
        watchdog.onStartJob(() -> "Watchdog-tag");
        // getNextScheduledAlarm removes the alarm it returns, so the null check below sees only
        // what the second run scheduled.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        TestSupport.prefs().edit().putBoolean("currentlyTracking", false).commit();
        watchdog.onStartJob(() -> "Watchdog-tag");
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void registrationMakesTheUserAndThisDeviceKnown() {
        String other = "new" + System.nanoTime() + "@mail.example";
        CommonFunctions.getInstance(app).registerUser(other);
        // The appID the registration used is read back; the server must map it to itself under the
        // new user.
        String appId = TestSupport.prefs().getString("appID", "");
        TestSupport.waitFor(() -> server.devices(other).containsKey(appId));
        assertEquals(appId, server.devices(other).get(appId));
    }

    @Test
    public void cancelAlarmCancelsItAndStopsARunningLocationService() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        CommonFunctions.getInstance(app).startAlarm();
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Fakes a running LocationService so cancelAlarm finds one to stop.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocationService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        CommonFunctions.getInstance(app).cancelAlarm();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Robolectric records stopService calls, so the stopped component can be read back here.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void satelliteStatusReachesThePrefsAndTheControlScreen() {
        Robolectric.buildService(LMInfoService.class).create().startCommand(0, 1);
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int i = 1; i <= 8; i++) {
            // Eight GPS satellites with ids 1 to 8; the usedInFix argument (i <= 5) is true for
            // the first five, which gives the 8 and 5 checked below.
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, i <= 5, false, 0, false, 0);
        }
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(status.build());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(8, TestSupport.prefs().getInt("lastSatsNo", 0));
        assertEquals(5, TestSupport.prefs().getInt("lastSatsUsed", 0));
        Intent shown = last("ru.privonor.trackme.trackme.LMInfoService.UIRefresh");
        assertEquals(8, shown.getIntExtra("ru.privonor.trackme.trackme.LMInfoService.UISATNO", 0));
        assertEquals(5, shown.getIntExtra("ru.privonor.trackme.trackme.LMInfoService.UISATUSED", 0));
        // Unlike after a location fix (see the first test), a satellite update sends UIUPDATE as
        // false.
        assertFalse(shown.getBooleanExtra("ru.privonor.trackme.trackme.LMInfoService.UIUPDATE", true));
    }
}
