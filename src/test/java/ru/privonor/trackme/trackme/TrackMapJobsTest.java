package ru.privonor.trackme.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ru.privonor.trackme.trackme.db.SettingsStore;
import ru.privonor.trackme.trackme.db.locationsdb;

/** The track map, its chart and the route editor (TrackMap, InfoGraphFragment, RouteEditorFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = TestSupport.PictureShadow.class)
public class TrackMapJobsTest {

    private final String user = "x" + System.nanoTime() + "@mail.example";
    private String appId;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        appId = TestSupport.signIn(user);
        // The Control tab's location request, answered before: it would hold Dexter for later requests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** Posts a location point of an install as LocationService does (altitude in extrainfo, distance in miles). */
    private static void upload(String user, String appId, String session, String date, double lat, double lon, double alt,
                               double distance, double speed) {
        TestSupport.api(RuntimeEnvironment.getApplication().getString(R.string.default_upload_website), "date",
                URLEncoder.encode(date, StandardCharsets.UTF_8), "latitude", "" + lat, "longitude", "" + lon, "speed", "" + speed,
                "locationmethod", "gps", "distance", "" + distance, "username", user, "phonenumber", appId, "sessionid", session,
                "accuracy", "5.0", "extrainfo", "" + alt, "eventtype", "", "direction", "90.0");
    }

    private void upload(String session, String date, double lat, double lon, double alt, double distance, double speed) {
        upload(user, appId, session, date, lat, lon, alt, distance, speed);
    }

    /** Taps a track in a list (own tracks, or shared ones), as the list's adapter tells MainActivity. */
    private static ActivityController<TrackMap> openTrack(String trackId, String name, String period, String author, boolean shared) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TrackListItems.TrackItem item = new TrackListItems.TrackItem("1", period, trackId, name, author, 1, 0);
        if (shared) {
            main.onItemSelected2(item, 0);
        } else {
            main.onTrackSelected(item, 0);
        }
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(TrackMap.class.getName()));
        return Robolectric.buildActivity(TrackMap.class, intent).setup();
    }

    private static TrackMap open(String trackId, String name, String period, String author, boolean shared) {
        return openTrack(trackId, name, period, author, shared).get();
    }

    /** A two-point track of the user's, 1 h 2 min 5 s long, opened with its chart shown. */
    private ActivityController<TrackMap> openOwnTrack(String track) {
        upload(track, "2024-05-02 08:00:00", 55.60, 37.40, 120, 0, 0);
        upload(track, "2024-05-02 09:02:05", 55.65, 37.45, 160, 3, 9);
        ActivityController<TrackMap> controller = openTrack(track, "Morning", "2024-05-02", user, false);
        chartOf(controller.get());
        return controller;
    }

    /** Taps the edit control and waits for the fragment the reload puts below the map. */
    private static void toggleEditMode(TrackMap activity, int viewOfTheNewFragment) {
        activity.findViewById(R.id.trackEditControl).performClick();
        TestSupport.waitFor(() -> activity.findViewById(viewOfTheNewFragment) != null);
    }

    private static GoogleMap mapOf(TrackMap activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static LineChart chartOf(TrackMap activity) {
        TestSupport.waitFor(() -> activity.findViewById(R.id.chart) != null);
        return activity.findViewById(R.id.chart);
    }

    private static SettingsStore details() {
        return locationsdb.getDatabase(RuntimeEnvironment.getApplication()).trackDetailsDao();
    }

    private static int iconOf(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.trackEditControl)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The weights of the map and of the part below it. */
    private static List<Float> weights(Activity activity) {
        return List.of(((LinearLayout.LayoutParams) activity.findViewById(R.id.mapLayout).getLayoutParams()).weight,
                ((LinearLayout.LayoutParams) activity.findViewById(R.id.infograph).getLayoutParams()).weight);
    }

    @Test
    public void viewingATrackShowsItsPointsLineCameraChartAndStoresItsDetails() {
        String track = "t" + System.nanoTime();
        upload(track, "2024-05-01 10:00:00", 55.70, 37.50, 150, 0, 0);
        upload(track, "2024-05-01 10:10:00", 55.72, 37.55, 190, 2.5, 10);
        upload(track, "2024-05-01 10:30:00", 55.74, 37.52, 170, 5, 12);
        TrackMap activity = open(track, "  ", "2024-05-01 10:00:00 - 2024-05-01 10:30:00", user, false);
        GoogleMap map = mapOf(activity);
        TestSupport.waitFor(() -> map.getMarkers().size() == 3);

        Toolbar toolbar = activity.findViewById(R.id.maptoolbar);
        assertEquals(activity.getString(R.string.noname_track), toolbar.getTitle().toString());
        assertEquals("2024-05-01 10:00:00 - 2024-05-01 10:30:00", toolbar.getSubtitle().toString());
        assertEquals(List.of(new LatLng(55.70, 37.50), new LatLng(55.72, 37.55), new LatLng(55.74, 37.52)),
                map.getPolylines().get(0).getPoints());
        assertEquals(activity.getResources().getColor(R.color.colorTrack), map.getPolylines().get(0).getColor());
        Marker middle = map.getMarkers().get(1);
        assertEquals(new LatLng(55.72, 37.55), middle.getPosition());
        assertEquals("2024-05-01 10:10:00\nSpeed: 16.0 Km/h\nDistance: 4.0 Km\nCourse: 90.0 Degree\nSteps: 0\nAccuracy: 5.0 m\n",
                middle.getSnippet());
        assertTrue(map.getInfoWindowAdapter().getInfoContents(middle) != null);
        assertEquals(55.72, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(37.525, map.getCameraPosition().target.longitude, 1e-6);
        assertTrue(map.getCameraPosition().zoom > 10);

        LineChart chart = chartOf(activity);
        assertEquals(activity.getString(R.string.distance_text), chart.getDescription().getText());
        assertEquals(1, chart.getData().getDataSets().size());
        LineDataSet altitude = (LineDataSet) chart.getData().getDataSets().get(0);
        assertEquals(activity.getString(R.string.vertical_profile), altitude.getLabel());
        assertEquals(3, altitude.getEntryCount());
        assertEquals(4f, altitude.getEntryForIndex(1).getX(), 1e-4);
        assertEquals(190f, altitude.getEntryForIndex(1).getY(), 1e-4);

        assertEquals(3, details().getInt(track));
        assertEquals(8.0, details().getDouble(track), 1e-9);
        assertEquals(30 * 60 * 1000L, details().getMillis(track));
        assertEquals(190f, details().getFloat(track), 1e-4);
    }

    @Test
    public void ownTrackSwitchesToTheEditorKeepsItOnRotationAndSavesTheDescription() {
        String track = "t" + System.nanoTime();
        ActivityController<TrackMap> controller = openOwnTrack(track);
        TrackMap activity = controller.get();
        assertEquals(R.drawable.ic_mode_edit, iconOf(activity));

        toggleEditMode(activity, R.id.totalPoints);
        assertEquals(List.of(30f, 70f), weights(activity));
        assertEquals(R.drawable.ic_save_white_24dp, iconOf(activity));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapOf(activity).getMapType());
        assertEquals(List.of("2", "4.8 Km", "160.0 ft", "01:02:05"), List.of(text(activity, R.id.totalPoints),
                text(activity, R.id.totalDistance), text(activity, R.id.totalHeight), text(activity, R.id.elapsedTimer)));

        TrackMap rotated = controller.recreate().get();
        TestSupport.waitFor(() -> rotated.findViewById(R.id.elapsedTimer) != null && mapOf(rotated).getMarkers().size() == 2);
        assertEquals(List.of(30f, 70f), weights(rotated));
        assertEquals(R.drawable.ic_save_white_24dp, iconOf(rotated));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapOf(rotated).getMapType());
        assertEquals("01:02:05", text(rotated, R.id.elapsedTimer));

        ((EditText) rotated.findViewById(R.id.edittext_routedescr)).setText("Along the river");
        toggleEditMode(rotated, R.id.chart);
        assertEquals(List.of(80f, 20f), weights(rotated));
        assertEquals(R.drawable.ic_mode_edit, iconOf(rotated));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, mapOf(rotated).getMapType());
        assertEquals("Along the river", details().getString(track));
        assertEquals(2, details().getInt(track));

        toggleEditMode(rotated, R.id.edittext_routedescr);
        assertEquals("Along the river", text(rotated, R.id.edittext_routedescr));
    }

    @Test
    public void someoneElsesTrackOpensItsComments() {
        String owner = "o" + System.nanoTime() + "@mail.example";
        String ownerApp = TestSupport.signIn(owner);
        String track = "t" + System.nanoTime();
        upload(owner, ownerApp, track, "2024-05-03 12:00:00", 55.1, 37.1, 100, 0, 0);
        TestSupport.api("shareroute/" + track, "username", owner, "phonenumber", ownerApp,
                "email", user, "letcomment", "1");
        TestSupport.signIn(user);

        TrackMap activity = open(track, "Lake", "2024-05-03", owner, true);
        assertEquals(R.drawable.ic_icon_message_toolbar, iconOf(activity));
        activity.findViewById(R.id.trackEditControl).performClick();
        Bundle extras = TestSupport.startedActivity(TrackChat.class).getIntent().getExtras();
        assertEquals(List.of(track, "Lake", owner, "2024-05-03", 0, 1), List.of(extras.getString("trackID"),
                extras.getString("trackName"), extras.getString("author"), extras.getString("period"),
                extras.getInt("subscribed"), extras.getInt("allowedcomments")));
    }

    @Test
    public void aTitlePictureIsPickedSavedAndShownAgain() throws Exception {
        String track = "t" + System.nanoTime();
        TrackMap activity = openOwnTrack(track).get();
        toggleEditMode(activity, R.id.addPicture);
        Application app = RuntimeEnvironment.getApplication();

        activity.findViewById(R.id.addPicture).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.startedActivity(DexterActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ImagePickerActivity picker = TestSupport.startedActivity(ImagePickerActivity.class);
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        File photo = new File(app.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Bitmap saved = BitmapFactory.decodeFile(new File(activity.getFilesDir(), track + "_title.jpg").getPath());
        assertEquals("400x200", saved.getWidth() + "x" + saved.getHeight()); // the gallery's 400 x 300, cropped to 2:1
        assertTrue(activity.findViewById(R.id.routeTitle).getBackground() instanceof BitmapDrawable);
        toggleEditMode(activity, R.id.chart);
        toggleEditMode(activity, R.id.routeTitle);
        assertTrue(activity.findViewById(R.id.routeTitle).getBackground() instanceof BitmapDrawable);
        assertEquals(250, activity.findViewById(R.id.addPicture).getLayoutParams().width);
    }

    @Test
    @Config(shadows = TestSupport.UpShadow.class)
    public void upReturnsToTheMainScreen() {
        TrackMap activity = open("t" + System.nanoTime(), "Walk", "", user, false);
        TestSupport.UpShadow.upIntent = null;
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = TestSupport.UpShadow.upIntent;
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedLoadSaysSo() {
        TrackMap activity = open("nosuch" + System.nanoTime(), "Walk", "", user, false);
        TestSupport.waitFor(() -> "Load failed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mapOf(activity).getMarkers().isEmpty());
    }

    // --- the loader's rules

    @Test
    public void theLoaderSortsByTimeScalesBy16SkipsABadPointAndFlagsHeartRate() throws Exception {
        String track = "t" + System.nanoTime();
        upload(track, "2024-06-01 09:00:00", 55.78, 37.58, 100, 0, 0);
        String answer = "{\"results\":[" + point(55.78, 37.58, 0, 0, "100", "null", "null", "09:00")
                + "," + point(55.80, 37.60, 5, 3, "120", "95", "40", "09:30")
                + "," + point(55.79, 37.59, 4, 1, "115", "90", "10", "09:10")
                + "," + point(55.81, 37.61, 4, 2, "null", "92", "20", "09:20")
                + "," + point(55.82, 37.62, 6, 5, "110", "101", "60", "09:40") + "]}";
        TrackMap activity;
        // The loader gets points the stand-in never sends: out of time order, one without altitude, heart rates.
        try (AutoCloseable rewrite = TestSupport.answer(".*routesformap/" + track, answer)) {
            activity = open(track, "Run", "", user, false);
            TestSupport.waitFor(() -> mapOf(activity).getMarkers().size() == 4);
        }
        GoogleMap map = mapOf(activity);
        List<String> times = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            times.add(marker.getSnippet().substring(11, 16));
        }
        assertEquals(List.of("09:00", "09:10", "09:30", "09:40"), times);
        assertEquals(new LatLng(55.82, 37.62), map.getPolylines().get(0).getPoints().get(3));
        assertTrue(map.getMarkers().get(2).getSnippet().contains("Speed: 8.0 Km/h\nDistance: 4.8 Km\n"));
        assertTrue(map.getMarkers().get(2).getSnippet().contains("Steps: 40\n"));
        assertEquals(40 * 60 * 1000L, details().getMillis(track));
        assertEquals(8.0, details().getDouble(track), 1e-9);
        assertEquals(120f, details().getFloat(track), 1e-4);
        assertEquals(5, details().getInt(track));

        LineChart chart = chartOf(activity);
        assertEquals(2, chart.getData().getDataSets().size());
        LineDataSet heart = (LineDataSet) chart.getData().getDataSets().get(0);
        assertEquals(activity.getString(R.string.heratrate), heart.getLabel());
        assertEquals(4, heart.getEntryCount());
        assertEquals(0f, heart.getEntryForIndex(0).getY(), 1e-4);
        assertEquals(8f, heart.getEntryForIndex(3).getX(), 1e-4);
        assertEquals(101f, heart.getEntryForIndex(3).getY(), 1e-4);
    }

    @Test
    public void aSinglePointIsCentredAndTakesNoTime() {
        String track = "t" + System.nanoTime();
        upload(track, "2024-06-02 07:00:00", 56.0, 38.0, 200, 0, 0);
        TrackMap activity = open(track, "Stop", "", user, false);
        GoogleMap map = mapOf(activity);
        TestSupport.waitFor(() -> map.getMarkers().size() == 1);
        assertEquals(new LatLng(56.0, 38.0), map.getCameraPosition().target);
        assertEquals(12f, map.getCameraPosition().zoom, 0);
        assertEquals(0L, details().getMillis(track));
        assertEquals(1, chartOf(activity).getData().getDataSets().get(0).getEntryCount());
    }

    @Test
    public void anAnswerWithoutPointsOrWithoutAnObjectLeavesTheMapEmpty() throws Exception {
        String track = "t" + System.nanoTime();
        upload(track, "2024-06-03 07:00:00", 56.0, 38.0, 200, 0, 0);
        for (String body : new String[]{"{\"results\":[]}", "[]"}) {
            try (TestSupport.Answer answer = TestSupport.answer(".*routesformap/" + track, body)) {
                TrackMap activity = open(track, "Empty", "", user, false);
                TestSupport.waitFor(() -> answer.given == 1 && mapOf(activity).getInfoWindowAdapter() != null);
                assertTrue(mapOf(activity).getMarkers().isEmpty());
            }
        }
    }

    /** A point as the server lists it, on 2024-06-01 at the time given; "null" for a value it lacks. */
    private static String point(double lat, double lon, double speed, double distance, String alt, String heart,
                                String steps, String time) {
        return "{\"latitude\":" + lat + ",\"longitude\":" + lon + ",\"speed\":" + speed + ",\"distance\":" + distance
                + ",\"extraInfo\":" + alt + ",\"heartrate\":" + heart + ",\"pedometer\":" + steps
                + ",\"direction\":0,\"accuracy\":4,\"gpsTime\":\"2024-06-01 " + time + ":00\"}";
    }

}
