/*
 * Acts as a process-wide helper bound to the application context. It reads and writes the
 * "ru.privonor.trackme.prefs" preferences, schedules and cancels the tracking alarm, and checks
 * network and service state. It also uploads cached location points and registers a user with the
 * upload server. getInstance must run once before requireInstance, which cancelAlarm also uses.
 * sendCachedLocations stores the upload URL in uploadWebsite, and each CacheUploadTask it posts
 * reads that field when it runs.
 */
package ru.privonor.trackme.trackme;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import ru.privonor.trackme.trackme.db.LocationPoint;
import ru.privonor.trackme.trackme.db.LocationPointDao;
import ru.privonor.trackme.trackme.db.locationsdb;

public class CommonFunctions {

    /**
     * Created by the first getInstance call and then returned for the life of the process.
     */
    private static CommonFunctions instance = null;

    private Context context;

    /**
     * Set by sendCachedLocations and read by CacheUploadTask when the upload actually starts.
     */
    String uploadWebsite;

    public static CommonFunctions getInstance(Context context) {

        if (instance != null) {
            return instance;
        }

        // Only the application context is kept, so the singleton does not hold on to an Activity
        // that passed itself in.
        context = context.getApplicationContext();

        return instance = new CommonFunctions(context);
    }

    /**
     * Throws until getInstance has been called once with a context.
     */
    public static CommonFunctions requireInstance() {

        if (instance == null) {
            throw new RuntimeException("Reference to CommonFunctions was null");
        }

        return instance;
    }

    private CommonFunctions(Context context) {

        this.context = context;
    }

    /**
     * Creates a Bitmap icon for use in a map.
     *
     * @param context A context to retrieve resources
     * @param resourceId  Resource id of the drawable
     * @param scale The divisor applied to the width and height of the resulting icon
     * @return BitmapDescriptor of the icon
     */
    public BitmapDescriptor createBitmapDescriptor(Context context, int resourceId, int scale) {

        // Retrieve the actual drawable resource from the supplied resource_id
        Drawable shape = ContextCompat.getDrawable(context, resourceId);

        // Set the bounds for the drawable [ Left, Top, Right, Bottom ]
        shape.setBounds(0, 0, shape.getIntrinsicWidth() / scale, shape.getIntrinsicHeight() / scale);

        // Create a bitmap of the drawable
        Bitmap bitmap = Bitmap.createBitmap(shape.getIntrinsicWidth() / scale, shape.getIntrinsicHeight() / scale, Bitmap.Config.ARGB_8888);

        // Draw the drawable on a new Canvas object
        Canvas canvas = new Canvas(bitmap);
        // Bounds and bitmap share the same integer-divided size. A 96x96 drawable with scale 2
        // fills a 48x48 bitmap, and a scale of 0 throws ArithmeticException at the division above.
        shape.draw(canvas);

        // Return a BitmapDescriptor of the Bitmap
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public boolean fileExists(String filePath) {

        File f = new File(filePath);

        if (!f.exists()) {
            return  false;
        }

        return true;
    }

    /**
     * Writes the size under key + "Size" and each item under key + "_" + index. A key "tracks"
     * with two items writes tracksSize=2, tracks_0 and tracks_1. Entries left from a longer
     * earlier list stay stored but are ignored, because loading stops at the saved size.
     */
    public boolean saveStringList(ArrayList<String> stringList, String key) {

        SharedPreferences sp = Objects.requireNonNull(context.getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE));

        SharedPreferences.Editor mEdit1 = sp.edit();
        mEdit1.putInt(key +"Size", stringList.size());

        for(int i=0;i<stringList.size();i++)
        {
            mEdit1.putString(key + "_" + i, stringList.get(i));
        }
         // commit writes synchronously and returns whether the write succeeded.
         return mEdit1.commit();     // This will commit the changes
    }

    /**
     * Reads back what saveStringList wrote for the same key. An index whose entry is missing comes
     * back as null in the list.
     */
    public ArrayList<String> loadStringList(String key) {

        SharedPreferences sp = Objects.requireNonNull(context.getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE));

        int size = sp.getInt(key + "Size", 0);

        ArrayList<String> stringArrayList = new ArrayList<>();

        // A key that was never saved has a size of 0 and gives an empty list.
        if (size == 0) {
            return stringArrayList;
        }

        for(int i=0;i<size;i++) {
            stringArrayList.add(sp.getString(key + "_" + i, null));
        }

