/*
 * Shows a route's editable summary: description, point count, distance, height, elapsed time and
 * an optional title picture. onCreate fetches the store through locationsdb before onCreateView
 * reads every value from it, keyed by TrackMap.trackId. Tapping the add-picture icon asks Dexter
 * for camera and storage permissions, then either opens ImagePickerActivity for camera or gallery
 * or offers the app settings page. The picked image comes back in onActivityResult under request
 * code 101. It is written to the app files directory as the route's title file and shown as the
 * header background, and onCreateView loads that same file on later openings.
 */
package ru.privonor.trackme.trackme;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import ru.privonor.trackme.trackme.db.SettingsStore;
import ru.privonor.trackme.trackme.db.locationsdb;

public class RouteEditorFragment extends Fragment {

    /**
     * Filled from the inflated layout in onCreateView; they stay null until it runs.
     */
    TextView totalPointsView;
    TextView totalDistanceView;
    TextView totalHeightView;
    TextView elapsedTimeView;
    public EditText descriptionEdit;
    ImageView addPictureView;
    /**
     * Assigned in onCreate(Bundle). The view-building method reads it, so it must be set first.
     */
    SettingsStore routeDao;
    /**
     * Header layout whose background shows the title picture, both when the view is built and
     * after a new pick.
     */
    private LinearLayout routeTitleLayout;

    /**
     * Opens ImagePickerActivity on the gallery path (option 1) with a locked 2:1 crop. Unlike the
     * camera path it sets no maximum bitmap size. The result arrives in onActivityResult under
     * request code 101.
     */
    private void launchGalleryPicker() {
        Intent intent = new Intent(getContext(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);
        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 2);
        intent.putExtra("aspect_ratio_Y", 1);
        startActivityForResult(intent, 101);
    }

    /**
     * The arguments are an empty Bundle; the fragment takes its route from TrackMap.trackId, not
     * from its arguments.
     */
    public static RouteEditorFragment newInstance() {
        RouteEditorFragment fragment = new RouteEditorFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Camera path (option 0): the same 2:1 crop lock as the gallery path, plus a cap of 1000 by
     * 1000 on the returned bitmap. It shares request code 101.
     */
    private void launchCameraPicker(){
        Intent intent = new Intent(getContext(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 0);
        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 2);
        intent.putExtra("aspect_ratio_Y", 1);

        // setting maximum bitmap width and height
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);

        startActivityForResult(intent, 101);
    }

