/*
 * Makes one GET for a track's comments, parses the results array into TrackSummary items in server
 * order and appends them to the caller's list, then shows them through the comment adapter,
 * scrolled to the last one. The request parameters, URL and date format are set up in the
 * constructor and read again inside the response callbacks. Those callbacks run later on the
 * looper of the constructing thread, so the constructor must run on the main thread for the view
 * calls to be legal.
 */
package ru.privonor.trackme.trackme;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fetches the comments of one track and appends them to the caller's items list. On success it
 * attaches commentAdapter; on failure it attaches retryAdapter instead.
 */
class CommentsGetter {
    private String baseUrl = "https://server.example/track/api.php/api/comments/";
    private String requestUrl;
    private RequestParams requestParams = new RequestParams();

    public CommentsGetter(RecyclerView commentView, TrackCommentsAdapter commentAdapter, RetryAdapter retryAdapter, Context context, String id, List<TrackSummary> items) {
        List<TrackSummary> trackItemList = new ArrayList<>();
        Log.d("Load comments class","Getting shared track comments data");

        // The track id travels as a query parameter, not in the path, so the URL is the base URL
        // unchanged.
        requestUrl = baseUrl;

        final SharedPreferences preferences = context.getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
        // The user name and app ID come from shared preferences and fall back to an empty string
        // when unset. Only one request is made, with start 0 and limit 1000; no further pages are
        // fetched.
        requestParams.put("id", id);
        requestParams.put("username", preferences.getString("userName",""));
        requestParams.put("phonenumber", preferences.getString("appID", ""));
        requestParams.put("start", 0);
        requestParams.put("limit", 1000);

        // Server timestamps must match this pattern exactly. They are read in the device's default
        // time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Being a GET, every parameter, user name and app ID included, goes into the query string.
        ApiRequest.get(requestUrl, requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e("Load comments class","Success getting track comments data");
                ApiRequest.logResult("Load comments class", "Getting track comments - success", requestUrl, requestParams, responseBody, headers, statusCode, null);
                try {
                    // The body is decoded with the platform default charset and must be a JSON
                    // object; a top-level array or malformed text ends in the outer catch.
                    JSONObject jsonObject = new JSONObject(new JSONTokener(new String(responseBody)));
                    JSONArray jsonArray = jsonObject.getJSONArray("results");
                    // Starts empty, so the first added comment always gets the avatar flag; for
                    // example, users A, A, B give flags true, false, true.
                    String currentUser = "";
                    // Errors for a single item are caught inside the loop, so one bad comment is
                    // skipped and the rest still load.
                    for(int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject jsonResultObject = jsonArray.getJSONObject(i);
                            // Comment text arrives URL-encoded and is decoded as UTF-8.
                            String text = URLDecoder.decode(jsonResultObject.getString("text"), "UTF-8");
                            // This local shadows the constructor's id for the rest of the loop
                            // body. A missing key throws JSONException and skips only this item.
                            String id = jsonResultObject.getString("userID");
                            String dateTime = jsonResultObject.getString("last_mod_date");
                            String userName = jsonResultObject.getString("userName");
                            // Only the first of consecutive comments by the same user gets the
                            // avatar flag. currentUser changes only after an item is added, so a
                            // skipped item does not break the run.
                            Boolean avatarEnabled = true;
                            if(userName.equals(currentUser) && !currentUser.equals(""))
                                avatarEnabled = false;

                            try {
                                // A ParseException, like any other exception here, skips the item;
                                // getTime() stores the moment as epoch milliseconds, which the
                                // adapter formats as a time of day.
                                Date date = sdf.parse(dateTime);
                                TrackSummary tmpObj = new TrackSummary(text, date.getTime(), userName, avatarEnabled);
                                // Items are appended to the caller's list without clearing it, so
                                // a second run on the same list repeats the comments.
                                items.add(tmpObj);
                                currentUser = userName;
                            } catch (Exception e) {
                                Log.e("Load comments class", "Unexpected date format problem", e);
                            }
                        }
                        catch (JSONException e){
                            Log.e("Load comments class", "Unexpected JSON server result parsing tracks list item", e);
                        }
                        catch (UnsupportedEncodingException e){
                            e.printStackTrace();
                        }
                    }
                    // The adapter is attached only after the whole response is parsed. A missing
                    // "results" key skips this block, and the catch attaches the retry adapter.
                    commentView.setAdapter(commentAdapter);
                    // The same list object is handed to the adapter, so it shows exactly what was
                    // appended above.
                    commentAdapter.setItems(items);
                    commentView.scrollToPosition(items.size() - 1);
                    commentAdapter.notifyDataSetChanged();
                }
                catch(JSONException e){
                    Log.e("Load comments class", "Unexpected JSON server result parsing exception", e);
                    commentView.setAdapter(retryAdapter);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("Load comments class","Fail getting track comments data");
                // Reached on transport errors and on error status codes alike, so the user can
                // retry in both cases.
                commentView.setAdapter(retryAdapter);
                ApiRequest.logResult("Load comments class","Getting track comments - failure", requestUrl, requestParams, responseBody, headers, statusCode, error);
            }
        });
    }
}
