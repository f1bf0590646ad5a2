/*
 * Shows a list of TrackSummary comments in a RecyclerView. getItemViewType picks type 1, 2 or 3
 * from the user name in the prefs and each item's enabled flag, onCreateViewHolder inflates the
 * matching layout and holder, and onBindViewHolder casts by the holder's own type and fills it.
 * setItems only swaps the list, so callers must follow it with refresh() or
 * notifyDataSetChanged(), as CommentsGetter does.
 */
package ru.privonor.trackme.trackme;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Chat-style list of comments. Each row's layout depends on whether the current user wrote it and
 * on the avatar flag set by CommentsLoader.
 */
public class TrackCommentsAdapter extends RecyclerView.Adapter {

    /**
     * Used for the prefs lookups and by the holders to format times.
     */
    private Context context;
    /**
     * The caller's list is held by reference; setItems swaps in a new list.
     */
    private List<TrackSummary> comments;

    public TrackCommentsAdapter(Context context, List<TrackSummary> comments) {
        this.context = context;
        this.comments = comments;
        // A null list fails here with a NullPointerException.
        Log.e("Comment adapter","Beginning -> Size is: " + comments.size());
    }

    @Override
    public int getItemCount() {
        // Reads the current list, so a list swapped in by setItems is counted at once.
        return comments.size();
    }

    /**
     * Sends no change notification; the RecyclerView keeps showing old rows until one is sent.
     */
    public void setItems(List<TrackSummary> items) {
        comments = items;
    }

    /**
     * Redraws every row after the list has changed.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * The type numbers 1, 2 and 3 returned here select the layout in b(ViewGroup, int) and the
     * holder cast in b(d0, int). All three places must change together.
     */
    @Override
    public int getItemViewType(int position) {
        // The sender's name is read as getLabel().getName(), while getName() holds the comment
        // text.
        TrackSummary message = comments.get(position);

        // Preferences are read on every call, so a changed user name affects rows as they are
        // rebound.
        final SharedPreferences preferences = context.getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
        // With no user name stored, the empty default makes any comment with an empty sender name
        // count as the user's own.
        String currentUserName = preferences.getString("userName","");
        String messageUserName = message.getLabel().getName();

        // The current user's own comments always use type 1, whatever the avatar flag. For other
        // users, enabled gives type 2 and the layout with name and profile image; otherwise type 3
        // and the layout without them.
        if (messageUserName.equals(currentUserName)) {
            Log.e("Comment adapter","Sent: "+position+" current Message user: "+message.getLabel().getName()+" Text: "+ comments.get(position).name+" Avatar flag: "+comments.get(position).enabled);
            // If the current user is the sender of the message
            return 1;
        } else if (comments.get(position).enabled) {

            Log.e("Comment adapter","Received no icon: "+position+" current Message user: "+message.getLabel().getName()+" Text: "+ comments.get(position).name+" Avatar flag: "+comments.get(position).enabled);
            return 2;
        } else {
            Log.e("Comment adapter","Received: "+position+" current Message user: "+message.getLabel().getName()+" Text: "+ comments.get(position).name+" Avatar flag: "+comments.get(position).enabled);
            // If some other user sent the message
            return 3;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any viewType other than 1, 2 or 3 yields null.
        if (viewType == 1) {
            // attachToRoot is false: the RecyclerView attaches the row itself, while parent still
            // supplies the layout params.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_sent, parent, false);
            return new SentViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_received, parent, false);
            return new ReceivedViewHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_received_noicon, parent, false);
            return new ReceivedNoIconViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TrackSummary comment = comments.get(position);

        // Switching on the holder's type rather than recomputing it keeps the cast matched to the
        // holder that was created; an unknown type leaves the holder unbound.
        switch (holder.getItemViewType()) {
            case 1:
                ((SentViewHolder) holder).bind(comment);
                break;
            case 2:
                ((ReceivedViewHolder) holder).bind(comment);
                break;
            case 3:
                ((ReceivedNoIconViewHolder) holder).bind(comment);
        }
    }

    /**
     * Inner, not static, so bind can use the adapter's context.
     */
    private class SentViewHolder extends RecyclerView.ViewHolder {
        TextView bodyView;
        TextView timeView;

        SentViewHolder(View itemView) {
            super(itemView);

            // Each layout used with this holder must contain these ids.
            bodyView = itemView.findViewById(R.id.text_message_body);
            timeView = itemView.findViewById(R.id.text_message_time);
        }

        /**
         * FORMAT_SHOW_TIME shows only the time of day, not the date.
         */
        void bind(TrackSummary message) {
            // The comment text comes from getName(); getDuration() holds the time as epoch
            // milliseconds, as CommentsGetter stores it.
            bodyView.setText(message.getName());

            // Format the stored timestamp into a readable String.
            timeView.setText(DateUtils.formatDateTime(context, message.getDuration(), DateUtils.FORMAT_SHOW_TIME));
        }
    }

    private class ReceivedViewHolder extends RecyclerView.ViewHolder {
        TextView bodyView;
        TextView timeView;
        TextView nameView;
        ImageView profileImageView;

        ReceivedViewHolder(View itemView) {
            super(itemView);

            bodyView = itemView.findViewById(R.id.text_message_body);
            timeView = itemView.findViewById(R.id.text_message_time);
            nameView = itemView.findViewById(R.id.text_message_name);
            profileImageView = itemView.findViewById(R.id.image_message_profile);
        }

        /**
         * Only this holder shows the sender's name, so the name appears once at the start of each
         * run of comments from another user.
         */
        void bind(TrackSummary message) {
            bodyView.setText(message.getName());
            timeView.setText(DateUtils.formatDateTime(context, message.getDuration(), DateUtils.FORMAT_SHOW_TIME));
            // The name comes from the label, the same value getItemViewType compares with the
            // current user.
            nameView.setText(message.getLabel().getName());
        }
    }

    private class ReceivedNoIconViewHolder extends RecyclerView.ViewHolder {
        TextView bodyView;
        TextView timeView;

        ReceivedNoIconViewHolder(View itemView) {
            super(itemView);

            bodyView = itemView.findViewById(R.id.text_message_body);
            timeView = itemView.findViewById(R.id.text_message_time);
        }

        /**
         * Binds like SentViewHolder; only the inflated layout differs.
         */
        void bind(TrackSummary message) {
            bodyView.setText(message.getName());
            timeView.setText(DateUtils.formatDateTime(context, message.getDuration(), DateUtils.FORMAT_SHOW_TIME));
        }
    }
}
