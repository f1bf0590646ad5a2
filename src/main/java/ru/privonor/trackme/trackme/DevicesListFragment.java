/*
 * Shows the user's devices in a RecyclerView fetched from the server. onAttach requires the host
 * to implement OnDeviceInteractionListener and keeps it for DeviceAdapter. onCreate reads the
 * column count. onCreateView shows a one-row loading adapter and starts a DevicesLoader. The
 * loader's callbacks replace that adapter with the device adapter when the JSON parses, or with
 * the retry adapter when the request or parsing fails.
 */
package ru.privonor.trackme.trackme;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DevicesListFragment extends Fragment {

    /**
     * Stays 1, meaning a list, when the fragment was created without arguments.
     */
    private int columnCount = 1;
    private OnDeviceInteractionListener listener;

    public DevicesListFragment() {
    }

    /**
     * The column count travels in the arguments under "column-count" and is read back in onCreate. A
     * value of 1 or less gives a list; a larger value gives a grid.
     */
    public static DevicesListFragment newInstance(int columnCount) {

        DevicesListFragment fragment = new DevicesListFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {

        Log.e("Load devices fragment", "onDetach");
        super.onDetach();
        // Dropped so the fragment no longer refers to the detached activity.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_devices_list, container, false);

        Log.e("Load devices fragment", "onCreateView");

        // Set the adapter
        if (view instanceof RecyclerView) {

            Context context = view.getContext();

            RecyclerView devicesListView = (RecyclerView)view;

            if (columnCount <= 1) {

                devicesListView.setLayoutManager(new LinearLayoutManager(context));
            } else {

                devicesListView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }

            // Starts with DeviceRequest.items; the loader replaces them with setItems once the
            // server answers.
            final DeviceAdapter deviceAdapter = new DeviceAdapter(DeviceRequest.items, listener, getActivity().getBaseContext());
            final LoadingAdapter loadingAdapter = new LoadingAdapter("Loading devices");
            final RetryAdapter retryAdapter = new RetryAdapter("Loading devices failed. Check for this device authorization or network availability", getContext());

            // The loading row stays until one of the loader's callbacks swaps the adapter.
            devicesListView.setAdapter(loadingAdapter);

            // The constructor sends the request itself; the instance is not kept, and its
            // callbacks hold the views they update.
            new DevicesLoader(devicesListView, deviceAdapter, retryAdapter);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {

        // The check runs before super.onAttach, so a host that does not implement the interface
        // fails right away.
        if (!(context instanceof OnDeviceInteractionListener)) {

            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }

        listener = (OnDeviceInteractionListener) context;

        Log.e("Load devices fragment", "onAttach");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Load devices fragment", "onCreate");
        if (getArguments() != null) {
            // A missing "column-count" key reads as 0, which onCreateView treats as a one-column
            // list.
            columnCount = getArguments().getInt("column-count");
        }
    }

    /**
     * Each instance fetches the device list once, from its constructor, using the login name and
     * appID stored in preferences.
     */
    public class DevicesLoader {

        private RequestParams requestParams;
        private List<DeviceRequest.DeviceItem> devices;

        public DevicesLoader(final RecyclerView recyclerView, final DeviceAdapter deviceAdapter, final RetryAdapter retryAdapter) {

            requestParams = new RequestParams();
            devices = new ArrayList<>();

            Log.e("Load devices fragment", "Getting devices data");

            // Relies on the fragment being attached, since getActivity supplies the preferences.
            SharedPreferences sp = getActivity().getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);

            // Missing preferences are sent as empty strings.
            requestParams.put("username", sp.getString("userName", ""));
            requestParams.put("phonenumber", sp.getString("appID", ""));

            ApiRequest.send("https://devices.example/track/api.php/api/mydevices/", requestParams, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    ApiRequest.logResponse("Load devices fragment", "Getting devices - success", "https://devices.example/track/api.php/api/mydevices/", requestParams, responseBody, headers, statusCode, null);

                    JSONArray devicesList;

                    try {

                        // If parsing fails here, the catch below shows the retry row, just as the
                        // failure callback switches to the retry adapter.
                        final JSONObject jObject  = new JSONObject(new JSONTokener(new String(responseBody)));

                        devicesList = jObject.getJSONArray("results");

                        // An item without "phonenumber" or "descr" is logged and skipped while the
                        // rest are kept. Three results with one lacking "descr" show two devices.
                        for (int i = 0; i < devicesList.length(); i++) {

                            try {

                                JSONObject devicesItem = devicesList.getJSONObject(i);

                                String deviceID = devicesItem.getString("phonenumber");
                                String deviceDescription = devicesItem.getString("descr");

                                devices.add(new DeviceRequest.DeviceItem(deviceID, deviceDescription));

                            } catch (JSONException e) {

                                Log.e("Load devices fragment", "Unexpected JSON server result parsing tracks list item", e);
                            }
                        }

                        // An empty "results" array still shows the device adapter, with no rows.
                        recyclerView.setAdapter(deviceAdapter);
                        deviceAdapter.setItems(devices);
                        deviceAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {

                        Log.e("Load devices fragment", "Unexpected JSON server result parsing exception", e);
                        recyclerView.setAdapter(retryAdapter);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    // Any failed request, whatever its status, shows the retry row instead of the
                    // loading row.
                    recyclerView.setAdapter(retryAdapter);

                    ApiRequest.logResponse("Load devices fragment", "Getting devices - failure", "https://devices.example/track/api.php/api/mydevices/", requestParams, responseBody, headers, statusCode, error);
                }
            });
        }
    }

    /**
     * Implemented by the host activity; the list items report clicks through it with their
     * position and adapter.
     */
    public interface OnDeviceInteractionListener {

        void onItemClicked(DeviceRequest.DeviceItem item, int position, DeviceAdapter deviceAdapter);
    }
}
