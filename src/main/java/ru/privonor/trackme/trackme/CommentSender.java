/*
 * Click handler for the comment send button. When the chat box holds non-blank text, it builds the
 * post parameters from that text and from stored preferences, and appends the comment to the
 * activity's list as a local entry. It then clears the box and posts to the track's comments URL,
 * passing a CommentPostCallback that reads this object's URL and parameters back. The URL and the
 * track author are fixed at construction from the extras "trackID" and "author", and one
 * RequestParams instance is reused across clicks, so each post overwrites the same keys.
 */
package ru.privonor.trackme.trackme;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class CommentSender implements View.OnClickListener {
    final Bundle extras;
    final EditText editText;
    final TrackChat trackChat;
    RequestParams requestParams;
    String commentsUrl;
    String trackAuthor;
    String messageText;
    String userName;

    CommentSender(TrackChat trackChat, Bundle extras, EditText editText) {

        this.trackChat = trackChat;
        this.extras = extras;
        this.editText = editText;
        requestParams = new RequestParams();
        // The URL ends in the track id, e.g. trackID "42" gives a path ending in /comments/42.
        commentsUrl = "https://service.example/track/api.php/api/comments/" + extras.getString("trackID");
        trackAuthor = extras.getString("author");
    }

    @Override
    public void onClick(View v) {
        // isTextBlank trims first, so whitespace-only input such as "   " sends nothing.
        if(!trackChat.isTextBlank(this.editText)) {

            this.messageText = this.editText.getText().toString();

            final SharedPreferences preferences = this.trackChat.getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);


            this.userName = preferences.getString("userName", "");


            this.requestParams.put("username", userName);
            // The "phonenumber" field carries the stored appID; both it and the user name default
            // to an empty string when unset.
            this.requestParams.put("phonenumber", preferences.getString("appID", ""));
            try {
                // URLEncoder turns spaces into "+", e.g. "hi there" becomes "hi+there"; UTF-8 is
                // always available in Java, so the catch only prints the trace.
                this.requestParams.put("text", URLEncoder.encode(this.messageText, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The author goes out as "email" only when the current user differs from it, e.g. user
            // "userA" on a track by "userB" sends email=userB.
            if (!this.userName.equals(trackAuthor)) {
                this.requestParams.put("email", trackAuthor);
            }


            /**
             * A bit dirty: locally add message before it is sent.
             */
            if (!this.messageText.equals("")) {
                this.editText.setText("");
                // The local entry keeps the unencoded text, the current time in milliseconds and
                // the flag true.
                this.trackChat.comments.add(
                        new TrackSummary(
                                this.messageText,
                                System.currentTimeMillis(),
                                userName, true
                        ));
                trackChat.commentsAdapter.setItems(trackChat.comments);
                this.trackChat.messageList.scrollToPosition(this.trackChat.comments.size() - 1);
                this.trackChat.commentsAdapter.refresh();
                // The post is sent only after the list has been updated; v is the clicked button,
                // so the result Snackbar appears over it.
                ApiRequest.post(this.commentsUrl, this.requestParams, new CommentPostCallback(this, v));
            }

        }
    }
}
