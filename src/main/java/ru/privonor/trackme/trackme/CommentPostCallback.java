/*
 * Reports the result of posting a track comment. Both callbacks log the exchange through
 * ApiRequest.logResponse, using the URL and parameters read from the CommentSender that created
 * this handler. Each then shows a long Snackbar on the clicked view, joining the "adding comment"
 * text with a success or failure text taken from the sender's TrackChat.
 */
package ru.privonor.trackme.trackme;

import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import com.google.android.material.snackbar.Snackbar;

import cz.msebera.android.httpclient.Header;

class CommentPostCallback extends AsyncHttpResponseHandler {
    /**
     * View the Snackbar attaches to; CommentSender passes the send button that was clicked.
     */
    final View view;
    final CommentSender commentSender;

    CommentPostCallback(final CommentSender commentSender, View view) {
        this.commentSender = commentSender;
        this.view = view;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        ApiRequest.logResponse("Track comments activity", "Adding track comment - success", commentSender.commentsUrl,
                commentSender.requestParams, responseBody, headers, statusCode, null);

        Snackbar snackbar = Snackbar.make(this.view,
                commentSender.trackChat.getString(R.string.adding_comment) + " - " +
                        commentSender.trackChat.getString(R.string.success_text),
                Snackbar.LENGTH_LONG);
        // The Snackbar's message TextView is found by the library's own id so its text can be
        // centred.
        TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        snackbar.show();

    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // The Throwable goes into the log here, while the success path passes null for it.
        ApiRequest.logResponse("Track comments activity", "Adding track comment - failure", commentSender.commentsUrl,
                commentSender.requestParams, responseBody, headers, statusCode, error);
        Snackbar snackbar = Snackbar.make(this.view,
                commentSender.trackChat.getString(R.string.adding_comment) + " - " +
                        commentSender.trackChat.getString(R.string.failure_text),
                Snackbar.LENGTH_LONG);
        TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);

        // setTextAlignment exists only from API 17 (JELLY_BEAN_MR1), so older devices centre the
        // text through horizontal gravity instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        snackbar.show();
    }
}
