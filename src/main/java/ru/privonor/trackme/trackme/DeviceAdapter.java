/*
 * Shows device entries (id and name) in a RecyclerView and turns taps into calls on the fragment's
 * interaction listener. onBindViewHolder fills a holder from the device list and wires its click
 * handlers. Tapping the id or the name reports action 0. The options view opens a popup menu whose
 * handler, nested two levels deep, reports rename as 1 and delete as 2. Each report carries the
 * holder's current device and this adapter.
 */
package ru.privonor.trackme.trackme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

    /**
     * Held by reference rather than copied, so changes to the caller's list show up on the next
     * count or bind.
     */
    private List<DeviceRequest.DeviceItem> devices;
    /**
     * Package-private so the nested menu handler can reach it through its adapter reference; it
     * may be null, which the tap handlers check before calling.
     */
    final DevicesListFragment.OnDeviceInteractionListener listener;

    public DeviceAdapter(List<DeviceRequest.DeviceItem> items, DevicesListFragment.OnDeviceInteractionListener listener, Context context) {
        devices = items;
        this.listener = listener;
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public final TextView deviceIdView;
        public final TextView deviceNameView;
        public DeviceRequest.DeviceItem device;
        public TextView optionsView;

        public DeviceViewHolder(View view) {
            super(view);

            deviceIdView = view.findViewById(R.id.device_id);
            deviceNameView = view.findViewById(R.id.devicename);
            optionsView = view.findViewById(R.id.txtDevOptionDigit);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + deviceNameView.getText() + "'";
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_devices, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Only swaps the reference and notifies nothing, so the caller has to trigger a RecyclerView
     * refresh for the rows to change.
     */
    public void setItems(List<DeviceRequest.DeviceItem> items) {
        devices = items;
    }

    @Override
    public void onBindViewHolder(final DeviceViewHolder holder, int position) {
        // Stored on the holder so the handlers read the device bound at click time instead of one
        // captured at bind; after a rebind to another position, the same holder reports the new
        // device.
        holder.device = devices.get(position);

        holder.deviceIdView.setText(devices.get(position).id);
        holder.deviceNameView.setText(devices.get(position).name);

        holder.deviceIdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != listener) {
                    // Notify the active callbacks interface (the activity, if the fragment is attached to one) that an item has been selected.
                    listener.onItemClicked(holder.device, 0, DeviceAdapter.this);
                }
            }
        });

        holder.deviceNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != listener) {
                    // Notify the active callbacks interface (the activity, if the fragment is attached to one) that an item has been selected.
                    listener.onItemClicked(holder.device, 0, DeviceAdapter.this);
                }
            }
        });

        // A fresh options handler is made on each bind and keeps the holder, so the menu acts on
        // whatever device the holder carries when tapped.
        holder.optionsView.setOnClickListener(new DeviceOptionsClickListener(DeviceAdapter.this, holder));
    }

    /**
     * Keeps the adapter and the holder so the popup and its menu handler know which row and which
     * listener to use.
     */
    class DeviceOptionsClickListener implements View.OnClickListener {
        final DeviceAdapter adapter;
        final DeviceViewHolder holder;


        DeviceOptionsClickListener(DeviceAdapter deviceAdapter, DeviceViewHolder itemHolder) {
            adapter = deviceAdapter;
            holder = itemHolder;
        }

        @Override
        public void onClick(View view) {
            // Anchors the popup to the options view so it opens beside the tapped row.
            PopupMenu popupMenu = new PopupMenu(holder.optionsView.getContext(), holder.optionsView);
            popupMenu.inflate(R.menu.list_devices_menu);
            popupMenu.setOnMenuItemClickListener(new DeviceOptionsMenuListener(DeviceOptionsClickListener.this));

            popupMenu.show();
        }

        class DeviceOptionsMenuListener implements PopupMenu.OnMenuItemClickListener {
            final DeviceOptionsClickListener clickListener;

            DeviceOptionsMenuListener(DeviceOptionsClickListener optionsClick) {
                this.clickListener = optionsClick;
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Maps menu ids to action codes, rename to 1 and delete to 2, alongside the 0 used
                // for plain taps. Every branch returns false, reporting the click as not consumed,
                // and other ids send nothing.
                switch (item.getItemId()) {
                    case R.id.device_item_delete:
                        clickListener.adapter.listener.onItemClicked(clickListener.holder.device, 2, clickListener.adapter);
                        return false;
                    case R.id.device_item_rename:
                        clickListener.adapter.listener.onItemClicked(clickListener.holder.device, 1, clickListener.adapter);
                        return false;

                    default:
                        return false;
                }
            }
        }
    }

}
