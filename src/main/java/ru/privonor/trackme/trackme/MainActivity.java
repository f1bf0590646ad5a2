/*
 * Main screen of a track-sharing client. It hosts a tabbed ViewPager of list fragments and
 * receives their item clicks. Each click becomes a map or chat screen, a rename, delete or share
 * dialog, or a POST whose result is shown in a centred Snackbar. On creation it sets up
 * notification channels, first-launch preferences with a random app ID, the messaging token, the
 * stored list of recent share addresses and a recurring background job. It may then open a map or
 * chat at once when launched with notification extras. While resumed it listens for local
 * broadcasts about new tracks and comments, and polls the shared-track list to prompt when the
 * count grows. Shared state across all paths: one RequestParams field, the URL fields and one
 * preferences file.
 */
package ru.privonor.trackme.trackme;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements the fragments' listener interfaces, so item clicks from the track, shared-track and
 * device lists arrive here as callbacks; the int action argument in each callback picks the branch
 * taken.
 */
public class MainActivity extends AppCompatActivity implements TracksFragment.TrackClickListener, SharedListFragment.SharedItemListener, ControlFragment.OnControlFragmentInteractionListener, DevicesListFragment.OnDeviceInteractionListener {

    private static final String TAG = "MainActivity";

    /**
     * Public and static so code outside this instance can reach the pager adapter. It is replaced
     * on every onCreate. The share and shared-tracks handlers call notifyDataSetChanged on it
     * after a server change.
     */
    public static MainPagerAdapter pagerAdapter;

    /**
     * Created in onCreate and registered only from onResume until onPause or onStop, so broadcast
     * dialogs appear only while this screen is in front.
     */
    BroadcastReceiver messageReceiver;

    /**
     * Endpoint strings that each handler resets to the bare path before appending an id or encoded
     * name. The async result callbacks read these fields when they run, not when the request was
     * sent.
     */
    private String fcmTokenUrl;
    private String routesUrl;
    private String deleteRouteUrl;
    private String shareRouteUrl;
    private String deleteDeviceUrl;
    private String devicesUrl;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private CoordinatorLayout coordinatorLayout;

    private EditText emailInput;
    private Switch makePublicSwitch;
    private Switch allowCommentsSwitch;
    private Switch notifyOnCommentsSwitch;

    /**
     * Last text taken from a rename or share dialog; it is written just before the matching
     * request is built.
     */
    private String description = "";
    /**
     * Shared by sendFcmToken and every item callback. onTrackSelected swaps in a new instance. The
     * other callbacks only add to the current one, so keys put by an earlier call, such as descr
     * or email, remain until the next onTrackSelected.
     */
    private RequestParams requestParams = new RequestParams();

    /**
     * Length of the last parsed results array from fetchSharedTracks, compared there with the
     * persisted sharedTracksSize.
     */
    private static int sharedTracksCount;
    /**
     * Recently used share addresses. They are loaded and de-duplicated in onCreate, reloaded and
     * saved by the share dialog, and used as the spinner's data.
     */
    private ArrayList<String> lastSharedEmails;
    /**
     * Spinner position last seen by the share dialog's selection listener; it lets the listener
     * tell a real new choice from a callback for the position already shown.
     */
    int lastSharedIndex;

    /**
     * Set once a notification launch has opened its map or chat. It is saved in
     * onSaveInstanceState and restored at the top of onCreate, so a recreated activity does not
     * open the same screen again.
     */
    private boolean intentConsumed;

