/*
 * Drives MainActivity's Control tab as a user and the system would. The tests grant or deny
 * permissions through Dexter's screen, fire the tracking alarm, run the location and satellite
 * services by hand and feed them simulated fixes. Each test starts from a reset app, a running
 * server and a fresh signed-in user. Call order matters: openMain or startTracking must set screen
 * and main before text, imageOf, control or resume are used, and fix needs the alarm that starting
 * tracking schedules. Stats, map, stored points and server requests are then read back.
 */
package ru.privonor.trackme.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.karumi.dexter.DexterActivity;

import example.server.ServerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.privonor.trackme.trackme.db.LocationPoint;
import ru.privonor.trackme.trackme.db.LocationPointDao;
import ru.privonor.trackme.trackme.db.locationsdb;

/** The Control tab's jobs, driven through MainActivity as the user and the host would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = TestSupport.PictureShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // LEGACY leaves the window GONE, and the timer would not tick
public class ControlJobsTest {

    /**
     * Granting the whole array includes background location; the first test grants only the first
     * two entries.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, "android.permission.ACCESS_BACKGROUND_LOCATION"};

    private final Application app = RuntimeEnvironment.getApplication();
    private ServerState server;
    private String user;
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        server = TestSupport.startServer();
        // A new user per test keeps one test's points and share requests apart from another's on
        // the server.
        user = "x" + System.nanoTime() + "@mail.example";
        TestSupport.signIn(user);
    }

    @Test
    public void playAsksForLocationPermissionsThenStartsTracking() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing granted, opening the screen shows a dialog explaining the location request.
        assertTrue(dialogText().contains(app.getString(R.string.permission_banner_0)));

        // Denying in Dexter leads to a second dialog, whose positive button opens this package's
        // page in the system settings.
        answerDexter(false);
        assertTrue(dialogText().contains(app.getString(R.string.dialog_permission_message)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // No alarm is scheduled while permissions are missing, so tracking has not started.
        assertNull(alarms().peekNextScheduledAlarm());

        // Fine and coarse location granted in the settings: Android 11 and later refuse background
        // location asked with them, so play asks for no more and starts tracking.
        shadowOf(app).grantPermissions(LOCATION[0], LOCATION[1]);
        // The second play click, now with fine and coarse granted, schedules the alarm and stores
        // a new session.
        main.findViewById(R.id.fab).performClick();
        answerDexter(false);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(GpsTrackerAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The alarm is due within a second of now, so the first fix is asked for at once.
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 1000);
        assertTrue(TestSupport.prefs().getBoolean("currentlyTracking", false));
        // The session id must match the 36-character hex-and-hyphen form of a UUID string.
        assertTrue(TestSupport.prefs().getString("sessionID", "").matches("[0-9a-f-]{36}"));
        assertEquals("00:00:00", text(R.id.elapsedTimer));
        assertEquals("0", text(R.id.totalPonts));
        assertEquals("0.000 Km", text(R.id.totalDistance));
        assertEquals(R.drawable.ic_pause_black_24dp, imageOf(R.id.fab));
    }

    @Test
    public void eachRecordedFixShowsInTheStatsAndOnTheMap() {
        startTracking();
        fix(55.75, 37.61, 150);
        fix(55.76, 37.62, 160);
        // With no active network, the third fix cannot be sent and is cached instead.
        offline();
        fix(55.77, 37.63, 170);

        float[] d1 = new float[1], d2 = new float[1];
        Location.distanceBetween(55.75, 37.61, 55.76, 37.62, d1);
        Location.distanceBetween(55.76, 37.62, 55.77, 37.63, d2);
        assertEquals("3", text(R.id.totalPonts));
        // Three fixes make two legs, each measured with Location.distanceBetween. The cached third
        // fix still counts toward both the points and the distance.
        assertEquals(String.format("%.3f Km", (d1[0] + d2[0]) / 1000), text(R.id.totalDistance));
        assertEquals("170.0 M", text(R.id.currentHeight));
        // One point waits in the cache, the offline one, while the server holds the two that were
        // sent.
        assertEquals("1", text(R.id.cacheSize));
        assertEquals(2, server.points(user, TestSupport.prefs().getString("sessionID", "")).size());

        com.google.android.gms.maps.GoogleMap map = control().map;
        // Each fix adds a marker. The lines split at the cache: the offline fix forms its own
        // track-coloured line, and the two sent fixes form a blue one.
        assertEquals(3, map.getMarkers().size());
        List<Polyline> lines = map.getPolylines();
        assertEquals(2, lines.size());
        assertEquals(Arrays.asList(new LatLng(55.77, 37.63)), lines.get(0).getPoints());
        assertEquals(app.getColor(R.color.colorTrack), lines.get(0).getColor());
        assertEquals(Arrays.asList(new LatLng(55.75, 37.61), new LatLng(55.76, 37.62)), lines.get(1).getPoints());
        assertEquals(app.getColor(R.color.colorblue), lines.get(1).getColor());
        // The camera is on the last sent fix, the second one, not on the cached third.
        assertEquals(55.76, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(37.62, map.getCameraPosition().target.longitude, 1e-6);

        // Paused and resumed, then stopped: the screen no longer hears the fixes.
        resume();
        // After pause and stop the screen no longer listens, so another fix leaves the count at 3.
        screen.pause().stop();
        fix(55.78, 37.64, 180);
        assertEquals("3", text(R.id.totalPonts));
    }

    @Test
    public void playAgainStopsTracking() {
        startTracking();
        fix(55.75, 37.61, 150);
        fireAlarm();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocationService.class);
        // LocationService is reported as running, which gives stopping tracking a service to stop
        // and lets getNextStoppedService see it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));

        main.findViewById(R.id.fab).performClick();
        // Play while tracking cancels the alarm, stops the service, leaves no type 0 points and
        // resets the stats and the icon.
        answerDexter(true);
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, dao().getPointsByType(0).size());
        assertFalse(TestSupport.prefs().getBoolean("currentlyTracking", true));
        assertEquals("0", text(R.id.totalPonts));
        assertEquals("0.000 Km", text(R.id.totalDistance));
        assertEquals("0.0 M", text(R.id.currentHeight));
        assertEquals(R.drawable.ic_play_arrow_black_24dp, imageOf(R.id.fab));
    }

    @Test
    public void resumingWhileTrackingRestartsTheTimerFromTheSessionStart() {
        trackingLeftByAnEarlierRun();
        openMain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The session started 90 s ago, and one more second passes: 90 + 1 = 91 s, which shows as
        // 00:01:31. The regex allows 00:01:30 to 00:01:39, because the exact start falls somewhere
        // within that second.
        assertTrue(text(R.id.elapsedTimer), text(R.id.elapsedTimer).matches("00:01:3\\d"));
    }

    @Test
    public void satellitesShowAndTheFirstFixRestartsTheTimer() {
        startTracking();
        // With no fix yet, the timer counts from the start of tracking, so 30 s of looper time
        // gives 00:00:30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("00:00:30", text(R.id.elapsedTimer));

        // The satellite service is taken from the intents the app started, then created and
        // started by hand.
        Robolectric.buildService(LMInfoService.class, startedService(LMInfoService.class)).create().startCommand(0, 1);
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int i = 0; i < 8; i++) {
            // Adds eight GPS satellites; the first five (i < 5) are marked as used in the fix, and
            // the screen shows this as "8 (5)".
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true, i < 5, false, 0, false, 0);
        }
        locationManager().simulateGnssStatus(status.build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("8 (5)", text(R.id.satInfo));
        // Satellite status alone leaves the timer untouched.
        assertEquals("00:00:30", text(R.id.elapsedTimer));

        offline();
        fix(55.75, 37.61, 150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first fix restarts the timer from zero, so one second later it reads 00:00:00 or
        // 00:00:01.
        assertTrue(text(R.id.elapsedTimer), text(R.id.elapsedTimer).matches("00:00:0[01]"));
        assertEquals("8 (5)", text(R.id.satInfo));
    }

    @Test
    public void fastShareSendsTheSessionToAnAddressOrMakesItPublic() {
        // An address saved earlier under "lastShared" appears preselected in the share dialog's
        // spinner.
        CommonFunctions.requireInstance().saveStringList(new java.util.ArrayList<>(List.of("carol@mail.example")), "lastShared");
        startTracking();
        fix(55.75, 37.61, 150);
        // The share request goes to shareroute/ plus the session id, which is also the key that
        // lastRequest reads.
        String path = "shareroute/" + TestSupport.prefs().getString("sessionID", "");

        main.findViewById(R.id.fastShare).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("carol@mail.example", ((Spinner) dialog.findViewById(R.id.lastshared_spinner)).getSelectedItem());
        ((EditText) dialog.findViewById(R.id.emailInput)).setText("dave@mail.example");
        ((Switch) dialog.findViewById(R.id.allow_comments)).setChecked(true);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The request is sent asynchronously, so the test waits for the snackbar that reports its
        // result.
        TestSupport.waitFor(() -> main.findViewById(R.id.snackbar_text) != null);
        assertEquals(app.getString(R.string.track_share_snack) + " - " + app.getString(R.string.success_text),
                ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
        Map<String, String> shared = server.lastRequest(path);
        assertEquals("dave@mail.example", shared.get("email"));
        assertEquals("1", shared.get("letcomment"));
        // Owner notification was never switched on, so it is sent as 0.
        assertEquals("0", shared.get("allow_notify_owner"));
        // The newly typed address joins the saved list alongside the earlier one.
        assertTrue(CommonFunctions.requireInstance().loadStringList("lastShared").containsAll(
                List.of("carol@mail.example", "dave@mail.example")));

        main.findViewById(R.id.fastShare).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) dialog.findViewById(R.id.make_track_public)).setChecked(true);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // A public track is sent with letcomment 0 and no email field. No snackbar is checked
        // here, so the wait is on the server's last request instead.
        TestSupport.waitFor(() -> "0".equals(server.lastRequest(path).get("letcomment")));
        assertFalse(server.lastRequest(path).containsKey("email"));
    }

    @Test
    public void titlePhotoIsSavedUnderTheSessionAndRefreshesThePager() {
        trackingLeftByAnEarlierRun();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openMain();
        // The tab's view is kept so the test can show later that the pager rebuilt it after the
        // photo was saved.
        View before = control().getView();

        main.findViewById(R.id.takeShot).performClick();
        answerDexter(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ImagePickerActivity picker = TestSupport.startedActivity(ImagePickerActivity.class);
        shadowOf(picker).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), android.app.Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
        // The picker's result is handed to the main screen by hand, as the system would do when
        // the picker finishes.
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // The camera's 320 x 240 picture, cropped to the 2:1 that the Control tab asks for.
        Bitmap title = BitmapFactory.decodeFile(new File(app.getFilesDir(), "restored-session_title.jpg").getPath());
        // The file is named after the restored session. The 320-pixel width is kept and the height
        // becomes 320 / 2 = 160.
        assertEquals("320x160", title.getWidth() + "x" + title.getHeight());
        assertNotEquals(before, control().getView());
    }

    @Test
    public void validateInputsRefusesABadUserOrUploadAddress() {
        shadowOf(app).grantPermissions(LOCATION);
        openMain();
        String url = TestSupport.prefs().getString("defaultUploadWebsite", "");
        String bad = app.getString(R.string.bad_email_format), empty = app.getString(R.string.textfields_empty_or_spaces);
        // Each case lists a user name, an upload address and the expected toast. A malformed or
        // empty name gives the format message; an empty address, or one containing a space, gives
        // the empty-or-spaces message.
        String[][] cases = {{"not-an-email", url, bad}, {"", url, bad}, {user, "", empty}, {user, "https://api.example/a b", empty}};
        for (String[] c : cases) {
            TestSupport.prefs().edit().putString("userName", c[0]).putString("defaultUploadWebsite", c[1]).commit();
            // Resetting the toasts means each case reads only its own message.
            ShadowToast.reset();
            main.findViewById(R.id.fab).performClick();
            answerDexter(true);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // No bad case may start tracking; only the valid values restored below do.
            assertFalse(TestSupport.prefs().getBoolean("currentlyTracking", false));
        }
        TestSupport.prefs().edit().putString("userName", user).putString("defaultUploadWebsite", url).commit();
        main.findViewById(R.id.fab).performClick();
        answerDexter(true);
        assertTrue(TestSupport.prefs().getBoolean("currentlyTracking", false));
    }

    @Test
    public void fastShareIsEnabledWhileTrackingWithMorePointsThanCached() {
        shadowOf(app).grantPermissions(LOCATION);
        // While not tracking, a point total above zero still keeps sharing closed.
        TestSupport.prefs().edit().putInt("trackPointsTotal", 3).commit();
        openMain();
        assertFalse(shareOpens());

        trackingLeftByAnEarlierRun();
        TestSupport.prefs().edit().putInt("trackPointsTotal", 0).commit();
        openMain();
        assertFalse(shareOpens());
        // Two type 1 points are cached for the restored session. Sharing opens only when
        // trackPointsTotal exceeds that cached count, so a total of 2 stays closed and 3 opens.
        for (int i = 0; i < 2; i++) {
            dao().insert(new LocationPoint(user, 37.61, 55.75, 0, 5, 150, 0, 0, "gps", "", "restored-session", "d", 1));
        }
        TestSupport.prefs().edit().putInt("trackPointsTotal", 2).commit();
        // Pausing and resuming makes the tab pick up the changed total.
        resume();
        assertFalse(shareOpens());
        TestSupport.prefs().edit().putInt("trackPointsTotal", 3).commit();
        resume();
        assertTrue(shareOpens());
    }

    // --- the user's and the host's part ---

    private void startTracking() {
        shadowOf(app).grantPermissions(LOCATION);
        openMain();
        main.findViewById(R.id.fab).performClick();
        answerDexter(true);
    }

    /** Tracking as an earlier run of the app left it: session started 90 s ago, first fix pending. */
    private void trackingLeftByAnEarlierRun() {
        shadowOf(app).grantPermissions(LOCATION);
        // 90_000 ms puts the session start 1 min 30 s in the past.
        TestSupport.prefs().edit().putBoolean("currentlyTracking", true).putString("sessionID", "restored-session")
                .putLong("sessionStartTime", System.currentTimeMillis() - 90_000).commit();
    }

    /** Opens the main screen and answers the location check its Control tab makes. */
    private void openMain() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        // The tab checks location permission as it opens, so Dexter's screen may need answering
        // even when everything is already granted.
        answerDexter(true);
    }

    private void resume() {
        screen.pause().resume();
        answerDexter(true);
    }

    /**
     * Dexter asks through its own screen only for what is not granted yet: the host builds it, the
     * user grants or denies what it asks.
     */
    private void answerDexter(boolean grant) {
        // The first idle lets a pending permission check start its activity before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).peekNextStartedActivity();
        // The queue is peeked rather than taken, so a start that is not Dexter's stays queued for
        // the test's own checks.
        if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(DexterActivity.class.getName())) {
            DexterActivity dexter = TestSupport.startedActivity(DexterActivity.class);
            shadowOf(Looper.getMainLooper()).idle();
            // A Dexter screen that finishes by itself had nothing left to ask.
            if (!dexter.isFinishing()) {
                shadowOf(app).getNextStartedActivity(); // the system's permission request
                String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
                // The array starts as zeros, which equal PERMISSION_GRANTED; a denial fills it
                // with -1, PERMISSION_DENIED.
                int[] results = new int[asked.length];
                if (grant) {
                    shadowOf(app).grantPermissions(asked);
                } else {
                    shadowOf(app).denyPermissions(asked);
                    Arrays.fill(results, -1);
                }
                // The grant state is changed before the result is delivered, so checks made inside
                // the callback agree with the results.
                dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode, asked, results);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tracking alarm fires, the host runs LocationService and the device gets a fix. */
    private void fix(double lat, double lon, double alt) {
        fireAlarm();
        // Counting rows first lets the wait below end once the service has stored the fix, whether
        // it was sent (type 0) or cached (type 1).
        int rows = dao().getPointsByType(0).size() + dao().getPointsByType(1).size();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(alt);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager().simulateLocation(location);
        TestSupport.waitFor(() -> dao().getPointsByType(0).size() + dao().getPointsByType(1).size() > rows);
        // A final idle runs the screen updates posted after the fix was stored.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fireAlarm() {
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not run started services by itself, so LocationService is built from
        // the intent the alarm produced and run through create and startCommand.
        Robolectric.buildService(LocationService.class, startedService(LocationService.class)).create().startCommand(0, 1);
    }

    private Intent startedService(Class<?> cls) {
        Intent intent;
        // Started services are taken in order, and those of other classes are skipped and dropped.
        // Asking twice for the same class therefore needs two starts.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        throw new AssertionError("the app started no " + cls.getSimpleName());
    }

    private void offline() {
        // Only the active network is cleared; no broadcast is sent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private boolean shareOpens() {
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.fastShare).performClick();
        Dialog after = ShadowDialog.getLatestDialog();
        // A click counts as opening share only if it shows a new dialog with an email field; a
        // leftover dialog or another kind reads as closed.
        return after != before && after.findViewById(R.id.emailInput) != null;
    }

    private ControlFragment control() {
        // The fragments are searched on every call, so this finds the current Control tab even
        // after the pager has rebuilt it.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ControlFragment) {
                return (ControlFragment) f;
            }
        }
        throw new AssertionError("no Control tab");
    }

    private String text(int id) {
        return ((TextView) control().getView().findViewById(id)).getText().toString();
    }

    private int imageOf(int id) {
        // Compares icons by the resource id the shadow says the drawable was created from.
        return shadowOf(((ImageView) control().getView().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String dialogText() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    private LocationPointDao dao() {
        // Reads through locationsdb.getDatabase for the application, the same store whose rows fix
        // counts.
        return locationsdb.getDatabase(app).locationPointDao();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private org.robolectric.shadows.ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }
}
