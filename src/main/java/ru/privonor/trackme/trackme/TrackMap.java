/*
 * Shows one track on a Google map, with its points as markers joined by a line. Below the map it
 * shows either an info graph or a route editor fragment. onCreate reads the track extras, restores
 * the edit flag, sets the toolbar and asks for the map; onMapReady then starts a RouteLoader. The
 * loader fetches the points over HTTP, updates the local track record through trackDao, draws
 * markers and line, moves the camera and puts the matching fragment into the infograph container.
 * For the user's own track the toolbar control toggles between view and edit layouts, saving the
 * description when leaving edit mode; for other tracks it opens TrackChat.
 */
package ru.privonor.trackme.trackme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import ru.privonor.trackme.trackme.db.PreferenceKey;
import ru.privonor.trackme.trackme.db.SettingsStore;
import ru.privonor.trackme.trackme.db.locationsdb;

/*
    Track map activity
 */
public class TrackMap extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Null until onMapReady; RouteLoader uses it at once, so loaders must not start before then.
     */
    private GoogleMap map;
    private UiSettings uiSettings;
    /**
     * Picks the loader mode (1 edit, 0 view) and the layout weights; kept across recreation
     * through onSaveInstanceState.
     */
    boolean editMode;
    LinearLayout mapLayout;
    LinearLayout infographLayout;
    InfoGraphFragment infoFragment;
    RouteEditorFragment chartFragment;
    EditText routeDescription;
    SettingsStore trackDao;
    /**
     * Static, so RouteLoader and the save code reach the current track through TrackMap.trackId.
     */
    public static String trackId;

    /*
        Map loading entry point
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.e("Trackmap activity", "onMapReady");
        map = googleMap;
        uiSettings = googleMap.getUiSettings();
        // First load once the map is ready; mode 1 leads to the route editor, mode 0 to the info
        // graph.
        if (editMode) {
            new RouteLoader(trackId, 1);
        } else {
            new RouteLoader(trackId, 0);
        }
    }

    /*
        Activity initializing routine
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Extras must carry trackID, trackName, period and author; the non-owner handler also
        // forwards subscribed and allowedcomments.
        trackId = extras.getString("trackID");
        // Restored before the layout is sized below, so after a rotation the edit layout comes
        // back.
        if(savedInstanceState!=null){
            editMode = savedInstanceState.getBoolean("SAVED_INSTANCE_STATE_FORM_MODE",false);
        }
        // DAO used for every local read and write about this track.
        trackDao = locationsdb.getDatabase(getApplicationContext()).trackDetailsDao();
        setContentView(R.layout.activity_mapview);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.maptoolbar);
        // Sets up the singleton before RouteLoader calls CommonFunctions.requireInstance for
        // marker icons.
        CommonFunctions.getInstance(getApplicationContext());
        // A name or period that is blank after trimming shows the noname_track string instead.
        setTitle(extras.getString("trackName").trim().length()==0?getString(R.string.noname_track):extras.getString("trackName"));
        myToolbar.setSubtitle(extras.getString("period").trim().length()==0?getString(R.string.noname_track):extras.getString("period"));
        setSupportActionBar(myToolbar);
        /* Register callback to configure and handle the MapView */
        ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        /* Map navigation control */
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // In order to navigate back to tracks page on home button click

        /* Calculate initial layout size ratios for map and infograph containers according to edit mode */
        ImageView iv = (ImageView)findViewById(R.id.trackEditControl);
        // Same preferences file RouteLoader reads, holding userName and appID.
        SharedPreferences settings = getApplication().getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
        // Only a restored edit flag reaches here, since editMode starts false on a fresh launch;
        // it applies the same edit layout the toggle handler sets.
        if (editMode){
            mapLayout = (LinearLayout) findViewById(R.id.mapLayout);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mapLayout.getLayoutParams();
            // Weights 30 and 70 give the map three tenths of the shared height and the infograph
            // seven tenths.
            param.weight = 30;
            mapLayout.setLayoutParams(param);
            infographLayout = (LinearLayout) findViewById(R.id.infograph);
            param = (LinearLayout.LayoutParams) infographLayout.getLayoutParams();
            param.weight = 70;
            infographLayout.setLayoutParams(param);
            iv = (ImageView)findViewById(R.id.trackEditControl);
            iv.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_save_white_24dp));
        }

        /* Set edit control click event handler */
        View.OnClickListener clickEditHandler;

        /* If it is user's track, switch between edit and save modes */
        if(settings.getString("userName","").equals(extras.getString("author"))){
            clickEditHandler = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Before the map is ready a tap does nothing, since RouteLoader needs map and
                    // uiSettings.
                    if (map == null) return;
                    if(!editMode) {

                        /* Switch to edit mode: 30/70% layout weight, save icon, show route fragment */
                        editMode = true;
                        // Switching to edit mode rebuilds the edit layout here and reloads the
                        // route in mode 1.
                        mapLayout = (LinearLayout) findViewById(R.id.mapLayout);
                        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mapLayout.getLayoutParams();
                        param.weight = 30;
                        mapLayout.setLayoutParams(param);
                        infographLayout = (LinearLayout) findViewById(R.id.infograph);
                        param = (LinearLayout.LayoutParams) infographLayout.getLayoutParams();
                        param.weight = 70;
                        infographLayout.setLayoutParams(param);
                        ((ImageView)findViewById(R.id.trackEditControl)).setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_save_white_24dp));
                        /* Request for map centering with a new mode parameter */
                        new RouteLoader(trackId,1);

                    }else {

                        /* Switch to view mode: 80/20 % layout weight, show pencil icon, hide route fragment */
                        editMode = false;
                        // Looked up at save time because the edit text belongs to the route editor
                        // fragment shown during edit mode.
                        routeDescription = (EditText)findViewById(R.id.edittext_routedescr);
                        mapLayout = (LinearLayout) findViewById(R.id.mapLayout);
                        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mapLayout.getLayoutParams();
                        // View layout: map weight 80, infograph 20.
                        param.weight = 80;
                        mapLayout.setLayoutParams(param);
                        infographLayout = (LinearLayout) findViewById(R.id.infograph);
                        param = (LinearLayout.LayoutParams) infographLayout.getLayoutParams();
                        param.weight = 20;
                        infographLayout.setLayoutParams(param);
                        ((ImageView) findViewById(R.id.trackEditControl)).setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_mode_edit));

                        /* Request map centering with a new mode parameter */
                        new RouteLoader(trackId, 0);

                        /* Save track description*/
                        if (trackDao.getLong(trackId) > 0) {
                            Log.d("Trackmap activity", "Records changed: " + trackDao.putEntry(new PreferenceKey(settings.getString("userName", ""), settings.getString("appID", ""), trackId,
                                    routeDescription.getText().toString(), 1, 0, 0, 0.0, 0, 0.0F, System.currentTimeMillis())));
                        } else {
                            trackDao.readLong(new PreferenceKey(settings.getString("userName", ""), settings.getString("appID", ""), trackId,
                                    routeDescription.getText().toString(), 0, 0, 0, 0.0, 0, 0.0F, System.currentTimeMillis()));
                        }
                    }
                }
            };

            /* Not user's track, only show comments */

        } else {
            // Non-owners get the message icon and a handler that opens TrackChat.
            iv.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_icon_message_toolbar));
            clickEditHandler = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes this track's extras on so the chat screen refers to the same track.
                    Intent myIntent = new Intent(getApplicationContext(), TrackChat.class);
                    myIntent.putExtra("trackID", trackId);
                    myIntent.putExtra("trackName", extras.getString("trackName"));
                    myIntent.putExtra("author", extras.getString("author"));
                    myIntent.putExtra("period", extras.getString("period"));
                    myIntent.putExtra("subscribed", extras.getInt("subscribed"));
                    myIntent.putExtra("allowedcomments", extras.getInt("allowedcomments"));
                    startActivity(myIntent);
                }
            };
        }
        // One control serves both roles; only its icon and handler differ.
        iv.setOnClickListener(clickEditHandler);
    }

    /*
        Back to the list by home (back arrow) 'button'
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // FLAG_ACTIVITY_CLEAR_TOP returns to an existing parent instance and drops the
                // activities above it.
                Intent i = NavUtils.getParentActivityIntent(this);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, i);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("Trackmap activity","OnSaveInstanceStateCalled");
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putBoolean("SAVED_INSTANCE_STATE_FORM_MODE",editMode);
    }

    /* Track point class */
    public static class TrackPoint {
        public final Double latitude;
        public final Double longitude;
        public final Double speed;
        public final Double distance;
        public final Double accuracy;
        public final Double course;
        /**
         * Kept as the server's text; points are sorted by comparing this string.
         */
        public final String gpsTime;
        public final int steps;

        public TrackPoint(String id, Double latitude, Double longitude, String gpsTime, Double speed, Double distance, Double accuracy, Double course, int steps) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.gpsTime = gpsTime;
            this.speed = speed;
            this.distance = distance;
            this.accuracy = accuracy;
            this.course = course;
            this.steps = steps;
        }
    }

    /* Route loading class */
    public class RouteLoader {

        /* Request parameters */
        private RequestParams httpClient = new RequestParams();

        /* List of all loaded points of track */
        private List<TrackPoint> points= new ArrayList<TrackPoint>();

        /* Most recent loaded and processed track point */
        private Marker lastMarker;
        /**
         * Last position placed; after drawing it is the sorted-last point, used to center a
         * single-point track.
         */
        private LatLng lastPoint;

        /* Track border auxiliary builder. All points are added to it. Needed for map centering */
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        /* Line that connects all loaded track points */
        PolylineOptions polylineOptions = new PolylineOptions();

        /* Distances list*/
        ArrayList<String> distances = new ArrayList<>();

        /* Extra info list*/
        ArrayList<String> extraInfos = new ArrayList<>();
        ArrayList<String> heartRates = new ArrayList<>();
        /**
         * Numeric extraInfo values, whose maximum is written through putFloat.
         */
        ArrayList<Double> extraValues = new ArrayList<>();
        private Date startDate= new Date();
        private Date endDate = new Date();
        /**
         * Must match the server's gpsTime text; a point whose time fails to parse is skipped.
         */
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        /* Cuts each list back to one entry per parsed point */
        private void trimToPoints(List<?>... lists) {
            for (List<?> list : lists) {
                while (list.size() > points.size()) {
                    list.remove(list.size() - 1);
                }
            }
        }

        public RouteLoader(String trackId, int mode) {
            Log.d("Trackmap activity","Getting track points");
            // Mode 1 sets a different map type and hides zoom controls; any other mode uses the
            // standard type with zoom controls.
            if(mode==1){
                map.setMapType(4);
                uiSettings.setZoomControlsEnabled(false);
            } else {
                map.setMapType(1);
                uiSettings.setZoomControlsEnabled(true);
            }
            SharedPreferences settings = getApplication().getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
            httpClient.put("username", settings.getString("userName",""));
            httpClient.put("phonenumber", settings.getString("appID",""));
            // The track id is part of the path; the response handler runs after this constructor
            // has returned.
            ApiRequest.request("https://routes.example/track/api.php/api/routesformap/" + trackId, httpClient, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    /* Returned JSON-object holds a record root list "results" containing multiple route JSON nodes */

                    map.clear();
                    map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                        // Use default InfoWindow frame
                        @Override
                        public View getInfoWindow(Marker marker) {
                            // Returning null keeps the default frame and lets getInfoContents fill
                            // it.
                            return null;
                        }

                        // Defines the contents of the InfoWindow
                        @Override
                        public View getInfoContents(Marker marker) {
                            Context context = getApplicationContext();
                            // Title above snippet; the snippet holds the per-point text built in
                            // the drawing loop.
                            ConstraintLayout layout = new ConstraintLayout(context);

                            TextView tvLabel = new TextView(context);
                            tvLabel.setTextColor(Color.BLACK);
                            tvLabel.setGravity(Gravity.CENTER);
                            tvLabel.setTypeface(null, Typeface.BOLD);
                            tvLabel.setText(marker.getTitle());

                            TextView tvUrl = new TextView(context);
                            tvUrl.setTextColor(Color.GRAY);
                            tvUrl.setText(marker.getSnippet());

                            layout.addView(tvLabel);
                            layout.addView(tvUrl);
                            return layout;
                        }
                    });

                    ApiRequest.logResponse("Trackmap activity","Getting track points - success", "https://routes.example/track/api.php/api/routesformap/" + trackId, httpClient, responseBody, headers, statusCode, null);
                    try {
                        // Create a JSON object hierarchy from the results: the root object with a value list containing children objects
                        JSONObject trackJson = new JSONObject(new JSONTokener(new String(responseBody)));
                        JSONArray responses = trackJson.getJSONArray("results");
                        // A zero getLong result means no record yet, so readLong is called first
                        // with an empty description.
                        if(trackDao.getLong(TrackMap.trackId)==0) {
                            trackDao.readLong(new PreferenceKey(settings.getString("userName", ""), settings.getString("appID", ""), TrackMap.trackId,
                                    "", 0, 0, 0, 0.0, 0, 0.0F, System.currentTimeMillis()));
                        }

                        /* Update track's points count in local database */
                        trackDao.putInt(TrackMap.trackId, responses.length());
                        JSONObject trackPoint;
                        boolean haveHeartData=false;

                        /* Track point parsing loop */
                        for (int i = 0; i < responses.length(); i++) {
                            try {
                                trackPoint = responses.getJSONObject(i);
                                Double latitude = trackPoint.getDouble("latitude");
                                Double longitude = trackPoint.getDouble("longitude");
                                Double speed = trackPoint.getDouble("speed");
                                Double distance = trackPoint.getDouble("distance");
                                // Distance and speed are scaled by 1.6 before use; e.g. distance
                                // 2.5 becomes "4.0" in the chart list and 4.0 in the point.
                                String dstr = Double.toString((distance) * 1.6);
                                distances.add(dstr);
                                String infoStr = Double.toString(trackPoint.getDouble("extraInfo"));
                                extraInfos.add(infoStr);
                                extraValues.add(trackPoint.getDouble("extraInfo"));
                                // A null heartrate stores "0"; any present value sets
                                // haveHeartData for the graph.
                                if(trackPoint.isNull("heartrate")){
                                    heartRates.add("0");
                                } else {
                                    heartRates.add(Double.toString(trackPoint.getDouble("heartrate")));
                                    haveHeartData = true;
                                }
                                int steps = 0;
                                if(!trackPoint.isNull("pedometer")){
                                    steps = trackPoint.getInt("pedometer");
                                }
                                Double course = trackPoint.getDouble("direction");
                                Double accuracy = trackPoint.getDouble("accuracy");
                                String gpsTime = trackPoint.getString("gpsTime");
                                // Row 0 sets the start and each later parsed row overwrites the
                                // end, so the end is the last row in response order.
                                if(i==0){
                                    startDate = dateFormat.parse(gpsTime);
                                } else{
                                    endDate = dateFormat.parse(gpsTime);
                                }
                                // With a single row both dates are equal, so the stored duration
                                // is 0.
                                if(responses.length()==1)
                                {
                                    endDate = startDate;
                                }
                                TrackPoint dbPoint = new TrackPoint(String.valueOf(i + 1), latitude, longitude, gpsTime, (speed) * 1.6, (distance) * 1.6, accuracy, course, steps);
                                points.add(dbPoint);
                            } catch (JSONException e) {
                                Log.e("Trackmap activity","Unexpected JSON server result parsing track points",e);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // A skipped point leaves nothing in the chart's lists either.
                            trimToPoints(distances, extraInfos, extraValues, heartRates);
                        }
                        // Nothing to draw if every row failed; this also keeps Collections.max
                        // from throwing on an empty list.
                        if (points.isEmpty()) return;
                        trackDao.putFloat(TrackMap.trackId, Float.parseFloat(String.valueOf(Collections.max(extraValues))));
                        // Milliseconds between start and end; e.g. 10:00:00 to 10:30:00 on the
                        // same day gives 1800000.
                        trackDao.putLong(TrackMap.trackId, endDate.getTime() - startDate.getTime());
                        // Text order equals time order because the yyyy-MM-dd HH:mm:ss form is
                        // fixed width with the largest unit first.
                        Collections.sort(points, new Comparator<TrackPoint>() {
                            @Override
                            public int compare(TrackPoint lhs, TrackPoint rhs) {
                                return lhs.gpsTime.compareToIgnoreCase(rhs.gpsTime);
                            }
                        });

                        /* Track points processor loop */
                        int counter = 0;
                        // counter is 1-based so the first and last markers can be told apart.
                        for (TrackPoint point : points) {
                            counter++;

                            /* Connect line points list to track point 'markers' in map */
                            lastPoint = new LatLng(point.latitude, point.longitude);
                            polylineOptions.add(lastPoint);

                            /* Add markers */
                            String speedsrt = "Speed: " + String.format("%.1f", point.speed) + " Km/h\n";
                            String distsrt = "Distance: " + String.format("%.1f", point.distance) + " Km\n";
                            // Called for each point in sorted order, so the final call carries the
                            // last point's distance.
                            trackDao.putDouble(TrackMap.trackId, point.distance);
                            String coursestr = "Course: " + point.course + " Degree\n";
                            String stepstr = "Steps: " + String.valueOf(point.steps) + "\n";
                            String accstr = "Accuracy: " + point.accuracy + " m\n";
                            // The last-point test comes first, so a one-point track gets the end
                            // pin. With 3 points: the first gets ic_pin_red_inv, the second a
                            // light blue dot centred on its position, the third ic_pin_red; both
                            // pins are anchored at their bottom centre.
                            if (counter == points.size()) {
                                lastMarker = map.addMarker(new MarkerOptions()
                                        .anchor(0.5f, 1.0f)
                                        .position(lastPoint)
                                        .title("")
                                        .snippet(point.gpsTime + '\n' + speedsrt + distsrt + coursestr + stepstr + accstr)
                                        .icon(CommonFunctions.requireInstance().createBitmapDescriptor(getApplicationContext(), R.drawable.ic_pin_red, 6)));
                            } else if (counter == 1) {
                                lastMarker = map.addMarker(new MarkerOptions()
                                        .anchor(0.5f, 1.0f)
                                        .position(lastPoint)
                                        .title("")
                                        .snippet(point.gpsTime + '\n' + speedsrt + distsrt + coursestr + stepstr + accstr)
                                        .icon(CommonFunctions.requireInstance().createBitmapDescriptor(getApplicationContext(), R.drawable.ic_pin_red_inv, 6)));

                            } else {
                                lastMarker = map.addMarker(new MarkerOptions()
                                        .anchor(0.5f, 0.5f)
                                        .position(lastPoint)
                                        .title("")
                                        .snippet(point.gpsTime + '\n' + speedsrt + distsrt + coursestr + stepstr + accstr)
                                        .icon(CommonFunctions.requireInstance().createBitmapDescriptor(getApplicationContext(), R.drawable.ic_dot_lightblue, 6)));
                            }
                            boundsBuilder.include(lastMarker.getPosition());
                        }

                        /* Add polyline connecting points */
                        Polyline polyline = map.addPolyline(polylineOptions);
                        polyline.setColor(getResources().getColor(R.color.colorTrack));
                        polyline.setGeodesic(true);

                        /* Map centering action */
                        CameraUpdate cu;

                        // The 70 is padding in pixels kept free around the bounds.
                        cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 70);// LatLngBounds are set, then CameraUpdate applied

                        // If only start point is present, it is just centered
                        // A move onto bounds needs the map laid out: it waits until the map has loaded.
                        if (responses.length() > 1) {
                            map.setOnMapLoadedCallback(() -> map.animateCamera(cu));
                        } else {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPoint, 12f));
                        }

                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        // Mode 0 gives the info graph built from the chart lists; otherwise the
                        // route editor, whose description field the owner's save reads.
                        if(mode==0){
                            infoFragment = InfoGraphFragment.newInstance(distances, extraInfos, heartRates, haveHeartData);
                            ft.replace(R.id.infograph, infoFragment);
                        } else{
                            chartFragment = RouteEditorFragment.newInstance();
                            ft.replace(R.id.infograph, chartFragment);
                        }
                        // The response may arrive after state is saved, where a plain commit would
                        // throw; this lets the change be lost in that case.
                        ft.commitAllowingStateLoss();

                    } catch (JSONException e) {
                        Log.e("Trackmap activity", "Unexpected JSON server result parsing exception",e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Only a toast and a log entry; the map keeps whatever it showed before.
                    Toast.makeText(getApplicationContext(), "Load failed", Toast.LENGTH_SHORT).show();
                    ApiRequest.logResponse("Trackmap activity","Getting tracks - failure", "https://routes.example/track/api.php/api/routesformap/", httpClient, responseBody, headers, statusCode, error);

                }
            });
        }
    }
}
