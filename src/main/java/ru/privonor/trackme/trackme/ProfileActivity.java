/*
 * Runs the profile screen, where the user sets the account name used for tracking, picks an
 * avatar, chooses the tracking interval and manages registered devices. onCreate binds the views,
 * cleans the saved account history and wires the listeners. Confirming a name (the Enter key or,
 * on first launch, the checkbox button) validates it, saves it to the shared preferences file,
 * registers it and swaps the form for the devices list fragment. That fragment calls back into
 * onItemClicked to rename or delete a device over HTTP. The interval selector writes the new
 * interval to preferences and restarts the tracking alarm when it changes while tracking is on.
 */
package ru.privonor.trackme.trackme;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * Screen for the account name, avatar, tracking interval and device list, and the listener that
 * receives rename and delete taps from DevicesListFragment.
 */
public class ProfileActivity extends AppCompatActivity implements DevicesListFragment.OnDeviceInteractionListener {
    @BindView(R.id.img_profile)
    ImageView imgProfile;

    /**
     * Both URLs are rebuilt from their base on every onItemClicked call, and the HTTP callbacks
     * read them back for logging.
     */
    String deleteDeviceUrl, renameDeviceUrl;
    TextView showDevicesButton, helpText;
    IndicatorSeekBar periodSelector;
    /**
     * Shows a checkbox icon that switches between active and inactive. Its click action depends on
     * whether this is the first launch.
     */
    private ImageView lastAccountsButton;
    /**
     * One parameter set is shared by every device request of this activity, so keys left over from
     * an earlier request stay in it until they are removed or overwritten.
     */
    private RequestParams requestParams;
    /**
     * In-memory copy of the saved account history. It feeds the history dialog and is reloaded
     * from storage before each append.
     */
    private ArrayList<String> lastAccounts;
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout devicesFragmentLayout;
    private NestedScrollView contentScrollView;
    private EditText userNameField;
    /**
     * Mirrors the "currentlyTracking" preference. setInterval refreshes it before restartTracking
     * reads it.
     */
    private boolean trackingActive;
    /**
     * Tracking interval in minutes: 1, 2, 5 or 15 for the selector ticks. It is loaded in
     * onCreate, and the seek listener uses it as its starting value.
     */
    private int intervalMinutes;

    public ProfileActivity() {
        // Created once per instance so that the rename and delete calls can add to or remove keys
        // from the same object.
        requestParams = new RequestParams();
    }

    /**
     * Copies the list into a String array of the same length, in list order. An empty list gives a
     * zero-length array. Used to feed AlertDialog.setItems.
     */
    public static String[] toStringArray(ArrayList<String> arrayList){
        String[] strArr = new String[arrayList.size()];
        Object[] objects = arrayList.toArray();
        int length = objects.length;
        int i = 0;
        int i2 = 0;
        // i and i2 always advance together, so each element lands at its own index.
        while (i < length) {
            strArr[i2] = (String) objects[i];
            i++;
            i2++;
        }
        return strArr;
    }

    /**
     * Loads the avatar from a file path or URI string. It skips the disk and memory caches so that
     * a newly saved avatar at the same path is decoded again, not served stale.
     */
    private void loadAvatar(String avatar) {
        Log.d("ProfileActivity", "Image cache path: " + avatar);
        Glide.with(ProfileActivity.this)
                .load(avatar)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(imgProfile);
        // Clears the white tint that showDefaultAvatar puts on the built-in icon, so a real photo
        // shows in its own colors.
        imgProfile.setColorFilter(ContextCompat.getColor(ProfileActivity.this, android.R.color.transparent));
    }

