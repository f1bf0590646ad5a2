/*
 * Shows a single placeholder row while data loads. The row comes from the empty_item layout, and
 * the message is set once when its holder is created. A null message leaves the layout's own text.
 * Binding does nothing because the row never changes.
 */
package ru.privonor.trackme.trackme;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class LoadingAdapter extends RecyclerView.Adapter<LoadingAdapter.LoadingViewHolder> {

    private String message;

    public LoadingAdapter(String message) {

        this.message = message;
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {

        public final TextView messageView;

        public LoadingViewHolder(View view) {

            super(view);
            messageView = (TextView)view.findViewById(R.id.empty_item_message);
        }
    }

    @Override
    public int getItemCount() {
        // Always one row, however the adapter is used.
        return 1;
    }

    @Override
    public LoadingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View loadingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_item, parent, false);

        LoadingViewHolder loadingViewHolder = new LoadingViewHolder(loadingView);

        // With a null message the text from the empty_item layout is kept.
        if (this.message != null) {
            loadingViewHolder.messageView.setText(message);
        }

        return loadingViewHolder;
    }

    @Override
    public void onBindViewHolder(LoadingViewHolder holder, int position) {

    }
}
