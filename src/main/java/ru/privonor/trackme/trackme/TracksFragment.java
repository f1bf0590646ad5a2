/*
 * Lists the user's tracks in a swipe-to-refresh RecyclerView, with one column in portrait and two
 * in landscape. onAttach takes the host as a TrackClickListener, and onCreateView hands it to the
 * TracksAdapter. The view first shows a loading adapter while a TracksLoader requests the routes
 * list with the stored user name and app ID. On success the "results" JSON array becomes
 * TrackItems and the tracks adapter is installed; on failure or an unreadable body the retry
 * adapter is shown. Entries of one demo account past index 50 are deleted on the server through
 * deleteRoute, and a swipe asks MainActivity's pager adapter to refresh.
 */
package ru.privonor.trackme.trackme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link TrackClickListener}
 * interface.
 */
public class TracksFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Assigned only in onAttach(Context), which throws instead if the context does not implement
     * TrackClickListener; set back to null in onDetach().
     */
    private TrackClickListener listener;
    /**
     * onCreate(Bundle) always overwrites this: it ends as 2 in landscape and 1 otherwise, whatever the
     * arguments held.
     */
    private int columnCount = 1;
    /**
     * Swipe container; this fragment is registered as its refresh listener in onCreateView.
     */
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TracksFragment() {
    }

    /**
     * The count is stored under "column-count", the key onCreate(Bundle) reads back.
     */
    public static TracksFragment newInstance(int columnCount) {
        TracksFragment fragment = new TracksFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment holds no reference to the old host; onAttach sets it
        // again.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tracks_list, container, false);

        // Set the adapter
        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        // The list is set up only when the list view is a RecyclerView; otherwise the view is
        // returned with just the swipe listener.
        if (view.findViewById(R.id.list) instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = view.findViewById(R.id.list);
            // One column gives a vertical list, and more columns give a grid with that many
            // columns (2 in landscape, set by onCreate).
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            // The adapter gets the listener value set in onAttach, so onAttach must run first. It
            // starts with TrackListItems.items until the loader pushes the fetched tracks.
            TracksAdapter tracksAdapter = new TracksAdapter(TrackListItems.items, listener,
                    getActivity().getBaseContext());
            LoadingAdapter loadingAdapter = new LoadingAdapter(getString(R.string.loading_content_message));
            RetryAdapter retryAdapter = new RetryAdapter(getString(R.string.failed2load_message), getContext());
            // The loading adapter shows while the request runs, and TracksLoader later swaps in
            // the tracks or retry adapter. The loader object is not stored; its callbacks keep the
            // views and adapters they need.
            recyclerView.setAdapter(loadingAdapter);
            new TracksLoader(recyclerView, tracksAdapter, retryAdapter);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once if the host does not implement TrackClickListener.
        if (context instanceof TrackClickListener) {
            listener = (TrackClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * Asks the server to delete one route by id, using the shared Volley queue
     * TrackMe.requestQueue. The GET URL is the API base, then /api/deleteroute/, the id, and a
     * query of phonenumber (the stored appID) and then username; missing preferences become empty
     * strings. Success and failure are only logged, and the shown list is not changed.
     */
    void deleteRoute(String routeId) {
        // Without an activity there are no preferences to read, so a detached fragment does
        // nothing.
        if (getActivity() == null) return;
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                "ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
        String url = "https://routes.example/track/api.php";
        String apiString = "/api/deleteroute/";
        String credentials = "&username=" + sharedPref.getString("userName", "");
        String apiID = "phonenumber=" + sharedPref.getString("appID", "");
        url += (apiString + routeId + "?" + apiID + credentials);
        Log.d("Load tracks fragment", "Delete excessive fired. " +
                "Url is: " + url);

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Load tracks fragment", "Excessive track delete ok");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Load tracks fragment", "That didn't work!");
            }
        });
        TrackMe.requestQueue.add(request);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnCount = 2;
        } else {
            columnCount = 1;
        }
    }

    @Override
    public void onRefresh() {
        // Refreshing is handed to MainActivity's pager adapter; no request is started here
        // directly.
        Log.d("Load tracks fragment", "On refresh fired");
        MainActivity.pagerAdapter.notifyDataSetChanged();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface TrackClickListener {
        void onTrackSelected(TrackListItems.TrackItem track, int position);
    }

    /**
     * Starts the tracks request in its constructor and swaps the RecyclerView's adapter when the
     * response arrives. As an inner class it calls the fragment's getActivity(), so it must be
     * created while the fragment is attached. url and params are kept as fields so that both
     * callbacks can log them.
     */
    public class TracksLoader {
        private String url = "";
        private RequestParams params = new RequestParams();
        private List<TrackListItems.TrackItem> tracks = new ArrayList<>();

        public TracksLoader(final RecyclerView recyclerView, final TracksAdapter tracksAdapter,
                            final RetryAdapter retryAdapter) {
            Log.d("Load tracks fragment", "Getting own tracks data");

            url = "https://routes.example/track/api.php/api/routes/";
            SharedPreferences sharedPref = getActivity().getSharedPreferences(
                    "ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
            // Credentials come from the app preferences; missing values are sent as empty strings.
            params.put("username", sharedPref.getString("userName", ""));
            params.put("phonenumber", sharedPref.getString("appID", ""));

            ApiRequest.send(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    ApiRequest.logResult("Load tracks fragment", "Getting tracks - success", url, params, responseBody,
                            headers, statusCode, null);
                    try {
                        // The body must be a JSON object with a "results" array. If this throws,
                        // the retry view replaces the loading view, as on failure.
                        JSONArray output = new JSONObject(new JSONTokener(
                                new String(responseBody))).getJSONArray("results");
                        // Reflects whether any parsed track was kept so far (true) or none (false)
                        boolean canLoad = false;
                        // Each entry is parsed on its own: a missing required field throws, is
                        // logged, and only that entry is skipped.
                        for (int i = 0; i < output.length(); i++) {
                            try {
                                JSONObject result = output.getJSONObject(i);
                                String times = result.getString("times");
                                String sessionId = result.getString("sessionID");
                                String descr = result.getString("descr");
                                String userName = result.getString("userName");

                                // letComment and subscribe are optional; when a value is absent or
                                // JSON null it stays 0.
                                int letComment = 0;
                                if (!result.isNull("letComment")) {
                                    letComment = result.getInt("letComment");
                                }
                                int subscribe = 0;
                                if (!result.isNull("subscribe")) {
                                    subscribe = result.getInt("subscribe");
                                }
                                // Tracks of the demo account past the first entries are removed on the server
                                if (userName.equals("demo@mail.example") && (i > 50)) {
                                    // A deleted entry is not listed, and canLoad then reflects
                                    // whether earlier entries were kept. With 60 well-formed
                                    // entries from that account, indices 51 to 59 are deleted,
                                    // tracks holds 51 items and canLoad stays true.
                                    deleteRoute(sessionId);
                                    canLoad = !tracks.isEmpty();
                                } else {
                                    // The item id is the entry's 1-based position in the server
                                    // array, so a skipped entry leaves a gap: if the third entry
                                    // fails, the ids are 1, 2, 4.
                                    tracks.add(new TrackListItems.TrackItem(String.valueOf(i + 1),
                                            times, sessionId, descr, userName,
                                            letComment, subscribe));
                                    canLoad = true;
                                }
                            } catch (JSONException e) {
                                Log.e("Load tracks fragment", "Unexpected JSON server result parsing tracks list item", e);
                            }
                        }
                        // The tracks adapter replaces the loading view after any body that parses,
                        // even one with no usable entries.
                        recyclerView.setAdapter(tracksAdapter);
                        // Items are pushed when any entry was kept. An empty array
                        // leaves the adapter on its initial items.
                        if (canLoad) {
                            tracksAdapter.setItems(tracks);
                            tracksAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        Log.e("Load tracks fragment", "Unexpected JSON server result parsing exception", e);
                        recyclerView.setAdapter(retryAdapter);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A transport or HTTP failure shows the retry view and then logs the details.
                    recyclerView.setAdapter(retryAdapter);
                    ApiRequest.logResult("Load tracks fragment", "Getting tracks - failure", url, params, responseBody,
                            headers, statusCode, error);
                }
            });
        }
    }
}