    /**
     * Set new interval to variable and restart tracking if needed
     *
     * @param interval new interval set by user
     */
    private void setInterval(int interval) {
        SharedPreferences prefs = getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Read before the new value is written, so the switch below can tell whether the interval
        // actually changed.
        int oldInterval = prefs.getInt("intervalInMinutes", 1);

        trackingActive = prefs.getBoolean("currentlyTracking", false);
        intervalMinutes = prefs.getInt("intervalInMinutes", 1);
        // Written before the switch, so a value outside the four cases is still stored, just
        // without any restart.
        editor.putInt("intervalInMinutes", interval);
        switch (interval) {
            case 1:
                // Restarts only when tracking is on and the value differs. For example, old 5, new
                // 15 and tracking on gives a toast, a restart and 15 stored. Old 15, new 15 stores
                // 15 and leaves the alarm alone.
                if (oldInterval != 1 && trackingActive) {
                    Toast.makeText(this, R.string.track_restarted, Toast.LENGTH_LONG).show();
                    restartTracking();
                }
                editor.putInt("intervalInMinutes", 1);
                break;
            case 2:
                if (oldInterval != 2 && trackingActive) {
                    Toast.makeText(this, R.string.track_restarted, Toast.LENGTH_LONG).show();
                    restartTracking();
                }
                editor.putInt("intervalInMinutes", 2);
                break;
            case 5:
                if (oldInterval != 5 && trackingActive) {
                    Toast.makeText(this, R.string.track_restarted, Toast.LENGTH_LONG).show();
                    restartTracking();
                }
                editor.putInt("intervalInMinutes", 5);
                break;
            case 15:
                if (oldInterval != 15 && trackingActive) {
                    Toast.makeText(this, R.string.track_restarted, Toast.LENGTH_LONG).show();
                    restartTracking();
                }
                editor.putInt("intervalInMinutes", 15);
                break;
        }
        // Every change made in the switch is committed together here, after any restart has been
        // started.
        editor.apply();
    }

    /**
     * Restore saved user's account name if it is present
     */
    private void restoreUserName() {
        // An empty default leaves the field blank when no name has been saved yet.
        SharedPreferences prefs = Objects.requireNonNull(getApplicationContext()).getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
        String userName = prefs.getString("userName", "");
        userNameField.setText(userName);
    }
    /**
     * Launching camera app to access camera
     */
    private void openCameraPicker() {
        Intent pickImageIntent = new Intent(this, ImagePickerActivity.class);
        // Option 0 asks ImagePickerActivity for the camera. A 1:1 lock and the 1000-pixel limits
        // below apply to camera shots only. Request code 100 is handled in onActivityResult.
        pickImageIntent.putExtra("image_picker_option", 0);

        // setting aspect ratio
        pickImageIntent.putExtra("lock_aspect_ratio", true);
        pickImageIntent.putExtra("aspect_ratio_x", 1);
        pickImageIntent.putExtra("aspect_ratio_Y", 1);

        // setting maximum bitmap width and height
        pickImageIntent.putExtra("set_bitmap_max_width_height", true);
        pickImageIntent.putExtra("max_width", 1000);
        pickImageIntent.putExtra("max_height", 1000);

        startActivityForResult(pickImageIntent, 100);
    }

    /**
     * Launching gallery app to pick photo
     */
    private void openGalleryPicker() {
        Intent pickImageIntent = new Intent(this, ImagePickerActivity.class);
        // Option 1 asks for the gallery, with the same 1:1 crop as the camera path but no size
        // limit. It shares request code 100, so both paths end in the same save step.
        pickImageIntent.putExtra("image_picker_option", 1);

        // setting aspect ratio
        pickImageIntent.putExtra("lock_aspect_ratio", true);
        pickImageIntent.putExtra("aspect_ratio_x", 1);
        pickImageIntent.putExtra("aspect_ratio_Y", 1);

        startActivityForResult(pickImageIntent, 100);
    }

    /**
     * Show builtin default avatar icon
     */
    private void showDefaultAvatar() {
        Glide.with(ProfileActivity.this).load(R.drawable.baseline_account_circle_black_48).into(imgProfile);
        // The built-in icon is tinted white, and loadAvatar clears this tint again when a real
        // picture loads.
        imgProfile.setColorFilter(ContextCompat.getColor(ProfileActivity.this, R.color.whiteTextColor));
    }

