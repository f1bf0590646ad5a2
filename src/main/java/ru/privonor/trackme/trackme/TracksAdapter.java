/*
 * Lists the user's tracks in a RecyclerView and forwards taps to the tracks fragment's listener as
 * action codes. For each row, onBindViewHolder shows the period and a numbered name. When a title
 * image file exists in app storage, it also sets that image, scaled, as the row background.
 * Tapping the image, period or name reports action 0, and the options view opens a popup menu that
 * reports rename 1, delete 2, share 3 and comment 4. The constructor calls
 * CommonFunctions.getInstance before binding later uses requireInstance.
 */
package ru.privonor.trackme.trackme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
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

public class TracksAdapter extends RecyclerView.Adapter<TracksAdapter.TrackViewHolder> {

    /**
     * Held by reference, as in setItems, so changes to the caller's list appear on the next count
     * or bind.
     */
    private List<TrackListItems.TrackItem> tracks;
    private final TracksFragment.TrackClickListener listener;
    private Context context;

    public TracksAdapter(List<TrackListItems.TrackItem> items, TracksFragment.TrackClickListener listener, Context context) {
        tracks = items;
        this.listener = listener;
        this.context = context;
        // The result is discarded; the call is made here with the application context, before any
        // bind calls requireInstance().
        CommonFunctions.getInstance(context.getApplicationContext());
    }

    /**
     * Each position gets its own view type, so RecyclerView's pool never hands a holder made for
     * one position to another, and a background image set on a row stays with that track.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder {
        public final TextView contentView;
        public final TextView nameView;
        public TrackListItems.TrackItem track;
        public ImageView optionView;
        public ImageView imageView;

        public TrackViewHolder(View view) {
            super(view);
            contentView = view.findViewById(R.id.content);
            nameView = view.findViewById(R.id.trackname);
            optionView = view.findViewById(R.id.txtOptionDigit);
            imageView = view.findViewById(R.id.titleImage);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + contentView.getText() + "'";
        }
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.own_tracks, parent, false);
        return new TrackViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    /**
     * Only swaps the reference, so the caller must notify the RecyclerView for the rows to update.
     */
    public void setItems(List<TrackListItems.TrackItem> items) {
        tracks = items;
    }

    /**
     * Ids equal positions, so an item's id changes when items before it are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        // Kept on the holder so the click handlers report the track bound at click time.
        holder.track = tracks.get(position);
        holder.contentView.setText(tracks.get(position).period);

        // The label is the track number, a dot and a space, then the name or the no-name string;
        // for example, number 3 named "Hill" shows "3. Hill".
        if (TextUtils.isEmpty(tracks.get(position).trackName))
            holder.nameView.setText(tracks.get(position).number+". "+(context.getResources().getString(R.string.noname_track)));
        else
            holder.nameView.setText(tracks.get(position).number+". "+tracks.get(position).trackName);

        // Title images are looked up by track id in the app's files directory, so track id 42 maps
        // to <filesDir>/42_title.jpg.
        String imgName = context.getFilesDir().getAbsolutePath() + "/"+tracks.get(position).trackId+"_title.jpg";
        if (CommonFunctions.requireInstance().fileExists(imgName)) {
            final Bitmap bitmap = BitmapFactory.decodeFile(imgName);
            // decodeFile returns null for a file it can't decode, in which case scaling is skipped
            // and the drawable gets a null bitmap.
            Bitmap resizedBitmap = bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, 2200, 1100, true);
            BitmapDrawable bd = new BitmapDrawable(resizedBitmap);
            holder.imageView.setBackground(bd);
        }

        // The image, period and name handlers all report action 0, and each checks for a null
        // listener first.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != listener) {
                    // Notify the active callbacks interface (the activity, if the fragment is attached to one) that an item has been selected.
                    listener.onTrackSelected(holder.track, 0);
                }
            }
        });

        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != listener) {
                    // Notify the active callbacks interface (the activity, if the fragment is attached to one) that an item has been selected.
                    listener.onTrackSelected(holder.track, 0);
                }
            }
        });

        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != listener) {
                    // Notify the active callbacks interface (the activity, if the fragment is attached to one) that an item has been selected.
                    listener.onTrackSelected(holder.track, 0);
                }
            }
        });

        holder.optionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(holder.optionView.getContext(), holder.optionView);
                popupMenu.inflate(R.menu.list_options_menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Menu ids map to codes: share 3, rename 1, comment 4 and delete 2. Every
                        // branch returns false, reporting the click as not consumed, and unknown
                        // ids send nothing.
                        switch (item.getItemId()) {
                            case R.id.mnu_item_share:
                                listener.onTrackSelected(holder.track, 3);
                                return false;
                            case R.id.mnu_item_rename:
                                listener.onTrackSelected(holder.track, 1);
                                return false;
                            case R.id.mnu_item_comment:
                                listener.onTrackSelected(holder.track, 4);
                                return false;
                            case R.id.mnu_item_delete:
                                listener.onTrackSelected(holder.track, 2);
                                return false;
                            default:
                                return false;
                        }
                    }
                });

                popupMenu.show();
            }
        });
    }
}
