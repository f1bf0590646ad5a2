/*
 * Runs a one-shot pick. Callers first ask the user with showImagePickerOptions, then start this
 * activity with image_picker_option and the crop and size extras. onCreate launches the camera or
 * gallery app, and onActivityResult passes its result through readPicture, fitToRequest and
 * savePicture in that order, setting a result before finishing on every path. Each new pick
 * deletes the earlier picked files in the cache directory, so only the latest file stays valid.
 */
package ru.privonor.trackme.trackme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gets a picture from the camera app (option 0) or the gallery app (option 1), crops it to the
 * requested aspect ratio (centre crop), scales it within the requested maximum size, writes it as
 * JPEG into the cache directory and returns RESULT_OK with its file Uri in the extra "path".
 * RESULT_CANCELED when the other app is cancelled, is missing, or its picture cannot be read.
 */
public class ImagePickerActivity extends AppCompatActivity {

    private static final String TAG = "ImagePickerActivity";
    private static final int REQUEST_CAMERA = 0;
    private static final int REQUEST_GALLERY = 1;
    /**
     * savePicture deletes every cache file starting with this prefix, so no other cache file may
     * use it.
     */
    private static final String FILE_PREFIX = "picked_";

    /**
     * Told which source the user chose in {@link #showImagePickerOptions}.
     */
    public interface ImagePickerListener {
        void onCameraSelected();

        void onGallerySelected();
    }

    /**
     * Asks the user for the picture's source: camera or gallery.
     */
    public static void showImagePickerOptions(Context context, final ImagePickerListener listener) {
        // The option order must match the check below: index 0 is the camera, anything else the
        // gallery.
        String[] options = {context.getString(R.string.picker_option_camera),
                context.getString(R.string.picker_option_gallery)};
        new AlertDialog.Builder(context)
                .setTitle(R.string.picker_title)
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        listener.onCameraSelected();
                    } else {
                        listener.onGallerySelected();
                    }
                })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the other app has already been started; its result still arrives.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent;
        int requestCode;
        // A missing extra reads as -1, so anything but 0 opens the gallery.
        if (getIntent().getIntExtra("image_picker_option", -1) == 0) {
            // The camera hands back its thumbnail in the "data" extra; no FileProvider is needed.
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            requestCode = REQUEST_CAMERA;
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            requestCode = REQUEST_GALLERY;
        }
        try {
            // Both request codes share one result path; onActivityResult does not check which was
            // used.
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app for " + intent.getAction(), e);
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap picture = null;
        // A cancelled pick or an empty result leaves picture null and ends as RESULT_CANCELED.
        if (resultCode == Activity.RESULT_OK && data != null) {
            picture = readPicture(data);
        }
        if (picture == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        try {
            // The extra holds a file Uri object, not a string, so callers must read it as a
            // Parcelable.
            result.putExtra("path", savePicture(fitToRequest(picture)));
            setResult(Activity.RESULT_OK, result);
        } catch (IOException e) {
            Log.e(TAG, "Writing the picture failed", e);
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The camera's thumbnail in the "data" extra, else the picture behind the result's Uri.
     */
    private Bitmap readPicture(Intent data) {
        // The thumbnail check comes first because the camera intent, started without an output
        // Uri, returns its picture in this extra rather than as data.
        Object thumbnail = data.getExtras() == null ? null : data.getExtras().get("data");
        if (thumbnail instanceof Bitmap) {
            return (Bitmap) thumbnail;
        }
        Uri uri = data.getData();
        if (uri == null) {
            return null;
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // decodeStream returns null for data it cannot decode, which the caller treats as a
            // cancel.
            return BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Reading " + uri + " failed", e);
            return null;
        }
    }

    /**
     * Centre crop to aspect_ratio_x : aspect_ratio_Y when lock_aspect_ratio is set, then a scale
     * down within max_width x max_height when set_bitmap_max_width_height is set.
     */
    private Bitmap fitToRequest(Bitmap picture) {
        Intent request = getIntent();
        int width = picture.getWidth();
        int height = picture.getHeight();
        // The extra keys must match exactly, including the capital Y; a zero or negative ratio
        // disables the crop.
        int ratioX = request.getIntExtra("aspect_ratio_x", 1);
        int ratioY = request.getIntExtra("aspect_ratio_Y", 1);
        if (request.getBooleanExtra("lock_aspect_ratio", false) && ratioX > 0 && ratioY > 0) {
            // Cross-multiplying in long compares the ratios without division or overflow. For
            // example, 4000x3000 at 1:1 gives 4000 > 3000, so width becomes 3000; 1000x1000 at
            // 16:9 gives 9000 < 16000, so height becomes 1000*9/16 = 562.
            if ((long) width * ratioY > (long) height * ratioX) {
                width = (int) Math.max(1, (long) height * ratioX / ratioY);
            } else {
                height = (int) Math.max(1, (long) width * ratioY / ratioX);
            }
            // Half the spare pixels go on each side to centre the crop; going from 4000 to 3000,
            // the x offset is 500.
            picture = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2,
                    (picture.getHeight() - height) / 2, width, height);
        }
        // width and height now hold the cropped size, so the limits apply after the crop.
        int maxWidth = request.getIntExtra("max_width", 1000);
        int maxHeight = request.getIntExtra("max_height", 1000);
        if (request.getBooleanExtra("set_bitmap_max_width_height", false)
                && maxWidth > 0 && maxHeight > 0 && (width > maxWidth || height > maxHeight)) {
            // One factor for both sides keeps the proportions, and the test above means it only
            // shrinks. For example, 4000x3000 within 1000x1000 gives min(0.25, 0.333) = 0.25, so
            // the result is 1000x750.
            float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
            picture = Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
        }
        return picture;
    }

    /**
     * Writes the picture as JPEG under a new name in the cache directory (so image loaders that
     * cache by address never show an older pick), after removing the earlier picks.
     */
    private Uri savePicture(Bitmap picture) throws IOException {
        File dir = getCacheDir();
        // listFiles returns null when the directory cannot be read; then nothing is deleted.
        File[] earlier = dir.listFiles((d, name) -> name.startsWith(FILE_PREFIX));
        if (earlier != null) {
            for (File old : earlier) {
                old.delete();
            }
        }
        File file = new File(dir, FILE_PREFIX + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90; a false return becomes an IOException, so onActivityResult reports
            // RESULT_CANCELED.
            if (!picture.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("JPEG compression failed");
            }
        }
        return Uri.fromFile(file);
    }
}