        return stringArrayList;
    }

    public void cancelAlarm() {

        Log.d("Common functions", "cancelAlarmManager");

        Intent iAlarm = new Intent(context, GpsTrackerAlarmReceiver.class);

        iAlarm.setAction("ru.privonor.trackme.alarmreceiver");

        // This intent must match the one in startAlarm, with the same receiver, action and request
        // code 2002, or the cancel below finds no alarm to remove.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2002, iAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);

        // Stopping the service too means tracking ends even if a run was already in progress.
        if (CommonFunctions.requireInstance().isServiceRunning(LocationService.class)) {

            context.stopService(new Intent(context, LocationService.class));
        }
    }

    public void startAlarm() {

        Log.d("Common functions", "startAlarmManager");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent iAlarm = new Intent(context, GpsTrackerAlarmReceiver.class);

        iAlarm.setAction("ru.privonor.trackme.alarmreceiver");

        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent with code 2002 rather than
        // creating a second alarm target.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2002, iAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences sp = Objects.requireNonNull(context).getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);

        // Defaults to 1 minute when no interval has been saved.
        int intervalInMinutes = sp.getInt("intervalInMinutes", 1);

        // On Lollipop and later this is a single alarm-clock alarm one second from now on
        // wall-clock time, and the interval is not used. Only older versions repeat, e.g. an
        // interval of 5 gives 300000 ms between alarms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The same PendingIntent serves as both the alarm target and the show intent of the
            // alarm clock.
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(
                    System.currentTimeMillis() + (1000), pendingIntent),
                    pendingIntent);
        } else
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), intervalInMinutes * 60 * 1000, pendingIntent);
    }

    public boolean isNetworkAvailable() {

        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network the result is false, which avoids calling a method on null below.
        if (cm.getActiveNetworkInfo() == null) {

            return false;
        }

        return cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    public boolean isServiceRunning(Class<?> serviceClass) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Services are matched by fully qualified class name.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * String.split drops trailing empty strings. So "abc " gives one part and returns false. "
     * abc" gives "" and "abc" and returns true, and "a b" returns true.
     */
    public boolean containsSpace(String inputString) {

        String[] stringWords = inputString.split(" ");

        return stringWords.length > 1;
    }

    public void sendCachedLocations() {

        // Falls back to the field's current value when the preference is missing, which is null if
        // it was never set.
        uploadWebsite = context.getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE)
                .getString("defaultUploadWebsite", uploadWebsite);

        LocationPointDao locationPointsDao = locationsdb.getDatabase(context).locationPointDao();

        // Only points of type 1 are sent; other types stay untouched.
        List<LocationPoint> cachedPoints = locationPointsDao.getPointsByType(1); //только кэш

        int cachedCount = cachedPoints.size();
        // The no-argument Handler binds to the calling thread's Looper, so this method must be
        // called on a thread that has one.
        Handler handler = new Handler();

        if (cachedCount > 0) {

            for (int i = 0; i < cachedCount; i++) {

                LocationPoint cachedPoint = cachedPoints.get(i);

                // Request parameters of the cached point
                RequestParams params = new RequestParams();

                int cachedPointId = cachedPoint.pointId;

                params.put("date", cachedPoint.date);
                params.put("latitude", Double.toString(cachedPoint.latitude));
                params.put("longitude", Double.toString(cachedPoint.longitude));
                params.put("speed", Double.toString(cachedPoint.speed));
                params.put("locationmethod", cachedPoint.locMethod);
                params.put("distance", Double.toString(cachedPoint.distance));
                params.put("username", cachedPoint.userLogin);
                params.put("phonenumber", cachedPoint.phoneNumber);
                params.put("sessionid", cachedPoint.sessionId);
                params.put("accuracy", Double.toString(cachedPoint.accuracy));
                // The "extrainfo" parameter carries the point's altitude.
                params.put("extrainfo", Double.toString(cachedPoint.altitude));
                params.put("eventtype", "");
                params.put("direction", Float.toString(cachedPoint.direction));

                Log.e("Common functions", "Current Cache String");
                Log.e("Common functions", params.toString());

                // Every task gets the same 500 ms delay, so all uploads start together about half
                // a second later rather than one after another.
                handler.postDelayed(new CacheUploadTask(this, params, cachedPointId, locationPointsDao), 500);
            }
        }
    }

    public boolean isValidEmail(CharSequence target) {

        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Sends a registration record with zero coordinates, a new random session id and the stored
     * appID as phone number. A Toast shows the result. Nothing is sent and nothing is shown when
     * no network is available.
     */
    public void registerUser(String login) {

        DateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        formater.setTimeZone(TimeZone.getDefault());
        Date curDate = new Date(System.currentTimeMillis());

        SharedPreferences sp = context.getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        // Request parameters of the registration
        RequestParams params = new RequestParams();

        params.put("latitude", Double.toString(0));
        params.put("longitude", Double.toString(0));
        params.put("speed",  Integer.toString(0));
        try {
            // UTF-8 is always supported, so the catch should not run. If it did, the request would
            // go out without a date.
            params.put("date", URLEncoder.encode(formater.format(curDate), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        params.put("locationmethod", "Registration");
        params.put("distance", "0.0");
        params.put("username", login);
        params.put("phonenumber", sp.getString("appID", ""));
        params.put("sessionid", UUID.randomUUID().toString());
        params.put("accuracy", "1");
        params.put("extrainfo", "0");
        params.put("eventtype", "android");
        params.put("direction", "0");

        // Uses the saved upload URL, or the built-in default string resource when none is saved.
        final String uploadUrl = sp.getString("defaultUploadWebsite", context.getString(R.string.default_upload_website));

        if (isNetworkAvailable()) {

            ApiRequest.send(uploadUrl, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    Toast.makeText(context, context.getString(R.string.register_user) + " " + context.getString(R.string.user_registered), Toast.LENGTH_SHORT).show();

                    ApiRequest.logResponse("Common functions", "sendLocationDataToWebsite - success", uploadUrl, params, responseBody, headers, statusCode, null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    Toast.makeText(context, context.getString(R.string.register_user) + " " + context.getString(R.string.failed_to_register), Toast.LENGTH_SHORT).show();

                    ApiRequest.logResponse("Common functions", "sendLocationDataToWebsite - failure", uploadUrl, params, responseBody, headers, statusCode, error);
                }
            });
        }
    }
}
