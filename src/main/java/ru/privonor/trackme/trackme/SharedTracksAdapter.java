/*
 * Binds a list of shared track items into RecyclerView rows and forwards taps to a listener from
 * SharedListFragment. Each row shows period, name and author. A tap on any of these three texts
 * reports the bound item with action code 0. Choosing the comment entry of the row's popup menu
 * reports it with code 1. The holder keeps a reference to its bound item, so handlers read the
 * current item when clicked.
 */
package ru.privonor.trackme.trackme;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class SharedTracksAdapter extends RecyclerView.Adapter<SharedTracksAdapter.SharedTrackHolder> {
    /**
     * Backing list read by getItemCount and onBindViewHolder; adapter positions index straight
     * into it.
     */
    private List<TrackListItems.TrackItem> items;
    /**
     * May be null; the three text click handlers check it before calling.
     */
    private final SharedListFragment.SharedItemListener listener;
    /**
     * Used only to fetch the placeholder string for unnamed tracks.
     */
    private Context context;

    // Constructor
    public SharedTracksAdapter(List<TrackListItems.TrackItem> items, SharedListFragment.SharedItemListener listener, Context context) {
        this.items = items;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the list that later counts and binds read; nothing in this method redraws rows.
     */
    public void setItems(List<TrackListItems.TrackItem> items){
        this.items=items;
    }

    // Returns RecyclerView item
    @Override
    public SharedTrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_shared, parent, false);
        return new SharedTrackHolder(view);
    }

    public class SharedTrackHolder extends RecyclerView.ViewHolder {
        public final TextView contentText;
        public final TextView nameText;
        public final TextView authorText;
        public ImageView optionsButton;
        /**
         * Set on every bind, so a recycled holder always points at the item it currently shows.
         */
        public TrackListItems.TrackItem track;
        public SharedTrackHolder(View view) {
            super(view);
            contentText = (TextView) view.findViewById(R.id.content);
            nameText = (TextView) view.findViewById(R.id.trackname);
            // Options icon that opens the popup menu set up in onBindViewHolder.
            optionsButton = (ImageView) view.findViewById(R.id.txtOptionDigit);
            authorText = view.findViewById(R.id.author);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + contentText.getText() + "'";
        }
    }

    // Binds data to RecyclerView's item
    @Override
    public void onBindViewHolder(final SharedTrackHolder holder, final int position) {
        // Stored before the listeners are set; they read holder.track when clicked instead of
        // capturing position, which can go stale once the list changes.
        holder.track = items.get(position);
        holder.contentText.setText(items.get(position).period);
        // An empty or null trackName shows the placeholder; e.g. "" becomes the noname_track
        // string.
        if (TextUtils.isEmpty(items.get(position).trackName)) {
            holder.nameText.setText(context.getResources().getString(R.string.noname_track));
        } else {
            holder.nameText.setText(items.get(position).trackName);
        }
        holder.authorText.setText(items.get(position).author);

        // User clicks on item
        holder.authorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onItemSelected2(holder.track, 0);
                }
            }
        });
        // User clicks on item
        holder.contentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onItemSelected2(holder.track, 0);
                }
            }
        });
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onItemSelected2(holder.track, 0);
                }
            }
        });
        holder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //creating a popup menu
                PopupMenu popup = new PopupMenu(holder.optionsButton.getContext(), holder.optionsButton);
                //inflating menu from xml resource
                popup.inflate(R.menu.list_shared_menu);

                //adding click listener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Only the comment entry does anything; other ids fall through.
                        switch (item.getItemId()) {
                            case R.id.mnu_item_comment:
                                listener.onItemSelected2(holder.track, 1);
                                break;
                            default:
                                break;
                        }
                        // Returning false reports the click as not consumed.
                        return false;
                    }
                });
                //displaying the popup
                popup.show();
            }
        });
    }
}
