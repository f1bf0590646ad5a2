/*
 * Shows the live tracking screen: a map of the recorded route, counters for cached points, total
 * points, distance, height and satellites, a route chronometer, and buttons to start or stop
 * tracking, attach a title photo and share the route. Tracking state is kept in SharedPreferences
 * ("currentlyTracking", "sessionID", "sessionStartTime" and the counters); onAttach reads it back,
 * toggleTracking writes it and updateStats displays it. Route points come from the locationsdb
 * DAO, and drawRoute turns the points of one type into markers, a polyline and camera bounds. Two
 * local broadcast receivers, recreated in onResume and unregistered in onStop and onDetach,
 * refresh the counters and redraw the map when the services broadcast. onAttach must run before
 * onResume or toggleTracking because it sets prefs and activity, and onCreateView must run first
 * because it assigns the views and the chronometer those methods touch.
 */
package ru.privonor.trackme.trackme;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GooglePlayServicesUtil;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ru.privonor.trackme.trackme.db.LocationPoint;
import ru.privonor.trackme.trackme.db.LocationPointDao;
import ru.privonor.trackme.trackme.db.locationsdb;

/**
 * The map arrives asynchronously through onMapReady after getMapAsync in onCreateView; until then
 * the map field stays null.
 */
public class ControlFragment extends Fragment implements OnMapReadyCallback {

    public ControlFragment() {
    }