    /**
     * Opens the system details page for this app's package so permissions that were denied for
     * good can be granted there. It also uses request code 101, so onActivityResult runs on return
     * but acts only on RESULT_OK.
     */
    private void openAppSettings() {
        Intent intent = new Intent( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }

    /**
     * Shows ImagePickerActivity's chooser; each choice starts the matching launch method.
     */
    private void showImagePicker() {
        ImagePickerActivity.showImagePickerOptions(getContext(), new ImagePickerActivity.ImagePickerListener() {
            @Override
            public void onCameraSelected() {
                launchCameraPicker();
            }

            @Override
            public void onGallerySelected() {
                launchGalleryPicker();
            }
        });
    }

    /**
     * The positive button closes the dialog and opens the app settings page; the negative button
     * only closes it.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.dialog_permission_title));
        builder.setMessage(getString(R.string.dialog_permission_message));
        builder.setPositiveButton(getString(R.string.go_to_settings), (di, i) -> {
            di.cancel();
            openAppSettings();
        });
        builder.setNegativeButton(getString(android.R.string.cancel), (di, i) -> di.cancel());
        builder.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View routeView = inflater.inflate(R.layout.route_editform, container, false);
        Log.e("Route editor", "onCreateView");
        routeTitleLayout = routeView.findViewById(R.id.routeTitle);
        descriptionEdit = (EditText) routeView.findViewById(R.id.edittext_routedescr);
        totalPointsView =  routeView.findViewById(R.id.totalPoints);
        totalDistanceView = routeView.findViewById(R.id.totalDistance);
        totalHeightView = routeView.findViewById(R.id.totalHeight);
        elapsedTimeView = routeView.findViewById(R.id.elapsedTimer);
        addPictureView = routeView.findViewById(R.id.addPicture);
        addPictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both permissions are requested together. When all are granted the picker chooser
                // opens, and when any is permanently denied the settings dialog is offered; other
                // denials do nothing.
                Dexter.withContext(getActivity().getApplicationContext())
                        .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    showImagePicker();
                                }
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    showPermissionDialog();
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Goes straight on to the system prompt without showing any
                                // rationale.
                                token.continuePermissionRequest();
                            }
                        }).check();
            }
        });

        // Path of the route's title picture, built from the files directory and the track id plus
        // "_title.jpg", the same name onActivityResult writes. For trackId 42 the file is
        // 42_title.jpg in that directory.
        String filePath = getActivity().getFilesDir().getAbsolutePath()
                + "/" + TrackMap.trackId + "_title.jpg";
        if (CommonFunctions.requireInstance().fileExists(filePath)) {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            BitmapDrawable background = new BitmapDrawable(bitmap);
            routeTitleLayout.setBackground(background);
            // When a picture exists, the add-picture icon gets right gravity, a fixed 250 width
            // and a 150 bottom margin. onActivityResult applies the same params after a new pick;
            // without a picture the icon keeps its layout defaults.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            params.gravity= Gravity.RIGHT;
            params.bottomMargin = 150;
            params.width = 250;
            addPictureView.setLayoutParams(params);
        }

        // Each summary value is read from routeDao under the current TrackMap.trackId. Distance
        // and height are printed with one decimal in the default locale, so the decimal separator
        // may be a comma.
        descriptionEdit.setText(routeDao.getString(TrackMap.trackId));
        totalPointsView.setText(String.valueOf(routeDao.getInt(TrackMap.trackId)));
        totalDistanceView.setText(String.format("%.1f",
                routeDao.getDouble(TrackMap.trackId)) + " Km");
        totalHeightView.setText(String.format("%.1f",
                routeDao.getFloat(TrackMap.trackId)) + " ft");

        // Splits the stored duration into hours, minutes and seconds and pads each value below 10
        // with a zero. For example, 3,725,000 ms gives 1 h, 2 min and 5 s and shows 01:02:05.
        // Hours of 100 or more print all their digits.
        long millis = routeDao.getMillis(TrackMap.trackId);
        int hours   = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) ((millis - (hours * (1000 * 60 * 60))) / (1000 * 60));
        int seconds = (int) ((millis - (hours * (1000 * 60 * 60)) - minutes * (1000 * 60)) / (1000));
        String calculatedHours = hours < 10 ? "0" + hours : hours + "";
        String calculatedMinutes = minutes < 10 ? "0" + minutes : minutes + "";
        String calculatedSeconds = seconds < 10 ? "0" + seconds : seconds + "";
        String elapsedString = calculatedHours + ":" + calculatedMinutes + ":" + calculatedSeconds;
        elapsedTimeView.setText(elapsedString);

        return routeView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK for request code 101 is handled; the image URI comes back in the "path"
        // extra.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getParcelableExtra("path");
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                            getActivity().getContentResolver(), uri);

                    // store the picked image as the route title picture
                    String dirAbsolutePath = getActivity().getFilesDir().getAbsolutePath();
                    File dir = new File(dirAbsolutePath);
                    // Creates the files directory if it is absent, before writing into it.
                    if(!dir.exists()){
                        dir.mkdirs();
                    }
                    File file = new File(dirAbsolutePath,
                            TrackMap.trackId + "_title.jpg");
                    // try-with-resources closes the stream. A write failure is only logged, and
                    // the code below still shows the bitmap in the header.
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // PNG is lossless, so the quality value 100 has no effect here.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    routeTitleLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    params.gravity= Gravity.RIGHT;
                    params.bottomMargin = 150;
                    params.width = 250;
                    addPictureView.setLayoutParams(params);
                    // Tells the pager adapter in MainActivity that its data changed, after the
                    // header has already been updated.
                    MainActivity.pagerAdapter.notifyDataSetChanged();

                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Load failed", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onDetach() {
        // Like onAttach below, this only logs at error level under the "Route editor" tag and then
        // delegates.
        Log.e("Route editor", "onDetach");
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        Log.e("Route editor", "onAttach");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Route editor", "onCreate");
        // Called only for its side effect; the returned object is discarded. It runs before
        // onCreateView, which reaches the same helper through requireInstance().
        CommonFunctions.
                getInstance(Objects.requireNonNull(getActivity()).getApplicationContext());
        // requireNonNull throws here if getActivity() returns null, rather than later on.
        routeDao = locationsdb.getDatabase(Objects.requireNonNull(getActivity()).
                getApplicationContext()).trackDetailsDao();

    }
}