    /**
     * Posts username, the stored appID under the phonenumber key, and the token to the token
     * endpoint. The values come from the preferences written on first launch, so username is the
     * empty string until the profile is filled. The outcome is only logged and nothing is retried
     * here.
     */
    private void sendFcmToken(String token) {
        fcmTokenUrl = "https://api.example/track/api.php/api/fcmtoken";
        Log.d(TAG, "Sending FCM token to app server");

        // Mode 0 is MODE_PRIVATE; every method in this class opens this same preferences file
        // name, so they all read and write one store.
        SharedPreferences cachedData = getSharedPreferences("ru.privonor.trackme.prefs", 0);
        requestParams.put("username", cachedData.getString("userName", ""));
        requestParams.put("phonenumber", cachedData.getString("appID", ""));
        requestParams.put("fcmtoken", token);

        // The post is asynchronous: sendFcmToken returns at once and the handler runs later with
        // the server's answer.
        ApiRequest.post(fcmTokenUrl, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                ApiRequest.logResult(TAG, "FCM token update - success", fcmTokenUrl, requestParams, response, headers, statusCode, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                ApiRequest.logResult(TAG, "FCM token update - failure", fcmTokenUrl, requestParams, response, headers, statusCode, throwable);
            }
        });
    }

    /**
     * Registers a recurring job for MyJobService under a fixed tag. Lifetime FOREVER keeps it
     * across device reboots. The 0 to 3600 second window lets the scheduler pick any moment within
     * that span. setReplaceCurrent(true) means the call made on every onCreate replaces the job
     * with the same tag instead of adding another.
     */
    private void scheduleWatchdog() {
        // Create a new dispatcher using the Google Play driver.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder().setService(MyJobService.class)
                .setTag("Watchdog-tag")
                .setRecurring(true).setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(0, 3600))
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .build();

        // mustSchedule throws when scheduling fails instead of returning a result code, so a
        // failure surfaces in onCreate rather than passing silently.
        dispatcher.mustSchedule(myJob);
    }

    /**
     * Reads a list written by saveList: first the count under the key plus Size, then one string
     * per index under key, underscore, index. For key lastShared with lastSharedSize 2 it reads
     * lastShared_0 and lastShared_1. A missing count gives an empty list. A missing indexed entry
     * is added as null.
     */
    public ArrayList<String> loadList(final String key) {
        final SharedPreferences pref = getApplicationContext().getSharedPreferences("ru.privonor.trackme.prefs", 0);
        final int size = pref.getInt(key + "Size", 0);
        ArrayList<String> array = new ArrayList<>();

        if (size == 0) {
            return array;
        }

        for (int i = 0; i < size; i++) {
            array.add(pref.getString(key + "_" + i, null));
        }

        return array;
    }

    /**
     * Shared-track list callback. Action 0 opens TrackMap and action 1 opens TrackChat, both
     * carrying the same six extras copied from the item; any other action does nothing. The chat
     * code here is 1, while onTrackSelected uses 4 for chat.
     */
    @Override
    public void onItemSelected2(TrackListItems.TrackItem item, int action) {
        Log.d(TAG, "Shared track item detail: " + item.trackId);

        Intent startIntent;

        SharedPreferences cachedData = getSharedPreferences("ru.privonor.trackme.prefs", 0);
        requestParams.put("username", cachedData.getString("userName", ""));
        requestParams.put("phonenumber", cachedData.getString("appID", ""));

        switch (action) {
            // The started screen receives trackID, trackName, author, period, subscribed and
            // allowedcomments; the chat branch below sends the identical set.
            case 0: //start map
                startIntent = new Intent(this, TrackMap.class);
                startIntent.putExtra("trackID", item.trackId);
                startIntent.putExtra("trackName", item.trackName);
                startIntent.putExtra("author", item.author);
                startIntent.putExtra("period", item.period);
                startIntent.putExtra("subscribed", item.subscribed);
                startIntent.putExtra("allowedcomments", item.allowedComments);
                this.startActivity(startIntent);
                break;
            case 1: //start chat
                startIntent = new Intent(this, TrackChat.class);
                startIntent.putExtra("trackID", item.trackId);
                startIntent.putExtra("trackName", item.trackName);
                startIntent.putExtra("author", item.author);
                startIntent.putExtra("period", item.period);
                startIntent.putExtra("subscribed", item.subscribed);
                startIntent.putExtra("allowedcomments", item.allowedComments);
                this.startActivity(startIntent);
                break;
            default:
                break;
        } //End switch
    } //End onItemSelected2


    /**
     * Device list callback. Action 1 asks for a new name and posts it as descr. Action 2 posts a
     * delete straight away, with no confirmation. The device name is URL-encoded before it is
     * appended, so a name with a space such as My Phone becomes My%20Phone in the path. Both base
     * URLs are reset at the top of every call, so names from earlier calls are not stacked onto
     * the path.
     */
    @Override
    public void onItemClicked(DeviceRequest.DeviceItem item, int action, DeviceAdapter adapter) {
        // Puts the identity keys into the existing shared requestParams without clearing it. Any
        // key left by an earlier call is still sent with this request.
        SharedPreferences cachedData = getSharedPreferences("ru.privonor.trackme.prefs", 0);
        requestParams.put("username", cachedData.getString("userName", ""));
        requestParams.put("phonenumber", cachedData.getString("appID", ""));

        deleteDeviceUrl = "https://api.example/track/api.php/api/deldevice/";
        devicesUrl = "https://api.example/track/api.php/api/mydevices/";


        switch (action) {
            case 1: //rename
                devicesUrl = devicesUrl + Uri.encode(item.name);
                Log.d(TAG, "Renaming: Device name: " + item.name + " action: " + action + " url: " + devicesUrl);

                // One-field text dialog. The EditText sits in a FrameLayout because layout-param
                // margins only take effect inside a parent that applies them; this gives
                // dimen_20dp of side padding.
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
                builder1.setTitle(getString(R.string.devicerename));

                // Set up the input
                final EditText input = new EditText(this);

                // Specify the type of input expected
                input.setInputType(InputType.TYPE_CLASS_TEXT);

                // Add margins to EditText for dialog padding:
                FrameLayout container = new FrameLayout(this);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dimen_20dp);
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dimen_20dp);
                input.setLayoutParams(params);
                container.addView(input);
                builder1.setView(container);

                // Nothing is sent until OK is pressed; the typed text is sent as descr as it is,
                // including an empty string.
                builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        description = input.getText().toString();
                        requestParams.put("descr", description);
                        ApiRequest.post(devicesUrl, requestParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                ApiRequest.logResult(TAG, "Renaming device - success", devicesUrl, requestParams, response, headers, statusCode, null);
                                // After the server accepts the rename, the pager adapter is told
                                // its data changed so the pages can be re-evaluated.
                                viewPager.getAdapter().notifyDataSetChanged();
                                Snackbar snackbar1 = Snackbar.make(coordinatorLayout, getString(R.string.device_rename_snack) + " - " +
                                        getString(R.string.success_text), Snackbar.LENGTH_LONG);
                                TextView textView = snackbar1.getView().findViewById(R.id.snackbar_text);
                                // TEXT_ALIGNMENT_CENTER exists only from API 17 (JELLY_BEAN_MR1),
                                // so older devices centre the Snackbar text through gravity
                                // instead; the same branch repeats in every result handler below.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                } else {
                                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                                }
                                snackbar1.show();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                                ApiRequest.logResult(TAG, "Renaming device - failure", devicesUrl, requestParams, response, headers, statusCode, throwable);
                                Snackbar snackbar1 = Snackbar.make(coordinatorLayout, getString(R.string.device_rename_snack) + " - " +
                                        getString(R.string.failure_text), Snackbar.LENGTH_LONG);
                                TextView textView = snackbar1.getView().findViewById(R.id.snackbar_text);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                } else {
                                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                                }
                                snackbar1.show();
                            }
                        });
                    }
                });

                // Cancel closes the dialog without sending any request.
                builder1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder1.show();
                break;

            case 2: //delete
                // Delete is posted immediately with the encoded name in the path. On success the
                // pager is refreshed; on failure only the Snackbar reports it.
                deleteDeviceUrl = deleteDeviceUrl + Uri.encode(item.name);
                Log.d(TAG, "Deleting: Device name: " + item.name + " action: " + action + " url: " + deleteDeviceUrl);
                ApiRequest.post(deleteDeviceUrl, requestParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        ApiRequest.logResult(TAG, "Removing device - success", deleteDeviceUrl, requestParams, response, headers, statusCode, null);
                        viewPager.getAdapter().notifyDataSetChanged();
                        Snackbar snackbar = Snackbar
                                .make(coordinatorLayout, getString(R.string.device_delete_snack)
                                        + " - " + getString(R.string.success_text), Snackbar.LENGTH_LONG);
                        View snackView = snackbar.getView();
                        TextView textView = snackView.findViewById(R.id.snackbar_text);

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            textView.setGravity(Gravity.CENTER_HORIZONTAL);
                        } else {
                            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }
                        snackbar.show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                        ApiRequest.logResult(TAG, "Removing device - failure", deleteDeviceUrl, requestParams, response, headers, statusCode, throwable);
                        Snackbar snackbar2 = Snackbar
                                .make(coordinatorLayout, getString(R.string.device_delete_snack)
                                        + " - " + getString(R.string.failure_text), Snackbar.LENGTH_LONG);
                        View snackView2 = snackbar2.getView();
                        TextView textView2 = snackView2.findViewById(R.id.snackbar_text);

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            textView2.setGravity(Gravity.CENTER_HORIZONTAL);
                        } else {
                            textView2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }
                        snackbar2.show();
                    }
                });
                break;

            default:
                break;
        }

    }

    /**
     * Writes the count under key plus Size and each element under key_index, then commit() writes
     * synchronously and returns whether it succeeded. Entries past the new size from an earlier,
     * longer list stay in the file, but loadList never reads beyond the stored count. For example,
     * after shrinking from 3 to 2 entries, lastShared_2 remains and is ignored.
     */
    public boolean saveList(final ArrayList<String> list, final String key) {
        final SharedPreferences pref = getApplicationContext().getSharedPreferences("ru.privonor.trackme.prefs", 0);
        final SharedPreferences.Editor editor = pref.edit();

        editor.putInt(key + "Size", list.size());
        for (int i = 0; i < list.size(); i++) {
            editor.putString(key + "_" + i, list.get(i));
        }
        return editor.commit();
    }

    /**
     * Own-track list callback. Action 0 opens the map and 4 opens the chat. Action 1 shows a
     * rename dialog, 2 deletes at once and 3 shows a share dialog; other values are ignored. The
     * three base URLs and requestParams are reset on entry, so each call starts from the bare
     * endpoint with only username and phonenumber. The branch appends item.trackId to its URL as
     * is, without encoding.
     */
    @Override
    public void onTrackSelected(TrackListItems.TrackItem item, int action) {

        routesUrl = "https://api.example/track/api.php/api/routes/";
        deleteRouteUrl = "https://api.example/track/api.php/api/deleteroute/";
        shareRouteUrl = "https://api.example/track/api.php/api/shareroute/";
        requestParams =  new RequestParams();

        Log.d(TAG, "Track item detail: " + item.trackId);

        Intent startIntent;

        SharedPreferences cachedData = getSharedPreferences("ru.privonor.trackme.prefs", 0);
        requestParams.put("username", cachedData.getString("userName", ""));
        requestParams.put("phonenumber", cachedData.getString("appID", ""));

        switch (action) {
            case 0: //start map
                startIntent = new Intent(this, TrackMap.class);
                startIntent.putExtra("trackID", item.trackId);
                startIntent.putExtra("trackName", item.trackName);
                startIntent.putExtra("author", item.author);
                startIntent.putExtra("period", item.period);
                startIntent.putExtra("subscribed", item.subscribed);
                startIntent.putExtra("allowedcomments", item.allowedComments);
                this.startActivity(startIntent);
                break;
            case 4: //start chat
                startIntent = new Intent(this, TrackChat.class);
                startIntent.putExtra("trackID", item.trackId);
                startIntent.putExtra("trackName", item.trackName);
                startIntent.putExtra("author", item.author);
                startIntent.putExtra("period", item.period);
                startIntent.putExtra("subscribed", item.subscribed);
                startIntent.putExtra("allowedcomments", item.allowedComments);
                this.startActivity(startIntent);
                break;
            case 1: //rename
                // The rename target is the routes endpoint plus the track id; the field is rebuilt
                // from the bare path on the next call, so ids never accumulate.
                routesUrl = routesUrl + item.trackId;
                Log.d(TAG, "Renaming: Track id: " + item.trackId + " action: " + action + " url: " + routesUrl);

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
                builder.setTitle(getString(R.string.trackrename));

                // Set up the input
                final EditText input = new EditText(this);
                input.requestFocus();

                // Specify the type of input expected
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                // Single-line mode keeps Enter from putting a newline into the track name sent as
                // descr.
                input.setSingleLine();

                // Add margins to EditText for dialog padding:
                FrameLayout container = new FrameLayout(this);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dimen_20dp);
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dimen_20dp);
                input.setLayoutParams(params);
                container.addView(input);
                builder.setView(container);

                // As with devices, the request goes out only on OK. Success refreshes the pager
                // and both outcomes show a Snackbar.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        description = input.getText().toString();
                        requestParams.put("descr", description);
                        ApiRequest.post(routesUrl, requestParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                ApiRequest.logResult(TAG, "Renaming track - success", routesUrl, requestParams, response, headers, statusCode, null);
                                viewPager.getAdapter().notifyDataSetChanged();
                                Snackbar snackbar = Snackbar
                                        .make(coordinatorLayout, getString(R.string.track_rename_snack)
                                                + " - " + getString(R.string.success_text), Snackbar.LENGTH_LONG);
                                View snackView = snackbar.getView();
                                TextView textView = snackView.findViewById(R.id.snackbar_text);

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                                } else {
                                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                }
                                snackbar.show();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                                ApiRequest.logResult(TAG, "Renaming track - failure", routesUrl, requestParams, response, headers, statusCode, throwable);
                                Snackbar snackbar2 = Snackbar
                                        .make(coordinatorLayout, getString(R.string.track_rename_snack)
                                                + " - " + getString(R.string.failure_text), Snackbar.LENGTH_LONG);
                                View snackView2 = snackbar2.getView();
                                TextView textView2 = snackView2.findViewById(R.id.snackbar_text);

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    textView2.setGravity(Gravity.CENTER_HORIZONTAL);
                                } else {
                                    textView2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                }
                                snackbar2.show();
                            }
                        });
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
                break;
            case 2: //delete
                // Track deletion is sent right away with no confirmation step.
                deleteRouteUrl = deleteRouteUrl + item.trackId;
                Log.d(TAG, "Deleting: Track id: " + item.trackId + " action: " + action + " url: " + deleteRouteUrl);
                ApiRequest.post(deleteRouteUrl, requestParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        ApiRequest.logResult(TAG, "Deleting track - success", deleteRouteUrl, requestParams, response, headers, statusCode, null);
                        viewPager.getAdapter().notifyDataSetChanged();
                        Snackbar snackbar = Snackbar
                                .make(coordinatorLayout, getString(R.string.track_delete_snack)
                                        + " - " + getString(R.string.success_text), Snackbar.LENGTH_LONG);
                        View snackView = snackbar.getView();
                        TextView textView = snackView.findViewById(R.id.snackbar_text);

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            textView.setGravity(Gravity.CENTER_HORIZONTAL);
                        } else {
                            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }
                        snackbar.show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                        ApiRequest.logResult(TAG, "Deleting track - failure", deleteRouteUrl, requestParams, response, headers, statusCode, throwable);
                        Snackbar snackbar2 = Snackbar
                                .make(coordinatorLayout, getString(R.string.track_delete_snack)
                                        + " - " + getString(R.string.failure_text), Snackbar.LENGTH_LONG);
                        View snackView2 = snackbar2.getView();
                        TextView textView2 = snackView2.findViewById(R.id.snackbar_text);

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            textView2.setGravity(Gravity.CENTER_HORIZONTAL);
                        } else {
                            textView2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }
                        snackbar2.show();
                    }
                });
                break;
            // Share dialog built from the share_spinner layout: an address box, three switches and
            // a spinner of recently used addresses. The views are kept in fields so the OK handler
            // can read their state after the user confirms.
            case 3: //share
                shareRouteUrl = shareRouteUrl + item.trackId;
                Log.d(TAG, "Sharing: Track id: " + item.trackId + " action: " + action + " url: " + shareRouteUrl);

                AlertDialog.Builder builder2 = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
                LayoutInflater inflater2 = getLayoutInflater();
                View view = inflater2.inflate(R.layout.share_spinner, null);

                builder2.setTitle(R.string.trackshare);
                
                emailInput = view.findViewById(R.id.emailInput);
                emailInput.requestFocus();

                allowCommentsSwitch = view.findViewById(R.id.allow_comments);
                makePublicSwitch = view.findViewById(R.id.make_track_public);
                notifyOnCommentsSwitch = view.findViewById(R.id.notify_on_comments);
                final Spinner lastSharedEmailsSpinner = view.findViewById(R.id.lastshared_spinner);

                // The adapter is given the list object lastSharedEmails points to at this moment.
                // The OK handler later points the field at a freshly loaded list, which the next
                // dialog will use.
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, lastSharedEmails);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                lastSharedEmailsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Copies a spinner entry into the address box only when the position
                        // differs from lastSharedIndex. lastSharedIndex is set to the spinner's
                        // starting position right after setAdapter, so the callback the spinner
                        // fires for that first selection matches and leaves typed text alone.
                        // Moving from entry 0 to entry 2 fills the box with entry 2's address.
                        if (lastSharedIndex == position) {
                            lastSharedIndex = position;
                        } else {
                            emailInput.setText(parent.getItemAtPosition(position).toString());
                            lastSharedIndex = position;
                        }

                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // Dismiss closes the dialog without sending or saving anything.
                builder2.setNegativeButton(R.string.faq_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder2.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // letcomment and allow_notify_owner go out as 1 or 0 from their switches.
                        // When make-public is off, an empty address box falls back to the
                        // spinner's current entry, and the address is sent and added to the stored
                        // history. When it is on, no email key is added and the history is left
                        // untouched.
                        description = emailInput.getText().toString();
                        if (allowCommentsSwitch.isChecked()) {
                            requestParams.put("letcomment", 1);
                        } else {
                            requestParams.put("letcomment", 0);
                        }

                        if (notifyOnCommentsSwitch.isChecked()) {
                            requestParams.put("allow_notify_owner", 1);
                        } else {
                            requestParams.put("allow_notify_owner", 0);
                        }

                        if (!makePublicSwitch.isChecked()) {
                            // matches("") is true only for the empty string, so a box holding just
                            // spaces is not treated as empty and is sent as is.
                            if (description.matches("")) {
                                if (lastSharedEmailsSpinner.getSelectedItem() != null)
                                    emailInput.setText(lastSharedEmailsSpinner.getSelectedItem().toString());
                            }
                            // Read again after the possible fallback, so description now holds the
                            // spinner's address when one was copied in.
                            description = emailInput.getText().toString();
                            requestParams.put("email", description);
                            lastSharedEmails = loadList("lastShared");
                            // History keeps the trimmed address while the email key carries the
                            // untrimmed text; an address typed with surrounding spaces is sent
                            // with them but saved without.
                            lastSharedEmails.add(description.trim());
                            //remove duplicates
                            Set<String> s = new HashSet<>();
                            // A HashSet drops repeats but has no fixed order, so the saved history
                            // order can change on each save; three entries with one repeat become
                            // two entries in an arbitrary order.
                            s.addAll(lastSharedEmails);
                            lastSharedEmails.clear();
                            lastSharedEmails.addAll(s);
                            saveList(lastSharedEmails, "lastShared");
                        }

                        // The share is posted in both the public and the private case. The dialog
                        // is dismissed right after posting, without waiting for the answer.
                        ApiRequest.post(shareRouteUrl, requestParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                ApiRequest.logResult(TAG, "Sharing track - success", shareRouteUrl, requestParams, response, headers, statusCode, null);
                                Snackbar snackbar3 = Snackbar
                                        .make(coordinatorLayout, getString(R.string.track_share_snack)
                                                + " - " + getString(R.string.success_text), Snackbar.LENGTH_LONG);
                                View snackView3 = snackbar3.getView();
                                TextView textView3 = snackView3.findViewById(R.id.snackbar_text);

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    textView3.setGravity(Gravity.CENTER_HORIZONTAL);
                                } else {
                                    textView3.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                }
                                snackbar3.show();
                                // Only a successful share refreshes the pages through the static
                                // adapter.
                                pagerAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                                ApiRequest.logResult(TAG, "Sharing track - failure", shareRouteUrl, requestParams, response, headers, statusCode, throwable);
                                Snackbar snackbar3 = Snackbar
                                        .make(coordinatorLayout, getString(R.string.track_share_snack)
                                                + " - " + getString(R.string.failure_text), Snackbar.LENGTH_LONG);
                                View snackView3 = snackbar3.getView();
                                TextView textView3 = snackView3.findViewById(R.id.snackbar_text);

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    textView3.setGravity(Gravity.CENTER_HORIZONTAL);
                                } else {
                                    textView3.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                }
                                snackbar3.show();
                            }
                        });
                        dialog.dismiss();
                    }
                });


                // The adapter is attached after the listener, and lastSharedIndex is captured only
                // after attaching. With a non-empty list that position is 0; with an empty list
                // the spinner reports INVALID_POSITION and getSelectedItem stays null, which the
                // OK handler checks.
                lastSharedEmailsSpinner.setAdapter(spinnerArrayAdapter);
                lastSharedIndex = lastSharedEmailsSpinner.getSelectedItemPosition();

                builder2.setView(view);
                builder2.create().show();

                break;
            default:
                break;
        } //End switch
    } //End onTrackSelected



    /**
     * Polls the shared-track endpoint with its own fresh RequestParams, counts the results array
     * and compares the count with the persisted sharedTracksSize. Only a larger count stores the
     * new size and prompts. For example, with 3 stored and 5 returned, 5 is saved and the dialog
     * appears. With 2 returned, nothing is saved, the stored 3 stays, and the prompt comes back
     * only once the count passes 3.
     */
    public void fetchSharedTracks () {
        Log.d(TAG, "Getting tracks data");

        RequestParams params = new RequestParams();
        final SharedPreferences cachedData = getSharedPreferences("ru.privonor.trackme.prefs", 0);

        params.put("username", cachedData.getString("userName", ""));
        params.put("phonenumber", cachedData.getString("appID", ""));
        final String _url = "https://api.example/track/api.php/api/shareroute/";

        ApiRequest.post(_url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                ApiRequest.logResult(TAG, "Getting tracks - success", _url, params, response, headers, statusCode, null);

                try{
                    SharedPreferences sp = getSharedPreferences("ru.privonor.trackme.prefs", 0);
                    SharedPreferences.Editor e = sp.edit();

                    // The body is decoded with the default charset. A body that is not a JSON
                    // object with a results array ends in the catch below, which only logs, so no
                    // dialog is shown and the stored size is unchanged.
                    JSONObject jsonResponse = new JSONObject(new JSONTokener(new String(response))); // May throw JSONException
                    JSONArray jArray = jsonResponse.getJSONArray("results");
                    sharedTracksCount = jArray.length();

                    if ( sharedTracksCount > sp.getInt("sharedTracksSize", 0)) {
                        // something new shared exists - show new message prompt
                        e.putInt("sharedTracksSize", sharedTracksCount);
                        // apply() writes asynchronously; the new count is visible to later reads
                        // in this process at once.
                        e.apply();

                        SpannableString s = new SpannableString(getString(R.string.new_share_exists) + " " + getString(R.string.watch_now_question));
                        Linkify.addLinks(s, Linkify.ALL);

                        // OK moves the pager to the shared-tracks tab and refreshes the adapter.
                        // Dismiss, given a null listener, just closes the dialog.
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this, R.style.CustomDialogTheme);
                        builder1.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // switch to the shared tracks tab
                                viewPager.setCurrentItem(2);
                                pagerAdapter.notifyDataSetChanged();
                            }
                        });

                        builder1.setNegativeButton(R.string.faq_dismiss, null);
                        builder1.setTitle(R.string.shared_tracks);
                        builder1.setMessage(s);
                        final AlertDialog dialog = builder1.create();
                        dialog.show();
                    }
                }catch (JSONException ex){
                    Log.e(TAG, "Unexpected JSON server result parsing exception", ex);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                ApiRequest.logResult(TAG, "Getting tracks - failure", _url, params, response, headers, statusCode, throwable);
            }
        }); //End post
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate and setContentView so the no-action-bar theme
        // applies to the inflated layout; the toolbar then becomes the action bar.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        Log.d(TAG, "Main activity onCreate");

        setContentView(R.layout.activity_main);
        // Restored first, so the notification-launch check at the end of onCreate sees whether
        // this intent was already acted on before recreation.
        if (savedInstanceState != null)
            intentConsumed = savedInstanceState.getBoolean("SAVED_INSTANCE_STATE_CONSUMED_INTENT");

        // Notification channels exist only from API 26 (O). Creating a channel whose id already
        // exists does not make a second one, so this runs harmlessly on every start.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String default_channel_id  = getString(R.string.default_notification_channel_id);
            String default_channel_name = getString(R.string.default_notification_channel_name);
            String tracks_channel_id  = getString(R.string.tracks_notification_channel_id);
            String tracks_channel_name = getString(R.string.tracks_notification_channel_name);
            NotificationManager notificationManager =  getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(default_channel_id,
                    default_channel_name, NotificationManager.IMPORTANCE_HIGH));
            notificationManager.createNotificationChannel(new NotificationChannel(tracks_channel_id,
                    tracks_channel_name, NotificationManager.IMPORTANCE_HIGH));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);


        toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.ic_menu_white));

        // Installing the toolbar here is what makes getSupportActionBar non-null later in onStart.
        setSupportActionBar(toolbar);

        CommonFunctions.getInstance(getApplicationContext());

        // Set the adapter onto the view pager
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), getBaseContext());
        tabLayout = findViewById(R.id.tab_layout);
        // The pager adapter and views are set up before any code that can trigger callbacks using
        // viewPager or coordinatorLayout, such as the dialogs and request handlers.
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.setOffscreenPageLimit(3); //to keep all fragments in memory

        // Links the tabs and pager both ways, so swiping changes the tab and tapping a tab changes
        // the page.
        tabLayout.setupWithViewPager(viewPager);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        // ADJUST_PAN pans the window instead of resizing it when the keyboard opens for the
        // dialogs' text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);


        SharedPreferences sharedPreferences = getSharedPreferences("ru.privonor.trackme.prefs", 0);
        // The flag defaults to true, so a fresh install or cleared data takes this branch once. It
        // wipes the file, turns the flag off, stores an empty userName and a random UUID as appID,
        // resets both counters to 0, and opens the profile screen with firstlaunch true. appID is
        // what every request here sends under the phonenumber key.
        if (sharedPreferences.getBoolean("firstTimeLoadindApp", true)) {

            Log.e(TAG, "First launch");

            SharedPreferences.Editor cacheEditor = sharedPreferences.edit();
            // clear().commit() empties the file synchronously first. The puts that follow reuse
            // the same editor and are written together by apply().
            cacheEditor.clear().commit();
            cacheEditor.putBoolean("firstTimeLoadindApp", false);
            cacheEditor.putString("userName", "");
            cacheEditor.putString("appID", UUID.randomUUID().toString());
            cacheEditor.putInt("cachedLocationSize", 0);
            cacheEditor.putInt("sharedTracksSize", 0);
            cacheEditor.apply();

            final Intent second = new Intent(getBaseContext(), ProfileActivity.class);
            second.putExtra("firstlaunch", true);
            startActivity(second);
        }

        // The current token is read and posted on every onCreate, whether or not it changed since
        // the last launch.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        sendFcmToken(refreshedToken);
        Log.e(TAG, "Refreshed token received");

        // remove duplicates
        lastSharedEmails = loadList("lastShared");

        // The same HashSet de-duplication as in the share dialog. It runs once per creation so a
        // history saved with repeats is cleaned and written back, with its order not preserved.
        Set<String> s = new HashSet<>();
        s.addAll(lastSharedEmails);
        lastSharedEmails.clear();
        lastSharedEmails.addAll(s);

        saveList(lastSharedEmails, "lastShared");

        // Handles two local broadcast actions, one for a newly shared track and one for a new
        // comment. Each stops early when the shared-id extra is empty; otherwise it shows a dialog
        // whose OK opens TrackMap or TrackChat with the broadcast's extras.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                if (intent.getAction().equals("ru.privonor.trackme.trackme.MessagingService.Trkreceived")) {
                    if (intent.getStringExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedId").isEmpty()) return;

                    SpannableString s = new SpannableString(getString(R.string.new_track_arrived) + "\n" +
                            intent.getStringExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedAuthor") + "\n\n" +
                            getString(R.string.watch_now_question));
                    Linkify.addLinks(s, Linkify.ALL);

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
                    builder1.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences sharedPreferences = getSharedPreferences("ru.privonor.trackme.prefs", 0);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Counts the accepted track into sharedTracksSize so the next
                            // fetchSharedTracks poll does not prompt for it again; with 4 stored
                            // this becomes 5, and a server list of 5 then triggers nothing.
                            editor.putInt("sharedTracksSize", sharedPreferences.getInt("sharedTracksSize", 0) + 1);
                            editor.apply();

                            Intent startIntent;
                            // Unlike the comment branch, this map intent carries no subscribed or
                            // allowedcomments extras.
                            startIntent = new Intent(getBaseContext(), TrackMap.class);
                            startIntent.putExtra("trackID", intent.getStringExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedId"));
                            startIntent.putExtra("author", intent.getStringExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedAuthor"));
                            startIntent.putExtra("trackName", intent.getStringExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedName"));
                            startIntent.putExtra("period", intent.getStringExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedPeriod"));
                            MainActivity.this.startActivity(startIntent);
                        }
                    });
                    builder1.setNegativeButton(R.string.faq_dismiss, null);
                    builder1.setTitle(R.string.shared_tracks);
                    builder1.setMessage(s);
                    final AlertDialog dialog = builder1.create();
                    dialog.show();
                } else if (intent.getAction().equals("ru.privonor.trackme.trackme.MessagingService.Msgreceived")) {
                    if (intent.getStringExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedId").isEmpty() ) return;

                    SpannableString s = new SpannableString(getString( R.string.new_comment_message) + "\n" +
                            intent.getStringExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedAuthor") + "\n\n" +
                            getString( R.string.watch_now_question));
                    Linkify.addLinks(s, Linkify.ALL);

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
                    builder1.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent startIntent = new Intent(getBaseContext(), TrackChat.class);
                            startIntent.putExtra("trackID", intent.getStringExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedId"));
                            startIntent.putExtra("author", intent.getStringExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedAuthor"));
                            startIntent.putExtra("period", intent.getStringExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedPeriod"));
                            startIntent.putExtra("trackName", intent.getStringExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedName"));
                            // Subscription and comment flags come as int extras and fall back to 0
                            // when the broadcast lacks them.
                            startIntent.putExtra("subscribed", intent.getIntExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedSubscribed", 0));
                            startIntent.putExtra("allowedcomments", intent.getIntExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedCommentsAllowed", 0));
                            MainActivity.this.startActivity(startIntent);
                        }
                    });
                    builder1.setNegativeButton(R.string.faq_dismiss, null);
                    builder1.setTitle(R.string.shared_tracks);
                    builder1.setMessage(s);
                    final AlertDialog dialog = builder1.create();
                    dialog.show();
                }
            }
        };

        //watchdog scheduler
        scheduleWatchdog();

        // Non-zero only when the launch came from the recent-apps list. Such a launch re-delivers
        // the original intent, and the checks below skip it so an old notification is not opened
        // again.
        int controlFlags = getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
        Log.d(TAG, "Start intent extras is: " + getIntent().getExtras() + "Payload data:" + getIntent().getData());
        // Recreated after this launch already opened its track or comments: not again.
        if (intentConsumed) return;

        Bundle extras = getIntent().getExtras();
        // Notification launches are told apart by their extras: author marks a shared track and
        // username marks a comment. author is checked first, so an intent holding both opens the
        // map. The incoming key is trackid, while the started screens expect trackID. A missing
        // trackid ends onCreate without opening anything.
        if (getIntent().hasExtra("author") && controlFlags == 0) {
            // got new shared track message
            String trackID = extras.getString("trackid");
            String author = extras.getString("author");
            Log.d(TAG, "New msg received over onCreate check. Intent is: " + getIntent().getAction());

            if (trackID == null) return;

            Intent startIntent = new Intent(getBaseContext(), TrackMap.class);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Same counter increment as the broadcast path, so the poll in onResume does not
            // re-announce the track being opened.
            editor.putInt("sharedTracksSize", sharedPreferences.getInt("sharedTracksSize", 0) + 1);
            editor.apply();

            startIntent.putExtra("trackID", trackID);
            startIntent.putExtra("author", author);
            startIntent.putExtra("trackName", extras.getString("trackName"));
            startIntent.putExtra("period", extras.getString("period"));
            // Set before starting the map, so the flag is saved if this activity is recreated
            // while the map is on top.
            intentConsumed = true;
            startActivity(startIntent);
        } else if (getIntent().hasExtra("username") && controlFlags == 0) {
            // got comment message
            String trackID = extras.getString("trackid");
            String author = extras.getString("username");
            Log.d(TAG, "New msg received over onCreate check. Intent is: " + getIntent().getAction());

            if (trackID == null) return;

            // The comment path leaves sharedTracksSize unchanged.
            Intent startIntent = new Intent(getBaseContext(), TrackChat.class);

            startIntent.putExtra("trackID", trackID);
            startIntent.putExtra("author", author);
            startIntent.putExtra("period", extras.getString("period"));
            startIntent.putExtra("trackName", extras.getString("trackName"));
            // Comment flags are read as ints, or as a push's data strings, and default to 0 when absent.
            startIntent.putExtra("allowedcomments", Integer.parseInt(extras.getString("letcomment", String.valueOf(extras.getInt("letcomment")))));
            startIntent.putExtra("subscribed", Integer.parseInt(extras.getString("subscribed", String.valueOf(extras.getInt("subscribed")))));
            intentConsumed = true;
            startActivity(startIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }


    /**
     * FAQ shows a dialog with version and policy text whose links are made clickable. Profile
     * opens the profile screen with firstlaunch false. Every item, handled or not, is then passed
     * on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_faq:
                SpannableString s = new SpannableString(getString(R.string.intro_banner_0) + " " +
                        getString(R.string.app_version) + "\n\n\n" +
                        getString(R.string.policy_title));
                Linkify.addLinks(s, Linkify.ALL);

                AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.CustomDialogTheme);

                builder1.setPositiveButton(R.string.faq_dismiss, null);
                builder1.setTitle(R.string.faq_title);
                builder1.setMessage(s);
                final AlertDialog dialog1 = builder1.create();
                dialog1.show();
                ((TextView)dialog1.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                break;

            case R.id.action_profile:
                Intent second = new Intent(getBaseContext(), ProfileActivity.class);
                second.putExtra("firstlaunch", false);
                startActivity(second);
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so broadcasts sent while another screen is in
        // front produce no dialog here.
        LocalBroadcastManager.getInstance(this.getBaseContext()).unregisterReceiver(messageReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume registering receiver for notifications");
        LocalBroadcastManager.getInstance(this.getBaseContext()).registerReceiver(messageReceiver, new IntentFilter("ru.privonor.trackme.trackme.MessagingService.Trkreceived"));
        LocalBroadcastManager.getInstance(this.getBaseContext()).registerReceiver(messageReceiver, new IntentFilter("ru.privonor.trackme.trackme.MessagingService.Msgreceived"));
        // The poll is skipped while the current intent still carries author, i.e. during a
        // shared-track notification launch. Removing author afterwards lets the next resume poll
        // as usual: the notification launch skips once, and returning from the map polls.
        if (!getIntent().hasExtra("author") ) {
            // do not fetch every time on entry from notification
            fetchSharedTracks();
        }
        getIntent().removeExtra("author");
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "OnSaveInstanceStateCalled");
        super.onSaveInstanceState(outState);

        // Stores the pager page and intentConsumed; the consumed flag is read back at the top of
        // onCreate under the same key.
        outState.putInt("currentItem", viewPager.getCurrentItem());
        outState.putBoolean("SAVED_INSTANCE_STATE_CONSUMED_INTENT", intentConsumed);
    }

    @Override
    protected void onStart() {
        // Sets the logo on the action bar on each start, before super.onStart.
        getSupportActionBar().setDisplayUseLogoEnabled (true);
        getSupportActionBar().setDisplayShowHomeEnabled (true);
        getSupportActionBar().setLogo(R.drawable.ic_shareloc_logo_small_inverted);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Unregisters again after onPause already did; LocalBroadcastManager returns quietly for a
        // receiver it no longer holds.
        LocalBroadcastManager.getInstance(this.getBaseContext()).unregisterReceiver(messageReceiver);

        super.onStop();
    }
}
