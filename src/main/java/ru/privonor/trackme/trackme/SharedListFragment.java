/*
 * Shows the list of shared tracks fetched from the server inside a pull-to-refresh container.
 * onCreate reads the column-count argument and sets defaultColumnCount from the screen
 * orientation. onCreateView picks a linear or grid layout from defaultColumnCount, installs a
 * loading adapter and starts a SharedTracksLoader. The loader posts the stored user name and app
 * ID, then replaces the loading adapter with the filled tracks adapter on success, or with the
 * retry adapter on a parse error or failure. The host activity must implement SharedItemListener;
 * onAttach captures it and onCreateView hands it to the tracks adapter.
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
 * Activities containing this fragment MUST implement the {@link SharedItemListener}
 * interface.
 */
public class SharedListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    // Customize parameters
    private int columnCount = 1;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Host activity, set in onAttach and cleared in onDetach; onCreateView passes its current
     * value to the tracks adapter.
     */
    private SharedItemListener listener;

    /**
     * Set in onCreate to 2 in landscape and 1 otherwise; this value, not columnCount, decides
     * between list and grid layout.
     */
    private int defaultColumnCount;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SharedListFragment() {
    }

    /**
     * The count is stored under "column-count", the same key onCreate(Bundle) reads back below.
     */
    public static SharedListFragment newInstance(int columnCount) {
        SharedListFragment fragment = new SharedListFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding on to its former host
        // activity.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shared_list, container, false);

        swipeRefreshLayout = view.findViewById(R.id.swipe_scontainer);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Everything below runs only if the list view is a RecyclerView; otherwise the view is
        // returned with no adapter and no request is sent.
        if (view.findViewById(R.id.sharedlist) instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = view.findViewById(R.id.sharedlist);
            // Portrait gives a one-column linear list and landscape gives a two-column grid.
            if (defaultColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, defaultColumnCount));
            }
            // The adapter starts from the shared TrackListItems.items list, and the loaded tracks
            // reach it later through setItems.
            SharedTracksAdapter sharedTrackItemRecyclerViewAdapter =
                    new SharedTracksAdapter(TrackListItems.items, listener, getActivity().getBaseContext());

            LoadingAdapter loadingAdapter = new LoadingAdapter(getString(R.string.loading_content_message));

            RetryAdapter retryAdapter = new RetryAdapter(getString(R.string.failed2load_message), getContext());

            // The loading adapter stays on screen until the success or failure callback replaces
            // it.
            recyclerView.setAdapter(loadingAdapter);

            // The constructor sends the request itself, so no reference to the loader is kept; the
            // callbacks hold the view and both adapters until they run.
            new SharedTracksLoader(recyclerView, sharedTrackItemRecyclerViewAdapter, retryAdapter,
                    columnCount);
        }
        return view;
    }

    public class SharedTracksLoader {

        private String url = "";
        private RequestParams requestParams = new RequestParams();
        /**
         * Each loader fills its own list, so a new load never appends to the results of an earlier
         * one.
         */
        private List<TrackListItems.TrackItem> trackItems = new ArrayList<>();

        public SharedTracksLoader(final RecyclerView recyclerView, final SharedTracksAdapter adapter,
                           final RetryAdapter errorAdapter, int columnCount) {
            Log.d("Load shared fragment", "Getting shared tracks data");

            // A column count of exactly 1 selects the share-route endpoint; any other value,
            // including 0, selects the public-routes endpoint.
            this.url = (columnCount == 1
                    ? "https://routes.example/track/api.php/api/shareroute/"
                    : "https://routes.example/track/api.php/api/getpublicroutes/");

            SharedPreferences prefs = getActivity().getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
            // Preferences that are missing are sent as empty strings rather than left out.
            this.requestParams.put("username", prefs.getString("userName", ""));
            this.requestParams.put("phonenumber", prefs.getString("appID", ""));

            ApiRequest.send(
                    this.url,
                    this.requestParams,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                            ApiRequest.logResponse("Load shared fragment", "Getting tracks - success",
                                    url, requestParams, response, headers, statusCode, null);

                            try {
                                // The body bytes are decoded with the platform default charset.
                                JSONTokener tokener = new JSONTokener(new String(response));
                                // The response must be an object with a "results" array. Otherwise
                                // the outer catch logs it and makes the retry adapter, not the loading one,
                                // visible.
                                JSONObject json = new JSONObject(tokener);

                                JSONArray jsonArray = json.getJSONArray("results");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each item is parsed on its own, so a bad entry is logged and
                                    // skipped while the rest are kept. The first TrackItem
                                    // argument is the array position plus one, so skipping the
                                    // second of three entries numbers the kept items 1 and 3.
                                    try {
                                        JSONObject serverTrack = jsonArray.getJSONObject(i);
                                        String trackTime = serverTrack.getString("times");
                                        String trackID = serverTrack.getString("sessionID");
                                        String trackName = serverTrack.getString("descr");
                                        String userHash = serverTrack.getString("userName");
                                        // isNull is true both for a missing key and for JSON null,
                                        // so either case gives 0; a value that is not a number
                                        // throws and drops the item.
                                        int letComments = (serverTrack.isNull("letComment") ? 0 : serverTrack.getInt("letComment"));
                                        int subscribed = (serverTrack.isNull("subscribe") ? 0 : serverTrack.getInt("subscribe"));

                                        trackItems.add(new TrackListItems.TrackItem(String.valueOf(i+1), trackTime, trackID, trackName, userHash, letComments, subscribed));
                                    } catch (JSONException e) {
                                        Log.e("Load shared fragment", "Unexpected JSON server result parsing tracks list item", e);
                                    }
                                }

                                // The tracks adapter is installed before its items are set, and
                                // notifyDataSetChanged then redraws the list with them.
                                recyclerView.setAdapter(adapter);
                                adapter.setItems(trackItems);
                                adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                Log.e("Load shared fragment", "Unexpected JSON server result parsing exception", e);
                                recyclerView.setAdapter(errorAdapter);
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseData, Throwable error) {
                            // Any HTTP or network failure shows the retry adapter, the same view
                            // that a parse error shows.
                            recyclerView.setAdapter(errorAdapter);

                            ApiRequest.logResponse("Load shared fragment", "Getting tracks - failure",
                                    url, requestParams, responseData, headers, statusCode, error);
                        }
                    }
            );
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh starts no load here; it only tells the pager adapter held statically by
        // MainActivity that its data changed.
        MainActivity.pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement SharedItemListener fails at attach time with a
        // RuntimeException.
        if (context instanceof SharedItemListener) {
            listener = (SharedItemListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSharedListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // If arguments exist but have no column-count key, getInt yields 0, which selects the
            // public-routes endpoint; with no arguments the field keeps 1.
            columnCount = getArguments().getInt("column-count");
        }

        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) defaultColumnCount = 2;
        else defaultColumnCount = 1;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface SharedItemListener {
        void onItemSelected2(TrackListItems.TrackItem item, int modifyPos);
    }
}
