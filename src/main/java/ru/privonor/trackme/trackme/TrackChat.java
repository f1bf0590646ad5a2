/*
 * Activity showing one track's comment thread. onCreate reads the launching intent's extras
 * (trackID, trackName, period, author, subscribed, allowedcomments), shows a loading adapter, and
 * constructs a CommentsGetter with the comments list and both adapters. The same comments list
 * object is held by TrackCommentsAdapter and CommentSender and is passed to each CommentsGetter,
 * so it is cleared and appended in place rather than replaced. A local broadcast receiver,
 * registered in onResume and unregistered in onPause and onStop, answers a shared-track message
 * with a dialog that can open TrackMap, and a new-comment message with a reload. The toolbar star
 * toggles the subscription through a Volley GET and flips subscribedState only when a response
 * arrives.
 */
package ru.privonor.trackme.trackme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class TrackChat extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener {
    RecyclerView messageList;
    public TrackCommentsAdapter commentsAdapter;
    public List<TrackSummary> comments;
    /**
     * Assigned only by the receiver's new-comment branch; the other loads construct a getter
     * without keeping it.
     */
    CommentsGetter commentsGetter;
    private SwipeRefreshLayout swipeRefresh;


    /**
     * Handed to every CommentsGetter together with commentsAdapter.
     */
    private RetryAdapter errorAdapter;
    /**
     * 0 means not subscribed and any other value means subscribed; seeded from the "subscribed"
     * extra and flipped by the subscribe response listener.
     */
    int subscribedState;
    /**
     * Taken from the "allowedcomments" extra; 0 disables the chat box.
     */
    int commentsAllowed;
    /**
     * One receiver serves both broadcast actions and branches on the intent action.
     */
    BroadcastReceiver messageReceiver;

    /**
     * Called when the user swipes down to refresh the comments.
     */
    @Override
    public void onRefresh() {
        Log.d("Track comments activity", "On messages refresh fired");
        // The extras are read again from the launching intent to get the trackID for the reload.
        final Bundle extras = getIntent().getExtras();

        // Cleared in place because the adapter, the sender and the getters all hold this same list
        // object.
        comments.clear();
        // The list shown is told at once, so a scroll before the reload answers finds no stale rows.
        commentsAdapter.notifyDataSetChanged();
        // The getter is constructed with the list it is to refill and is not kept; nothing else in
        // this method starts the reload.
        new CommentsGetter(
                messageList,
                commentsAdapter,
                errorAdapter,
                getApplicationContext(),
                extras.getString("trackID"),
                comments
        );

        // The spinner is turned off straight away, not when the reload finishes.
        swipeRefresh.setRefreshing(false);
    }

    boolean isTextBlank(EditText et) {
        // Trimming first makes text such as "  \n" count as blank; CommentSender uses this check
        // before sending.
        int len = et.getText().toString().trim().length();
        return len == 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_chat);
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        final Bundle extras = getIntent().getExtras();
        // A blank or whitespace-only name falls back to the no-name title.
        if (extras.getString("trackName").trim().length() == 0) {
            setTitle(getString(R.string.noname_track));
        } else {
            this.setTitle(extras.getString("trackName"));
        }
        toolbar.setSubtitle(extras.getString("period"));
        setSupportActionBar(toolbar);
        // Shown in the list until the load replaces it.
        LoadingAdapter loadingAdapter = new LoadingAdapter(getString(R.string.loading_comments));

        final EditText mChatView;
        final ImageButton mSendButton;

        // Created before the adapter, which is given this same list.
        comments = new ArrayList<>();

        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("Track comments activity", "New msg received over Broadcast receiver. Intent is: " + intent.getAction());


                if (intent.getAction().equals("ru.privonor.trackme.trackme.MessagingService.Trkreceived")) {
                    Log.d("Track comments activity", "New track received foregrounded. Intent is: " + getIntent().getAction());
                    // Only a non-empty shared id opens the dialog; an empty id is ignored.
                    if (!intent.getStringExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedId").isEmpty()) {
                        SpannableString spanString = new SpannableString(
                                getString(R.string.new_track_arrived) + "\n" +
                                        intent.getStringExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedAuthor") + "\n\n" +
                                        getString(R.string.watch_now_question)
                        );
                        // Linkify.ALL makes any web address, email or phone number in the author
                        // text clickable.
                        Linkify.addLinks(spanString, Linkify.ALL);

                        AlertDialog.Builder trackShared = new AlertDialog.Builder(TrackChat.this);
                        trackShared.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                SharedPreferences preferences = getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                // The stored shared-track count rises by one, e.g. 3 becomes 4,
                                // starting from 0 when unset; apply writes it asynchronously.
                                editor.putInt("sharedTracksSize", preferences.getInt("sharedTracksSize", 0) + 1);
                                editor.apply();
                                Intent intent2 = new Intent(getBaseContext(), TrackMap.class);
                                // TrackMap gets its track id, author, name and period copied from
                                // the broadcast's extras.
                                intent2.putExtra("trackID", intent.getStringExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedId"));
                                intent2.putExtra("author", intent.getStringExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedAuthor"));
                                intent2.putExtra("trackName", intent.getStringExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedName"));
                                intent2.putExtra("period", intent.getStringExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedPeriod"));
                                startActivity(intent2);
                            }
                        });
                        // The negative button only dismisses the dialog.
                        trackShared.setNegativeButton(R.string.faq_dismiss, null);
                        trackShared.setTitle(R.string.shared_tracks);
                        trackShared.setMessage(spanString);
                        AlertDialog dialog = trackShared.create();
                        dialog.show();
                    }
                } else if (intent.getAction().equals("ru.privonor.trackme.trackme.MessagingService.Msgreceived")) {
                    Log.d("Track comments activity", "New comment received foregrounded. Intent is: " + intent.getAction());

                    if (!intent.getStringExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedId").isEmpty()) {
                        // A new comment triggers a full reload: the list is emptied and a fresh
                        // getter refills it.
                        comments.clear();
                        commentsGetter = new CommentsGetter(
                                messageList,
                                commentsAdapter,
                                errorAdapter,
                                getApplicationContext(),
                                extras.getString("trackID"),
                                comments
                        );
                        swipeRefresh.setRefreshing(false);

                    }

                }
            }
        };

        mChatView = findViewById(R.id.edittext_chatbox);
        mSendButton = findViewById(R.id.button_chatbox_send);
        messageList = findViewById(R.id.reyclerview_message_list);

        commentsAdapter = new TrackCommentsAdapter(this, comments);
        errorAdapter = new RetryAdapter(getString(R.string.failed2load_message), getApplicationContext());
        // The RecyclerView starts on the loading adapter; the comments and error adapters are
        // handed to the getter.
        messageList.setAdapter(loadingAdapter);

        // Keep the last message visible when the keyboard shrinks the list
        messageList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // bottom smaller than oldBottom means the list's lower edge moved up, as when the
                // keyboard opens.
                if (bottom < oldBottom) {
                    // The 100 ms delay lets the resize settle before scrolling; the count comes
                    // from whichever adapter is attached at that moment.
                    messageList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Without this guard an empty adapter would give position -1.
                            if (messageList.getAdapter().getItemCount() > 0) {
                                messageList.smoothScrollToPosition(messageList.getAdapter().getItemCount() - 1);
                            }
                        }
                    }, 100);
                }
            }
        });

        // The sender gets this activity for strings, preferences and the list, plus the extras for
        // trackID and author.
        mSendButton.setOnClickListener(
                new CommentSender(
                        this,
                        extras,
                        mChatView
                )
        );

        // First load of the comments, fed by the same list and adapters as the later reloads.
        new CommentsGetter(
                messageList,
                commentsAdapter,
                errorAdapter,
                getApplicationContext(),
                extras.getString("trackID"),
                comments
        );

        // The up arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Assigned after the receiver is built, but the receiver runs only after onResume
        // registers it, so this field is set by then.
        swipeRefresh = findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        ImageView subscribeControl = toolbar.findViewById(R.id.subscribeControl);

        subscribedState = extras.getInt("subscribed");
        // 0 shows the empty star and any other value the filled one.
        if (subscribedState == 0) {
            subscribeControl.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_star_border_black_24dp));
        } else {
            subscribeControl.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_star_black_24dp));

        }

        subscribeControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final SharedPreferences preferences = getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
                String url;

                // The URL is built from these pieces, e.g. trackID "42", appID "abc", user "u" and
                // state 0 give subscriberoute/42?phonenumber=abc&username=u&status=on; only the
                // preference values pass through Uri.encode.
                String userName = "&username=" + Uri.encode(preferences.getString("userName", ""));
                String deviceId = "phonenumber=" + Uri.encode(preferences.getString("appID", ""));
                String messageId = extras.getString("trackID") + "?";
                String intentStatus;
                if (subscribedState == 0) {
                    intentStatus = "&status=on";
                } else {
                    intentStatus = "&status=off";
                }
                url = "https://service.example/track/api.php/api/subscriberoute/" + messageId + deviceId + userName + intentStatus;

                Log.d("Track comments activity", "Url is: " + url);

                Response.Listener<String> responseListener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // view is the star that was clicked, so findViewById on it returns the
                        // star itself.
                        ImageView subscribeControl = view.findViewById(R.id.subscribeControl);
                        Snackbar snackbar;
                        // The state and icon change only on success; a failed request just logs
                        // and leaves both as they were.
                        if (subscribedState == 0) {
                            snackbar = Snackbar.make(view,
                                    getString(R.string.subscribed),
                                    Snackbar.LENGTH_LONG);
                            subscribeControl.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_star_black_24dp));
                            subscribedState = 1;
                        } else {
                            snackbar = Snackbar.make(view,
                                    getString(R.string.unsubscribed),
                                    Snackbar.LENGTH_LONG);
                            subscribeControl.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_star_border_black_24dp));
                            subscribedState = 0;
                        }
                        // The main screen's static pager adapter is notified as well, so its pages
                        // can show the new subscription.
                        MainActivity.pagerAdapter.notifyDataSetChanged();
                        TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        snackbar.show();
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Track comments activity", "That didn't work!");
                    }
                };

                // Method 0 is Volley's GET.
                StringRequest subscribeRequest = new StringRequest(
                        0,
                        url,
                        responseListener,
                        errorListener);
                // Queued on the app-wide TrackMe.requestQueue.
                TrackMe.requestQueue.add(subscribeRequest);


            }
        });
        commentsAllowed = extras.getInt("allowedcomments");
        Log.e("Track comments activity", "Comments allowed: " + commentsAllowed);
        // Only the text box is disabled, which keeps new text out of the box.
        if (commentsAllowed == 0) {
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.commentsarenotallowed),
                    Snackbar.LENGTH_LONG);

            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            snackbar.show();
            mChatView.setEnabled(false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // FLAG_ACTIVITY_CLEAR_TOP brings back an existing parent instead of stacking a new
                // one.
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, upIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // While paused, broadcasts no longer reach this screen; onResume registers the receiver
        // again.
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(messageReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d("Track comments activity", "onResume registering receiver for notifications");
        // Both actions are registered on the one receiver, which tells them apart by action.
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(
                messageReceiver, new IntentFilter("ru.privonor.trackme.trackme.MessagingService.Trkreceived"));
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(
                messageReceiver, new IntentFilter("ru.privonor.trackme.trackme.MessagingService.Msgreceived"));
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Unregisters again on stop, after the same call already made in onPause.
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(messageReceiver);
        super.onStop();
    }
}