    /*
        Opens application Settings screen to change permissions
     */
    private void openAppSettings() {
        // Opens this app's system details page, where the user can grant permissions that were
        // permanently denied.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }

    /**
     * Restart tracking alarm with new interval
     */
    private void restartTracking() {
        SharedPreferences prefs = getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Does nothing but commit an empty edit when tracking is off. The interval is picked up
        // from preferences the next time the alarm starts.
        if (trackingActive) {
            CommonFunctions.requireInstance().cancelAlarm();
            // Starting is delayed by 1000 ms after cancelling. The Handler posts to the looper of
            // the calling thread, which is the UI thread here.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonFunctions.requireInstance().startAlarm();
                }
            }, 1000);
            trackingActive = true;
            editor.putBoolean("currentlyTracking", true);
        }
        editor.apply();
    }

    /*
        Validate user name field to be non-empty and a valid e-mail
        Save user name to prefs on success
    */
    private boolean validateAndSaveUserName() {
        // Order matters: the blank or space check runs first, then the e-mail format. Preferences
        // are written only when both pass, so a rejected name never replaces the saved one.
        if (hasEmptyFields()) {
            return false;
        }
        if (!CommonFunctions.requireInstance().isValidEmail(userNameField.getText().toString().trim())) {
            Toast.makeText(getBaseContext(), R.string.bad_email_format, Toast.LENGTH_SHORT).show();
            return false;
        }

        SharedPreferences prefs = Objects.requireNonNull(getBaseContext()).getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("userName", userNameField.getText().toString().trim());
        // The upload site is always reset to the built-in default string, together with the user
        // name.
        editor.putString("defaultUploadWebsite", getString(R.string.default_upload_website));
        editor.apply();
        return true;
    }

    @OnClick
    void onProfileImageClick() {
        // Asks for camera and storage write access at once. The picker opens only when both are
        // granted.
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            pickProfileImage();
                        }
                        // Checked separately from the grant test. A refusal that is not permanent
                        // therefore shows neither the picker nor the dialog.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            showPermissionDeniedDialog();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Goes on with the system permission prompt without showing a custom
                        // rationale first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    // Asks user to pick image from camera or gallery
    private void pickProfileImage() {
        // Lets the user choose camera or gallery, then hands off to the matching picker method.
        ImagePickerActivity.showImagePickerOptions(this, new ImagePickerActivity.ImagePickerListener() {
            @Override
            public void onCameraSelected() {
                openCameraPicker();
            }

            @Override
            public void onGallerySelected() {
                openGalleryPicker();
            }
        });
    }

    /**
     * Showing a dialog with denied permissions while going to Settings
     * on positive answer
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ProfileActivity.this, R.style.CustomDialogTheme);
        dialog.setTitle(getString(R.string.dialog_permission_title));
        dialog.setMessage(getString(R.string.dialog_permission_message));
        // Cancels the dialog before leaving for the settings page.
        dialog.setPositiveButton(getString(R.string.go_to_settings), (dialog1, which) -> {
            dialog1.cancel();
            openAppSettings();
        });
        dialog.setNegativeButton(getString(android.R.string.cancel), (dialog1, which) -> dialog1.cancel());
        dialog.show();
    }

    // Return TRUE if entered user name or upload URL is empty or contains spaces
    private boolean hasEmptyFields() {
        // Trimmed first, so surrounding whitespace is not counted. For example, "  a b " becomes
        // "a b", still contains a space and is rejected.
        String userName = userNameField.getText().toString().trim();
        String url = getString(R.string.default_upload_website);
        // Returns false only when both the built-in upload URL and the name are non-empty and free
        // of spaces. Any other case shows a toast and returns true.
        if (!(url.length() == 0 || CommonFunctions.requireInstance().containsSpace(url) || userName.length() == 0
                || CommonFunctions.requireInstance().containsSpace(userName))) {
            return false;
        }
        Toast.makeText(getBaseContext(), R.string.textfields_empty_or_spaces,
                Toast.LENGTH_LONG).show();
        return true;
    }

    @Override
    public void onItemClicked(DeviceRequest.DeviceItem item, int operation, DeviceAdapter adapter) {
        // Operation 1 opens a rename dialog and operation 2 sends a delete right away. Both
        // identify the user by the saved name and the app ID from preferences.
        SharedPreferences prefs = getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);

        String userName = prefs.getString("userName", "");
        String deviceName = item.name;
        // A description may hold spaces, which a URL path cannot: it goes into the URLs encoded.
        deviceName = Uri.encode(deviceName);
        String deviceID = prefs.getString("appID", "");

        requestParams.put("username", userName);
        requestParams.put("phonenumber", deviceID);
        // Clears a description left behind by an earlier rename, so a delete is not sent with it.
        requestParams.remove("descr");

        // Reset on every call. Without this, device names would pile up on the end of the URL from
        // earlier taps.
        deleteDeviceUrl = "https://api.example/track/api.php/api/deldevice/";
        renameDeviceUrl = "https://api.example/track/api.php/api/mydevices/";

        if (operation == 1) {
            renameDeviceUrl = renameDeviceUrl + deviceName;
            Log.d("ProfileActivity", "Renaming: Device name: " + deviceName + " action: " + operation + " url: " + renameDeviceUrl);
            AlertDialog.Builder renameDeviceDialog = new AlertDialog.Builder(ProfileActivity.this, R.style.CustomDialogTheme);
            renameDeviceDialog.setTitle(getString(R.string.devicerename));
            final EditText input = new EditText(this);
            FrameLayout container = new FrameLayout(this);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width with side margins, and
            // height fitting the text.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dimen_20dp);
            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dimen_20dp);
            input.setLayoutParams(params);
            container.addView(input);
            // 1 is InputType.TYPE_CLASS_TEXT, plain single-line text.
            input.setInputType(1);
            renameDeviceDialog.setView(container);
            renameDeviceDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String m_Text = input.getText().toString();
                    // The new description is added to the shared parameters only when OK is
                    // pressed. Cancel sends nothing.
                    requestParams.put("descr", m_Text);
                    ApiRequest.sendRequest(renameDeviceUrl, requestParams, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bArr) {
                            ApiRequest.logResponse("ProfileActivity", "Renaming device - success", renameDeviceUrl, requestParams, bArr, headers, i, null);
                            Snackbar bar = Snackbar.make(coordinatorLayout, getString(R.string.device_rename_snack) + " - " + getString(R.string.success_text), Snackbar.LENGTH_LONG);
                            TextView txtView = bar.getView().findViewById(R.id.snackbar_text);
                            // setTextAlignment exists from API 17. Older versions fall back to
                            // gravity 1, which is Gravity.CENTER_HORIZONTAL.
                            if (Build.VERSION.SDK_INT >= 17) {
                                txtView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                            } else {
                                txtView.setGravity(1);
                            }
                            bar.show();
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bArr, Throwable throwable) {
                            ApiRequest.logResponse("ProfileActivity", "Renaming device - failure", renameDeviceUrl, requestParams, bArr, headers, i, throwable);
                            Snackbar bar = Snackbar.make(coordinatorLayout, getString(R.string.device_rename_snack) + " - " + getString(R.string.failure_text), Snackbar.LENGTH_LONG);

                            //Centering the text inside the snackbar
                            TextView txtView = bar.getView().findViewById(R.id.snackbar_text);
                            if (Build.VERSION.SDK_INT >= 17) {
                                txtView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                            } else {
                                txtView.setGravity(1);
                            }
                            bar.show();
                        }
                    });
                }
            });
            renameDeviceDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            renameDeviceDialog.show();
        }

        if (operation == 2) {
            deleteDeviceUrl = deleteDeviceUrl + deviceName;
            Log.e("ProfileActivity", "Deleting: Device name: " + deviceName + " action: " + operation + " url: " + deleteDeviceUrl);
            // Sent without a confirmation step as soon as the delete operation arrives.
            ApiRequest.sendRequest(deleteDeviceUrl, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bArr) {
                    ApiRequest.logResponse("ProfileActivity", "Removing device - success", deleteDeviceUrl, requestParams,
                            bArr, headers, i, null);
                    // On success, a fresh list fragment replaces the old one so that the deleted
                    // device disappears.
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.devicesFragment, DevicesListFragment.newInstance(1));
                    // The response arrives later, possibly after the activity state has been
                    // saved. commitAllowingStateLoss avoids the exception a plain commit would
                    // throw then.
                    fragmentTransaction.commitAllowingStateLoss();
                    Snackbar bar = Snackbar.make(coordinatorLayout, getString(R.string.device_delete_snack) + " - " + getString(R.string.success_text), Snackbar.LENGTH_LONG);
                    TextView txtView = bar.getView().findViewById(R.id.snackbar_text);
                    if (Build.VERSION.SDK_INT >= 17) {
                        txtView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                    } else {
                        txtView.setGravity(1);
                    }
                    bar.show();
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bArr, Throwable throwable) {
                    ApiRequest.logResponse("ProfileActivity", "Removing device - failure", deleteDeviceUrl, requestParams, bArr, headers, i, throwable);
                    Snackbar bar = Snackbar.make(coordinatorLayout, getString(R.string.device_delete_snack) + " - " + getString(R.string.failure_text), Snackbar.LENGTH_LONG);

                    //Centering the text inside the snackbar
                    TextView txtView = bar.getView().findViewById(R.id.snackbar_text);
                    if (Build.VERSION.SDK_INT >= 17) {
                        txtView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                    } else {
                        txtView.setGravity(1);
                    }
                    bar.show();
                }
            });
        }
    }

    /*
    Check if file exists in the absolutePath
    @param absolutePath - full name + absolute path to file
    @return Boolean
     */
    public boolean fileExists(String absolutePath) {
        File file = new File(absolutePath);
        // True for any existing path, whether it is a file or a directory.
        return file.exists();
    }

    public int getSavedInterval() {
        // Defaults to 1 minute when nothing has been saved yet.
        return getApplicationContext().getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE).getInt("intervalInMinutes", 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only code 100, the one both image pickers use, and only on RESULT_OK. A
        // cancelled pick leaves the current avatar as it is.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // The picker returns the cropped image as a Uri under the "path" extra.
            Uri uri = data.getParcelableExtra("path");
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                String path = ProfileActivity.this.getFilesDir().getAbsolutePath();
                Log.d("ProfileActivity", "Storage path is: " + path);
                File directory = new File(path);
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                // The fixed name is the path onCreate looks for on the next start. Each new pick
                // overwrites the previous file.
                File file = new File(path, "useravatar.jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // Compressed as PNG. PNG is lossless, so the quality value 100 has no effect
                    // on it.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Shown from the picker's Uri right away. The saved file is used on later
                // launches.
                loadAvatar(uri.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Must follow setContentView, so that the bound imgProfile view exists.
        ButterKnife.bind(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        coordinatorLayout = findViewById(R.id.profileCoordinatorLayout);

        // Initialises the shared helper with the application context. The requireInstance calls
        // below depend on this running first.
        CommonFunctions.getInstance(getApplicationContext());

        // The starting intent must carry extras, because this bundle is read for "firstlaunch"
        // without a null check.
        Bundle bundle = getIntent().getExtras();
        //Setting textViews

        TextView backHomeBtn = findViewById(R.id.backHomeBtn);
        lastAccountsButton = findViewById(R.id.btnLastAccounts);

        backHomeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        showDevicesButton = findViewById(R.id.showDevBtn);
        showDevicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between the profile form and the devices list. Each switch also flips
                // the button image and the toolbar's collapse behaviour.
                if (contentScrollView.getVisibility() == View.VISIBLE) {
                    contentScrollView.setVisibility(View.INVISIBLE);
                    devicesFragmentLayout.setVisibility(View.VISIBLE);
                    showDevicesButton.setBackground(getDrawable(R.drawable.ic_button_authdevices_off));
                    FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                    // A new list fragment is created each time the list is shown, so it reloads
                    // its data.
                    fm.replace(R.id.devicesFragment, DevicesListFragment.newInstance(1));
                    fm.commit();
                    CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.toolbar_layout);
                    AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
                    // Flag 0 turns scrolling off and keeps the toolbar expanded over the list.
                    // Flag 1, set in the other branch, is SCROLL_FLAG_SCROLL, which lets it scroll
                    // with the form again.
                    params.setScrollFlags(0);
                    collapsingToolbar.setLayoutParams(params);
                } else {
                    showDevicesButton.setBackground(getDrawable(R.drawable.ic_button_authdevices_on));
                    contentScrollView.setVisibility(View.VISIBLE);
                    devicesFragmentLayout.setVisibility(View.INVISIBLE);
                    CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.toolbar_layout);
                    AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
                    params.setScrollFlags(1);
                    collapsingToolbar.setLayoutParams(params);
                }
            }
        });

        userNameField = findViewById(R.id.txtUserName);
        final EditText passwordTextView = findViewById(R.id.txtPassword);

        helpText = new TextView(this);
        helpText.setText(getString(R.string.howtostart));
        helpText.setPadding(10, 30, 10, 5);
        helpText.setGravity(Gravity.CENTER);
        helpText.setTextColor(getResources().getColor(R.color.blackTextColor));
        helpText.setTextSize(22f);

        // Remove duplicates from the saved accounts history
        lastAccounts = CommonFunctions.requireInstance()
                .loadStringList("lastAccounts");
        // Going through a HashSet drops repeated names, but the saved order after this point is
        // not defined.
        HashSet<String> uniqueElements = new HashSet<>();
        uniqueElements.addAll(lastAccounts);
        lastAccounts.clear();
        lastAccounts.addAll(uniqueElements);
        CommonFunctions.requireInstance().saveStringList(lastAccounts, "lastAccounts");

        // Save username to prefs on Enter pressed
        userNameField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Any key event, not just Enter, switches the icon to its active state.
                lastAccountsButton.setImageResource(R.drawable.ic_icon_register_checkbox_active);
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    // On a bad name, true consumes the Enter key, and the field keeps the text so
                    // the user can correct it.
                    boolean ok = validateAndSaveUserName();
                    if (!ok) {
                        return true;
                    }
                    // Reloaded from storage before the append, so an entry saved elsewhere is not
                    // lost by writing back a stale copy.
                    lastAccounts = CommonFunctions.requireInstance().loadStringList("lastAccounts");
                    if (!lastAccounts.contains(userNameField.getText().toString().trim())) {
                        lastAccounts.add(userNameField.getText().toString().trim());

                        CommonFunctions.requireInstance().saveStringList(lastAccounts, "lastAccounts");
                    }

                    // Registration runs for every confirmed name, including names already in the
                    // history.
                    CommonFunctions.requireInstance().registerUser(userNameField.getText().toString().trim());
                    SharedPreferences sharedPreferences = getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Reset cached sizes
                    editor.putInt("cachedLocationSize", 0);
                    editor.putInt("sharedTracksSize", 0);
                    editor.apply();

                    // Static adapter on MainActivity. It must already exist when a name is
                    // confirmed here.
                    MainActivity.pagerAdapter.notifyDataSetChanged();
                    contentScrollView.setVisibility(View.INVISIBLE);
                    devicesFragmentLayout.setVisibility(View.VISIBLE);
                    FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                    fm.replace(R.id.devicesFragment, DevicesListFragment.newInstance(1));
                    fm.commit();
                    CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.toolbar_layout);
                    AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
                    params.setScrollFlags(0);
                    collapsingToolbar.setLayoutParams(params);
                }
                // False lets the EditText handle every other key normally, so typing still works.
                return false;
            }
        });

        restoreUserName();

        // Starting work with avatar
        if (fileExists(getFilesDir() + "/useravatar.jpg")) {
            loadAvatar(getFilesDir() + "/useravatar.jpg");
        } else {
            showDefaultAvatar(); // builtin avatar icon
        }

        // Shows the deduplicated history as a list. Picking an entry puts it in the field and
        // saves it through the normal validation.
        lastAccountsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder;
                dialogBuilder = new AlertDialog.Builder(ProfileActivity.this, R.style.CustomDialogTheme);
                LayoutInflater inflater = getLayoutInflater();

                // The layout gives the dialog a custom view that contains the customMarker view
                // used below.
                View customLayout = inflater.inflate(R.layout.dialog_spinner, null);

                TextView tv = new TextView(getBaseContext());

                // Setting Custom Title
                tv.setText(getString(R.string.last_accounts_dialog));
                tv.setPadding(10, 30, 10, 5);
                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(getResources().getColor(R.color.blackTextColor));
                tv.setTextSize(22f);
                dialogBuilder.setCustomTitle(tv);

                // The array is built once, when the dialog opens. Entries added later show up only
                // the next time it is opened.
                dialogBuilder.setItems(toStringArray(lastAccounts), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        userNameField.setText(lastAccounts.get(which));
                        // The result is not checked. An entry that now fails validation stays in
                        // the field but is not saved.
                        validateAndSaveUserName();
                        MainActivity.pagerAdapter.notifyDataSetChanged();
                    }
                });
                dialogBuilder.setNegativeButton(R.string.faq_dismiss, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setView(customLayout);

                Dialog dialog = dialogBuilder.create();
                dialog.show();
                // Must run after show(), because the dialog's views exist only then. The view
                // three levels above customMarker gets its minimum height cleared, so the custom
                // area can shrink to its content.
                View parent = (View) dialog.getWindow().findViewById(R.id.customMarker).getParent().getParent().getParent();
                parent.setMinimumHeight(0);
            }
        });

        // Setting up the tracking interval selector
        contentScrollView = findViewById(R.id.content_profile);
        periodSelector = contentScrollView.findViewById(R.id.period_selector);
        // Four ticks, left to right. onSeeking maps thumb positions 0 to 3 to these intervals.
        periodSelector.customTickTexts(new String[]{"1", "2", "5", "15"});
        periodSelector.setIndicatorTextFormat("${TICK_TEXT} min");
        // The saved interval sets the starting thumb: 1, 2, 5 and 15 minutes map to progress 1, 2,
        // 3 and 4. An unknown value leaves the progress unchanged.
        intervalMinutes = getSavedInterval();
        switch (intervalMinutes) {
            case 1:
                periodSelector.setProgress(1.0f);
                break;
            case 2:
                periodSelector.setProgress(2.0f);
                break;
            case 5:
                periodSelector.setProgress(3.0f);
                break;
            case 15:
                periodSelector.setProgress(4.0f);
                break;
        }

        periodSelector.setOnSeekChangeListener(new OnSeekChangeListener() {
            int selectedInterval;

            {
                // A tap on the tick already shown moves nothing and reports no onSeeking: the
                // shown interval is kept then.
                selectedInterval = intervalMinutes;
            }

            @Override
            public void onSeeking(SeekParams seekParams) {
                // Only moves made by the user update the choice. Moves made by code are just
                // logged.
                if (seekParams.fromUser) {
                    Log.d("ProfileActivity", "Seek progress detected." + " Thumb position: " + seekParams.thumbPosition);
                    switch (seekParams.thumbPosition) {
                        case 0:
                            selectedInterval = 1;
                            break;
                        case 1:
                            selectedInterval = 2;
                            break;
                        case 2:
                            selectedInterval = 5;
                            break;
                        case 3:
                            selectedInterval = 15;
                            break;
                    }
                } else {
                    Log.d("ProfileActivity", "Seek stop detected");
                }
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                Log.d("ProfileActivity", "Start tracking touch detected");
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                // The interval is applied once, when the finger lifts, using the last tick
                // reached. Intermediate ticks passed while dragging never restart tracking.
                setInterval(selectedInterval);
                Log.d("ProfileActivity", "Stop tracking touch detected." + " Final position: " + selectedInterval);
            }
        });

        devicesFragmentLayout = findViewById(R.id.dFragmentLayout);

        // First launch shows a help dialog, hides both the form and the device list, and turns the
        // checkbox button into the confirm action.
        if (bundle.getBoolean("firstlaunch", false)) {
            SpannableString spannableContent = new SpannableString(
                    getString(R.string.loginhelp_0)
                            + "\n\n"
                            + getString(R.string.loginhelp_1)
                            + "\n\n"
                            + getString(R.string.loginhelp_2)
                            + "\n\n"
                            + getString(R.string.loginhelp_4)
                            + "\n\n"
                            + getString(R.string.loginhelp_5)
                            + "\n\n"
                            + getString(R.string.loginhelp_6)
            );
            // Turns URLs, e-mail addresses and phone numbers in the help text into link spans.
            Linkify.addLinks(spannableContent, Linkify.ALL);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);

            dialogBuilder.setPositiveButton(R.string.faq_dismiss, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Closing the help moves focus to the name field, ready for typing.
                    userNameField.requestFocus();
                }
            });

            dialogBuilder.setCustomTitle(helpText);
            dialogBuilder.setMessage(spannableContent);

            AlertDialog alert = dialogBuilder.create();
            alert.show();
            contentScrollView.setVisibility(View.INVISIBLE);
            devicesFragmentLayout.setVisibility(View.INVISIBLE);

            lastAccountsButton.setImageResource(R.drawable.ic_icon_register_checkbox_inactive);

            // Read after show(), because the message view exists only then. The movement method
            // makes the link spans clickable.
            TextView textView = alert.findViewById(android.R.id.message);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // Asks for the soft keyboard to be shown so that the user can type a name right away.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            // Save changes to user input on button click
            lastAccountsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Runs the same steps as the Enter key path: validate, add to history,
                    // register, reset cached counters, refresh MainActivity's pager and show the
                    // device list.
                    boolean ok = validateAndSaveUserName();
                    if (!ok) {
                        return;
                    }
                    lastAccounts = CommonFunctions.requireInstance().loadStringList("lastAccounts");
                    if (!lastAccounts.contains(userNameField.getText().toString().trim())) {
                        lastAccounts.add(userNameField.getText().toString().trim());
                        CommonFunctions.requireInstance().saveStringList(lastAccounts, "lastAccounts");
                    }
                    CommonFunctions.requireInstance().registerUser(userNameField.getText().toString().trim());
                    SharedPreferences sharedPreferences = getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Reset cached sizes
                    editor.putInt("cachedLocationSize", 0);
                    editor.putInt("sharedTracksSize", 0);
                    editor.apply();

                    MainActivity.pagerAdapter.notifyDataSetChanged();
                    contentScrollView.setVisibility(View.INVISIBLE);
                    devicesFragmentLayout.setVisibility(View.VISIBLE);
                    FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                    fm.replace(R.id.devicesFragment, DevicesListFragment.newInstance(1));
                    fm.commit();
                    CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.toolbar_layout);
                    AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
                    params.setScrollFlags(0);
                    collapsingToolbar.setLayoutParams(params);
                }
            });
        }
    }
}
