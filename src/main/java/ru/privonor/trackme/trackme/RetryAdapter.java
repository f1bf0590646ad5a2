/*
 * Shows a single row from the failed2load layout with a message and a retry button. The message is
 * set when the holder is created. The button calls notifyDataSetChanged on
 * MainActivity.pagerAdapter. DevicesListFragment switches to this adapter when loading devices
 * fails. Binding does nothing because the row never changes.
 */
package ru.privonor.trackme.trackme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class RetryAdapter extends RecyclerView.Adapter<RetryAdapter.RetryViewHolder> {

    private String message;

    public RetryAdapter(String message, Context context) {

        this.message = message;
    }

    public class RetryViewHolder extends RecyclerView.ViewHolder {

        public final TextView messageView;
        public final ImageButton retryButton;

        public RetryViewHolder(View view) {

            super(view);
            messageView = (TextView)view.findViewById(R.id.failed2load_message);
            retryButton = (ImageButton)view.findViewById(R.id.retryBtn);
        }
    }

    @Override
    public int getItemCount() {
        // Always one row, however the adapter is used.
        return 1;
    }

    @Override
    public RetryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        parent.getContext();

        View retryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.failed2load, parent, false);

        RetryViewHolder retryViewHolder = new RetryViewHolder(retryView);

        // The text and the click handler are set only when a message was given; with a null
        // message the button has no handler.
        if (this.message != null) {

            retryViewHolder.messageView.setText(message);
            retryViewHolder.retryButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Asks MainActivity's shared pager adapter to refresh its pages; nothing in
                    // this adapter reloads by itself.
                    MainActivity.pagerAdapter.notifyDataSetChanged();
                }
            });
        }

        return retryViewHolder;
    }

    @Override
    public void onBindViewHolder(RetryViewHolder holder, int position) {

    }
}