    /**
     * The two strings travel in the arguments bundle, so they survive re-creation of the fragment;
     * onCreate reads them back under the same keys.
     */
    public static ControlFragment newInstance(String ARG_PARAM1, String ARG_PARAM2) {
        ControlFragment fragment = new ControlFragment();
        Bundle args = new Bundle();
        args.putString("param1", ARG_PARAM1);
        args.putString("param2", ARG_PARAM2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Holds the permission help dialog built in onStart so onStop can cancel it; shareTrack builds
     * its own local dialog instead of using this field.
     */
    AlertDialog dialog;
    /**
     * Mirrors the "currentlyTracking" preference: read in onAttach, flipped and written back in
     * toggleTracking, and used to choose button icons and whether onResume restarts the
     * chronometer.
     */
    private boolean tracking;
    private FloatingActionButton fab;
    private TextView cacheSizeView, totalDistanceView, currentHeightView, totalPointsView, satInfoView;
    private FragmentActivity activity;
    private RelativeLayout contentLayout;
    private SharedPreferences prefs;
    /**
     * Static, so resetTimer can be static; it is assigned in onCreateView, and every timer method
     * needs that to have happened first.
     */
    private static Chronometer routeTimer;
    private ImageView fastShareButton, takeShotButton;
    /**
     * Null until onMapReady; the location receiver checks it before redrawing.
     */
    GoogleMap map;
    private LocationPointDao locationDao;

    /**
     * Moving the base to the current elapsedRealtime makes the elapsed time zero, and stop halts
     * the ticks that rewrite the text.
     */
    private void stopTimer() {
        routeTimer.setBase(SystemClock.elapsedRealtime());
        routeTimer.stop();
    }

    /**
     * A start time of -1 means no stored session, so counting starts from zero. Otherwise the
     * wall-clock age of the session is subtracted from elapsedRealtime; for a session started
     * 90000 ms ago the base is now minus 90000 and the tick listener shows 00:01:30.
     */
    private void startTimer (long sessionStartTime) {
        if(sessionStartTime==-1 ){
            routeTimer.setBase(SystemClock.elapsedRealtime());
        }else {
            long currentSessionTime = System.currentTimeMillis() - sessionStartTime;
            routeTimer.setBase(SystemClock.elapsedRealtime() - currentSessionTime);
        }
        routeTimer.start();
    }

    /**
     * String.split drops trailing empty strings but keeps a leading one: "a b" gives two parts
     * (true), " a" gives ["", "a"] (true), while "a " gives one part (false).
     */
    private boolean containsSpace(String string){
        return string.split(" ").length > 1;
    }

    /**
     * Reads every point of the given type (type 1 is what updateStats counts as cached) and, in
     * list order, adds each to the polyline, as a marker with an info snippet, and to
     * boundsBuilder. The loop calls map.addMarker, so callers invoke it only once onMapReady has
     * set the map. It leaves the final point and marker in lastPoint and lastMarker.
     */
    private void drawRoute(int MODE) throws UnsupportedEncodingException {
        PolylineOptions options = new PolylineOptions();
        LocationPoint currentPoint;

        locationDao = locationsdb.getDatabase(
                getContext()).locationPointDao();

        // The polyline joins points in the order the DAO returns them.
        List<LocationPoint> activeRouteList=locationDao.getPointsByType(MODE);
        Log.d("ControlFragment", "Current route size is: "+activeRouteList.size());
        for(int i = 0; i< activeRouteList.size(); i++) {
            currentPoint = activeRouteList.get(i);
            lastPoint = new LatLng(currentPoint.latitude, currentPoint.longitude);
            options.add(lastPoint);
            Log.e("ControlFragment", "Point added: " + i);

            // String.format uses the default locale, so the decimal separator may be a comma.
            String speedInfo = "Speed: " + String.format("%.1f", currentPoint.speed) + " Km/h\n";
            String distanceInfo = "Distance: " + String.format("%.1f", currentPoint.distance) + " Km\n";
            String headingInfo =  "Course: "+currentPoint.direction+ " Degree\n";
            // The snippet shows the stored accuracy multiplied by 0.3 to one decimal; an accuracy
            // of 10 is shown as "3.0 m".
            String accuracyInfo = "Accuracy: " + String.format("%.1f", currentPoint.accuracy * .3) + " m\n";

            if(MODE==0){
                MarkerOptions options0 = new MarkerOptions();
                options0.anchor(0.5f, 0.5f);
                options0.position(lastPoint);
                options0.title("");
                // URLDecoder.decode turns percent escapes and "+" signs in the stored date back
                // into text before it heads the snippet.
                options0.snippet(URLDecoder.decode(currentPoint.date) + "\n" + speedInfo + distanceInfo + headingInfo + accuracyInfo);
                options0.icon(CommonFunctions.requireInstance().createBitmapDescriptor(activity, R.drawable.ic_dot_lightblue, 6));
                lastMarker = map.addMarker(options0);
            }else{
                // Same marker as above except for the darker dot icon used for this type.
                MarkerOptions options1 = new MarkerOptions();
                options1.anchor(0.5f, 0.5f);
                options1.position(lastPoint);
                options1.title("");
                options1.snippet(URLDecoder.decode(currentPoint.date) + "\n" + speedInfo + distanceInfo + headingInfo + accuracyInfo);
                options1.icon(CommonFunctions.requireInstance().createBitmapDescriptor(activity, R.drawable.ic_dot_darkblue,6));

                lastMarker = map.addMarker(options1);
            }
            // Every marker widens the shared bounds, which are only replaced when tracking stops.
            boundsBuilder.include(lastMarker.getPosition());
        }
        // The polyline is added only when there is at least one point, and its color is picked by
        // type.
        if(activeRouteList.size()>0 && map != null)
        {
            Polyline polyline = map.addPolyline(options);
            int color;
            if(MODE==0){
                color = getResources().getColor(R.color.colorblue);
            }else{
                color = getResources().getColor(R.color.colorTrack);
            }
            polyline.setColor(color);
            polyline.setGeodesic(true);
        }
        if (activeRouteList.size() > 0 && map != null) {
            int cameraPadding=100;
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), cameraPadding); // bounds - the bounds to be shown, padding - the padding in pixels between the bounds and the edges of the map
            // With two or more points the camera animates to the bounds with 100 px padding; a
            // single point would give bounds with no extent, so the camera instead jumps to that
            // point at zoom 12.
            if(activeRouteList.size()>1){
                map.animateCamera(cu);
            }else{
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPoint,12));
            }
        }

    }

    /**
     * One instance lives as long as the fragment. Keys added by an earlier share, such as email,
     * stay in it until they are overwritten; a public share removes email.
     */
    private RequestParams params=new RequestParams();

    /**
     * With switchTrackState true, tracking is toggled once every permission is granted; with
     * false, only LMInfoService is started. Only on Android 10 (11 and later refuse it in one
     * request with the others) is background location
     * requested together with the other two.
     */
    private void checkPermissions(boolean switchTrackState) {
        // Rationale requests are continued at once, so the system prompt appears without an
        // explanation from the app.
        MultiplePermissionsListener compositePermissionListener =
                new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<com.karumi.dexter.listener.PermissionRequest> permissions, PermissionToken token) {token.continuePermissionRequest();}
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                       // The granted branch and the permanently-denied branch are checked
                       // independently; a partial grant with nothing permanently denied does
                       // nothing.
                       if (report.areAllPermissionsGranted()) {
                           if (switchTrackState) {
                               toggleTracking();
                           }else {
                               // On resume with permissions granted this starts LMInfoService,
                               // whose broadcasts feed satInfoReceiver.
                               getActivity().startService(new Intent(getActivity(), LMInfoService.class));
                           }
                       }
                        if (report.isAnyPermissionPermanentlyDenied()){
                            showPermissionDeniedDialog();
                        }
                    }
                };
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            Dexter.withContext(getActivity().getApplicationContext())
                    .withPermissions(
                            "android.permission.ACCESS_BACKGROUND_LOCATION",
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                    .withListener(compositePermissionListener).check();

        } else {
            Dexter.withContext(getActivity().getApplicationContext())
                    .withPermissions( Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .withListener(compositePermissionListener).check();
        }
    }

    private boolean checkPlayServices(){
        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        // Check if we have Google Play Services installed
        if(status == 0){
            // We have it installed!
            return true;
        }else{
            // There is something wrong with Google Play Services
            Log.e("ControlFragment", "Unable to connect to google play services.");

            // Any status other than success (0) shows this toast, and toggleTracking then returns
            // without changing state.
            Toast.makeText(getActivity().getApplicationContext(), R.string.google_play_services_unavailable, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * The username must match Patterns.EMAIL_ADDRESS first, so an empty username gets the
     * bad-email toast rather than the empty-fields one. The upload website is only required to be
     * non-empty and free of spaces.
     */
    private boolean validateInputs(){
        // check to see if we have valid inputs in the settings fields
        String user = prefs.getString("userName", "");
        String wp7url = prefs.getString("defaultUploadWebsite", "");

        if (!isValidEmail(user)) {
            Toast.makeText(getActivity(),R.string.bad_email_format, Toast.LENGTH_SHORT).show();

            return false;
        }


        if(wp7url.length() == 0 || containsSpace(wp7url) || user.length() == 0 || containsSpace(user)){
            Toast.makeText(getActivity().getApplicationContext(), R.string.textfields_empty_or_spaces, Toast.LENGTH_LONG).show();

            return false;
        }

        return true;
    }

    /**
     * Reloads the counters from storage: cached points are a live count of type 1 rows, the others
     * come from prefs. Distance is stored in meters and shown in km with three decimals, so 1500
     * shows "1.500 Km"; satellites show as total then used, e.g. "12 (8)".
     */
    private void updateStats () {
        locationDao = locationsdb.getDatabase(
                getContext()).locationPointDao();
        cacheSizeView.setText(String.valueOf((locationDao.countByType(1))));
        totalPointsView.setText(String.valueOf(prefs.getInt("trackPointsTotal", 0)));
        totalDistanceView.setText(String.format("%.3f", (prefs.getFloat("totalDistanceInMeters", 0) / 1000))+" Km");

        satInfoView.setText(String.valueOf(prefs.getInt("lastSatsNo", 0))+" ("+String.valueOf(prefs.getInt("lastSatsUsed", 0))+")");

        currentHeightView.setText(String.format("%.1f",prefs.getFloat("currentHeightInMeters", 0))+" M");

    }

    /**
     * Null until a session has started; set in toggleTracking and restored in onAttach, and used
     * in the share URL and the title photo file name.
     */
    String sessionId;

    /**
     * Option 0 is the camera branch chosen in showImageSourceDialog; the result is cropped to 2:1
     * and limited to 1000 by 1000 pixels.
     */
    private void openResizedImagePicker() {
        Intent intent = new Intent(getContext(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 0);
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 2);
        intent.putExtra("aspect_ratio_Y", 1);
        int imageSize=1000;
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", imageSize);
        intent.putExtra("max_height", imageSize);
        // Request code 101 is shared with the gallery picker and the app settings screen;
        // onActivityResult acts on it only with RESULT_OK and a "path" extra.
        startActivityForResult(intent, 101);
    }

    /**
     * Option 1 is the gallery branch; it locks the same 2:1 aspect but sets no size limit.
     */
    private void openImagePicker() {
        Intent intent = new Intent(getContext(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);
        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 2);
        intent.putExtra("aspect_ratio_Y", 1);
        startActivityForResult(intent, 101);
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        // Opens this app's system details page so the user can grant permanently denied
        // permissions.
        startActivityForResult(intent, 101);
    }

    /**
     * Unlike stopTimer it keeps the chronometer running, so counting simply restarts from zero;
     * satInfoReceiver calls it when LMInfoService flags an update.
     */
    private static void resetTimer() {
        routeTimer.setBase(SystemClock.elapsedRealtime());
    }

    private static final String SHARE_ROUTE_URL = "https://trackme.example/track/api.php/api/shareroute/";

    String shareUrl=SHARE_ROUTE_URL;

    /**
     * Deduplicated addresses persisted under "lastShared" that feed the share dialog spinner;
     * passing them through a HashSet means their order is not kept.
     */
    private ArrayList<String>  lastSharedEmails = new ArrayList<String>();
    private EditText emailInput;
    private Switch allowCommentsSwitch, makePublicSwitch, notifyCommentsSwitch;
    private String email = "";
    /**
     * Builds the share dialog; the positive button fills params from the switches and, for a
     * private share, the address, then sends the request to the share URL ending in the current
     * session id.
     */
    private void shareTrack() {
        Log.d("ControlFragment", "Current track share code"+sessionId);

        // sessionId is assigned when tracking starts here, or read back from the prefs in onAttach.
        shareUrl=SHARE_ROUTE_URL+sessionId;

        // Username and app id are taken from prefs on every call, so a changed setting is picked
        // up by the next share.
        params.put("username", prefs.getString("userName", ""));
        params.put("phonenumber", prefs.getString("appID", ""));

        AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(activity);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.share_spinner, null);
        dialogBuilder.setTitle(R.string.trackshare);

        emailInput = (EditText) dialogView.findViewById(R.id.emailInput);
        emailInput.requestFocus();

        allowCommentsSwitch = (Switch) dialogView.findViewById(R.id.allow_comments);
        makePublicSwitch = (Switch) dialogView.findViewById(R.id.make_track_public);
        notifyCommentsSwitch = (Switch) dialogView.findViewById(R.id.notify_on_comments);
        final Spinner spinnerlastShared = (Spinner) dialogView.findViewById(R.id.lastshared_spinner);

        // The adapter wraps the list object present now; the list reassigned in the positive
        // handler shows only when the dialog is built again.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, lastSharedEmails);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        dialogBuilder.setNegativeButton(R.string.faq_dismiss, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Each switch maps to 1 or 0 so both flags are always sent.
                email = emailInput.getText().toString();
                if (allowCommentsSwitch.isChecked()) {
                    params.put("letcomment", 1);
                } else {
                    params.put("letcomment", 0);
                }
                if (notifyCommentsSwitch.isChecked()) {
                    params.put("allow_notify_owner", 1);
                } else {
                    params.put("allow_notify_owner", 0);
                }
                // The previous email is dropped first, so a public share never carries an address
                // left from an earlier private one.
                params.remove("email");
                if (!makePublicSwitch.isChecked()) {
                    // matches("") is true only for a completely empty field; a field of spaces
                    // counts as typed input.
                    if (email.matches("")) {
                        // no address typed: fall back to the spinner selection, if any
                        if (spinnerlastShared.getSelectedItem() != null) {
                            // The spinner choice is written into the field so the re-read below
                            // picks it up. If both the field and the spinner are empty, an empty
                            // email is sent and "" is stored in the list.
                            emailInput.setText(spinnerlastShared.getSelectedItem().toString());
                            //last shared dropdown selected
                        }
                    }
                    email = emailInput.getText().toString();
                    params.put("email", email);
                    lastSharedEmails = CommonFunctions.requireInstance().loadStringList("lastShared");
                    lastSharedEmails.add(email.trim());
                    // The HashSet removes duplicates before the list is saved back under
                    // "lastShared".
                    Set<String> set = new HashSet<String>();
                    set.addAll(lastSharedEmails);
                    lastSharedEmails.clear();
                    lastSharedEmails.addAll(set);
                    CommonFunctions.requireInstance().saveStringList(lastSharedEmails, "lastShared");
                }

                // The response arrives after the dialog is gone, so the handlers use the activity
                // and contentLayout fields rather than the dialog views.
                ApiRequest.send(shareUrl, params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess  (int statusCode, Header[] headers, byte[] responseBody) {
                        ApiRequest.logResponse("ControlFragment","Sharing track - success", shareUrl, params, responseBody, headers, statusCode, null);

                        // Success uses the activity's coordinator layout as anchor, while failure
                        // uses this fragment's content layout.
                        Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.coordinatorLayout), ControlFragment.this.getString(R.string.track_share_snack) +" - "+ControlFragment.this.getString(R.string.success_text), Snackbar.LENGTH_LONG);
                        TextView tv=  snackbar.getView().findViewById(R.id.snackbar_text);
                        // setTextAlignment needs API 17 (JELLY_BEAN_MR1); older devices center the
                        // snackbar text by gravity instead.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            tv.setGravity(Gravity.CENTER_HORIZONTAL);
                        } else {
                            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }
                        snackbar.show();
                        // Makes the activity's pager rebuild its pages after a successful share.
                        MainActivity.pagerAdapter.notifyDataSetChanged();
                    }
                    @Override
                    public void onFailure  (int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        ApiRequest.logResponse("ControlFragment","Sharing track - failure", shareUrl, params, responseBody, headers, statusCode, error);
                        Snackbar snackbar = Snackbar.make(contentLayout, ControlFragment.this.getString(R.string.track_share_snack) +" - "+ControlFragment.this.getString(R.string.failure_text), Snackbar.LENGTH_LONG);
                        TextView tv=  snackbar.getView().findViewById(R.id.snackbar_text);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            tv.setGravity(Gravity.CENTER_HORIZONTAL);
                        } else {
                            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }
                        snackbar.show();
                    }
                });
                dialog.dismiss();
            }
        });
        spinnerlastShared.setAdapter(dataAdapter);
        dialogBuilder.setView(dialogView);
        AlertDialog dialog = dialogBuilder.create();

        dialog.show();
    }

    /**
     * Sets icons and click handlers from the tracking flag; it must run after onCreateView, and it
     * runs again after each stats refresh, toggle and location broadcast.
     */
    private void updateActionButtons() {
        if (tracking) {
            fab.setImageResource(R.drawable.ic_pause_black_24dp);
            takeShotButton.setImageResource(R.drawable.ic_button_photo_active);
            takeShotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Camera and storage permission are both needed before the camera or gallery
                    // choice is offered.
                    Dexter.withContext(getActivity().getApplicationContext())
                            .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new MultiplePermissionsListener() {
                                @Override
                                public void onPermissionRationaleShouldBeShown(List<com.karumi.dexter.listener.PermissionRequest> permissions, PermissionToken token) {token.continuePermissionRequest();}
                                @Override
                                public void onPermissionsChecked(MultiplePermissionsReport report) {
                                    if (report.areAllPermissionsGranted()) {
                                        showImageSourceDialog();
                                    }
                                    if (report.isAnyPermissionPermanentlyDenied()){
                                        showPermissionDeniedDialog();
                                    }
                                }
                            }).check();

                }
            });

            // Both counts are parsed from the text that updateStats or the location receiver last
            // wrote, which is always a plain integer.
            int numberOfPointsKeptLocally=Integer.parseInt(totalPointsView.getText().toString());
            int numberOfPointsToSend=Integer.parseInt(cacheSizeView.getText().toString());

            // Sharing is enabled only when some points were recorded and not all of them are still
            // cached; 10 total with 4 cached enables it, 4 total with 4 cached leaves the button
            // as it was.
            if(numberOfPointsKeptLocally>0 && numberOfPointsKeptLocally>numberOfPointsToSend){
                fastShareButton.setImageResource(R.drawable.ic_icon_shareroute_active);
                fastShareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareTrack();
                    }
                });
            }
        } else {
            // While idle the share button only logs and the photo button does nothing.
            fastShareButton.setImageResource(R.drawable.ic_icon_shareroute_inactive);
            fab.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            fastShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("ControlFragment", "No code - track isn't running");
                }
            });
            takeShotButton.setImageResource(R.drawable.ic_button_photo_inactive);
            takeShotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }
    }

    private void showImageSourceDialog() {
        ImagePickerActivity.showImagePickerOptions(getContext(), new ImagePickerActivity.ImagePickerListener() {
            @Override
            public void onCameraSelected() {
                openResizedImagePicker();
            }
            @Override
            public void onGallerySelected() {
                openImagePicker();
            }
        });
    }

    /**
     * Offers a route to the app settings page because the system no longer shows a prompt for
     * permanently denied permissions.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.dialog_permission_title))
                .setMessage(getString(R.string.dialog_permission_message))
                .setPositiveButton(getString(R.string.go_to_settings), (dialog, which) -> {
                    dialog.cancel();
                    openAppSettings();
                });
        dialogBuilder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dialog.cancel());
        dialogBuilder.show();
    }

    /**
     * The whole string must match the platform email pattern, not just a part of it.
     */
    boolean isValidEmail(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    // Broadcast receivers for updating the UI in an event driven fashion
    BroadcastReceiver satInfoReceiver;
    BroadcastReceiver locationReceiver;

    /**
     * Declares no methods; onAttach throws unless the host activity implements it.
     */
    public interface OnControlFragmentInteractionListener {}

    /**
     * requireNonNull throws if the fragment has no activity at this point.
     */
    @Override
    public void onDetach() {
        Log.d("ControlFragment", "onDetach");
        LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity()).getBaseContext()).unregisterReceiver(locationReceiver);
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(satInfoReceiver);
        super.onDetach();
    }

    /**
     * If tracking, the chronometer resumes from the stored session start, so it survives the
     * fragment being recreated.
     */
    @Override
    public void onResume() {
        Log.d("ControlFragment", "onResume");
        SharedPreferences.Editor editor = prefs.edit();

        if (tracking) {
            long sessionStartTime=prefs.getLong("sessionStartTime", -1);
            startTimer(sessionStartTime);
        }

        // Both receivers are created anew on each call and registered below. The unregister calls
        // in onDetach() and onStop() remove whichever instances are current.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(locationReceiver);
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(satInfoReceiver);
        // On each location broadcast it recounts cached points, shows totals from the intent
        // extras (distance converted from meters to km), then clears the map and redraws both
        // point types.
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                locationDao = locationsdb.getDatabase(getContext()).locationPointDao();
                final int numberOfPointsToSend = locationDao.countByType(1);
                cacheSizeView.setText(String.valueOf(numberOfPointsToSend));
                int totalPointsRecorded = intent.getIntExtra("ru.privonor.trackme.trackme.LocationService.UIPOINTSTOTAL", 0);
                totalPointsView.setText(String.valueOf(totalPointsRecorded));
                Float currentTotalDistanceDouble = (float) intent.getFloatExtra("ru.privonor.trackme.trackme.LocationService.UIDISTANCETOTAL", 0) / 1000;
                totalDistanceView.setText(String.format("%.3f", currentTotalDistanceDouble) + " Km");
                Float currentHeight = (float) intent.getFloatExtra("ru.privonor.trackme.trackme.LocationService.UIHEIGHTCURRENT", 0);
                currentHeightView.setText(String.format("%.1f", currentHeight) + " M");
                // Counters are updated even before the map exists; only the redraw waits for
                // onMapReady.
                if (map == null) return;
                // clear removes every marker and polyline, which is why both types are redrawn
                // from the database each time.
                map.clear();
                try {
                    // Without a context the database cannot be opened, so the redraw is skipped
                    // once the fragment is detached.
                    if (getContext() != null) {
                        drawRoute(1);
                        drawRoute(0);
                        updateActionButtons();
                    }else{
                        Log.d("ControlFragment", "no Context skip views updates");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        };

        // Shows satellites as total then used; when the broadcast carries the update flag it
        // reloads every counter from prefs and restarts the chronometer from zero.
        satInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {

                satInfoView.setText(String.valueOf(intent.getIntExtra("ru.privonor.trackme.trackme.LMInfoService.UISATNO", 0))+" ("+
                                        String.valueOf(intent.getIntExtra("ru.privonor.trackme.trackme.LMInfoService.UISATUSED", 0))+")" );

                if(intent.getBooleanExtra("ru.privonor.trackme.trackme.LMInfoService.UIUPDATE", false)){
                    updateStats();
                    resetTimer();
                }

            }
        };

        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(locationReceiver,
                new IntentFilter("ru.privonor.trackme.trackme.LocationService.UIRefresh"));

        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(satInfoReceiver,
                new IntentFilter("ru.privonor.trackme.trackme.LMInfoService.UIRefresh"));

        // Starts LMInfoService when permissions are granted, asking for them first if needed,
        // before the counters and buttons are refreshed from stored state.
        checkPermissions(false);
        updateStats();
        updateActionButtons();

        super.onResume();
    }

    /**
     * The help dialog appears only when neither fine nor coarse location is granted; Linkify turns
     * links in the banner text into spans.
     */
    @Override
    public void onStart() {
        Log.d("ControlFragment", "onStart");
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d("ControlFragment", "Permissions failed, show alert dialog help");

            SpannableString privacyPolicy = new SpannableString(getString(R.string.permission_banner_0) + "\n\n" +getString(R.string.permission_banner_1)+ "\n\n\n" + getString(R.string.policy_title));
            Linkify.addLinks(privacyPolicy, Linkify.ALL);
            TextView customTitle = new TextView(getContext());
            customTitle.setText(getString(R.string.before_you_begin)); //title text
            customTitle.setPadding(10, 30, 10, 5);
            customTitle.setGravity(Gravity.CENTER);
            customTitle.setTextSize(22);
            customTitle.setTextColor(getResources().getColor(R.color.blackTextColor));

            // Create custom dialog object
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomDialogTheme);

            // A null listener means the button just dismisses the dialog.
            builder.setPositiveButton(R.string.faq_dismiss, null);
            // Set dialog title
            builder.setCustomTitle(customTitle);
            // Set dialog message

            builder.setMessage(privacyPolicy);

            // Display dialog
            dialog=builder.create();

            // The message view exists only after show, so LinkMovementMethod is set afterwards to
            // make the links clickable.
            dialog.show();
            ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d("ControlFragment", "onStop");
        // Unregistering here stops UI updates while the fragment is not visible; onResume
        // registers fresh receivers.
        LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity()).getBaseContext()).unregisterReceiver(locationReceiver);
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(satInfoReceiver);
        // Cancels the help dialog opened in onStart(), if one was ever created.
        if (dialog != null) dialog.cancel();
        super.onStop();
    }

    /**
     * Toggles tracking after validating the settings and Play Services; either check failing
     * leaves all state untouched. Both branches reset the counters, and apply updates the
     * in-memory prefs at once, so updateStats at the end already sees the new values.
     */
    protected void toggleTracking() {
        SharedPreferences.Editor editor = prefs.edit();
        /**
         * Validate inputs and notify user if something is wrong
         */
        if (!validateInputs()) return;
        if (!checkPlayServices()) return;

        /**
         * reset status indicator
         */

        satInfoView.setText("0/0");
        editor.putInt("lastSatsNo", 0);
        editor.putInt("lastSatsUsed", 0);

        if (tracking) { // stop tracking

            locationDao = locationsdb.getDatabase(getContext()).locationPointDao();
            // deleteAll removes points of every type, so stopping discards the whole recorded
            // route.
            this.locationDao.deleteAll();
            // A fresh builder stops the camera bounds from including points of the finished
            // session.
            boundsBuilder = new LatLngBounds.Builder();
            CommonFunctions.requireInstance().cancelAlarm();
            stopTimer();

            tracking = false;

            editor.putBoolean("currentlyTracking", false);
            editor.putInt("trackPointsTotal", 0);
            editor.putInt("lastSatsNo", 0);
            editor.putInt("lastSatsUsed", 0);
            editor.putFloat("totalDistanceInMeters", 0);
            editor.putFloat("currentHeightInMeters", 0);

        } else { // start tracking

            locationDao = locationsdb.getDatabase(
                    getContext()).locationPointDao();

            // The alarm is started before the flag flips and the timer starts from zero, because
            // no session start is passed.
            CommonFunctions.requireInstance().startAlarm();
            tracking = true;
            startTimer(-1);
            editor.putInt("trackPointsTotal", 0);
            editor.putInt("lastSatsNo", 0);
            editor.putInt("lastSatsUsed", 0);
            editor.putBoolean("currentlyTracking", true);
            editor.putFloat("totalDistanceInMeters", 0);
            editor.putFloat("currentHeightInMeters", 0);
            // Tells the location code the next fix is the first one of this session.
            editor.putBoolean("firstTimeGettingPosition", true);

            // A random UUID names the new session; it keys the share URL and the title photo file.
            sessionId=java.util.UUID.randomUUID().toString();
            editor.putString("sessionID", sessionId);

            long sessionStartTime = System.currentTimeMillis();
            // This wall-clock start time is read back in onResume() to resume the chronometer.
            editor.putLong("sessionStartTime", sessionStartTime);
        }
        editor.apply();
        updateStats();
        updateActionButtons();
    }

    /**
     * Replaced when tracking stops; until then the camera bounds keep every point added by earlier
     * drawRoute calls, not only the latest route.
     */
    private LatLngBounds.Builder boundsBuilder=new LatLngBounds.Builder();

    /**
     * Set by drawRoute to the last marker added; lastPoint is used for the single-point zoom.
     */
    private Marker lastMarker;
    private LatLng lastPoint;

    /**
     * Enables map controls and the hybrid map type, and shows the my-location layer only when both
     * location permissions are granted.
     */
    @Override
    public void onMapReady(GoogleMap gMap) {
        map=gMap;
        UiSettings mapSettings = map.getUiSettings();
        mapSettings.setZoomControlsEnabled(true);
        mapSettings.setMyLocationButtonEnabled(true);
        mapSettings.setMapToolbarEnabled(true);
        mapSettings.setCompassEnabled(true);
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }

        // Once tiles load, only type 1 points are drawn; type 0 points appear on the next location
        // broadcast, which redraws both.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            public void onMapLoaded() {
                try {
                    drawRoute(1);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("ControlFragment", "onCreate");

        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, wires the views, starts loading the map, and cleans up the saved list
     * of shared addresses.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Log.d("ControlFragment", "onCreateView");

        final View view= inflater.inflate(R.layout.fragment_control, container, false);
        // Called with the context before any requireInstance call in this class.
        CommonFunctions.getInstance(getContext());

        SupportMapFragment mapFragment;
        // The map fragment is a child in the inflated layout, so it is looked up through the child
        // fragment manager.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.activemap);
        mapFragment.getMapAsync(this);

        contentLayout = view.findViewById(R.id.content_main);

        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The FAB goes through the permission check; toggleTracking runs only once all
                // location permissions are granted.
                checkPermissions(true);
            }
        });

        // Same dedup as in shareTrack, so the spinner starts without repeated addresses.
        lastSharedEmails = CommonFunctions.requireInstance().loadStringList("lastShared");
        Set<String> set = new HashSet<String>();
        set.addAll(lastSharedEmails);
        lastSharedEmails.clear();
        lastSharedEmails.addAll(set);
        CommonFunctions.requireInstance().saveStringList(lastSharedEmails, "lastShared");

        fastShareButton=view.findViewById(R.id.fastShare);
        takeShotButton = view.findViewById(R.id.takeShot);

        cacheSizeView=view.findViewById(R.id.cacheSize);
        totalDistanceView=view.findViewById(R.id.totalDistance);
        currentHeightView=view.findViewById(R.id.currentHeight);
        totalPointsView=view.findViewById(R.id.totalPonts);
        satInfoView=view.findViewById(R.id.satInfo);

        routeTimer = view.findViewById(R.id.elapsedTimer);
        // Formats elapsed time as HH:MM:SS; 3725000 ms gives h=1, m=2, s=5 and shows "01:02:05",
        // and 100 hours or more show three hour digits.
        routeTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chrono) {
                long time = SystemClock.elapsedRealtime() - chrono.getBase();
                int h = (int) (time / 3600000);
                int m = (int) (time - h * 3600000) / 60000;
                int s = (int) (time - h * 3600000 - m * 60000) / 1000;
                String hh = h < 10 ? "0" + h : h + "";
                String mm = m < 10 ? "0" + m : m + "";
                String ss = s < 10 ? "0" + s : s + "";
                chrono.setText(hh + ":" + mm + ":" + ss);
            }
        });
        return view;
    }

    /**
     * A picked image is stored in the app files directory under the current session id, so a later
     * pick in the same session overwrites it; the pager is then told to refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getParcelableExtra("path");
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                    String root = getActivity().getFilesDir().getAbsolutePath();
                    File myDir = new File(root);

                    if (!myDir.exists()) {
                        myDir.mkdirs();
                    }

                    String fname = sessionId + "_title.jpg";
                    File file = new File(root, fname);
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // The bitmap is written in PNG format, for which the quality value is
                        // ignored.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    MainActivity.pagerAdapter.notifyDataSetChanged();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only request code 2333 is handled, and only the first result is checked for the toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 2333: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), "Location permissions granted.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Opens the private prefs file and restores the tracking flag and session id before any
     * lifecycle method that reads them.
     */
    @Override
    public void onAttach(Context context) {
        Log.d("ControlFragment", "onAttach");

        if (context instanceof OnControlFragmentInteractionListener) {
            prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
            tracking = prefs.getBoolean("currentlyTracking", false);
            sessionId = prefs.getString("sessionID", null);
            activity = (FragmentActivity) context;
        } else {
            // Hosts that do not implement the listener interface are rejected at attach time.
            throw new RuntimeException(context.toString()
                    + " must implement OnControlFragmentInteractionListener");
        }
        super.onAttach(context);
    }
}
