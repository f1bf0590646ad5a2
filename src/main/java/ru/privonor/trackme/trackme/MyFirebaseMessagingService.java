/*
 * Routes incoming FCM data messages and token refreshes for the tracking app. When the app is in
 * the foreground, onMessageReceived turns the payload into a local broadcast through
 * broadcastMessage. Otherwise notifyFromData picks the group and fields, and showNotification
 * posts a notification for the message plus a group summary. The notificationGroup field is
 * written by notifyFromData and read by showNotification, so the two must run in that order.
 * onNewToken hands the token to the main thread, which posts it to the app server with the stored
 * user name and app id.
 */
package ru.privonor.trackme.trackme;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Set by notifyFromData just before showNotification reads it; holds the track or comment
     * group key of the latest notification.
     */
    String notificationGroup;
    /**
     * Obtained in onCreate; broadcastMessage depends on onCreate having run first.
     */
    private LocalBroadcastManager localBroadcastManager;
    private String refreshedToken;
    /**
     * One instance is reused by every token upload and is also passed to the response log.
     */
    private RequestParams requestParams = new RequestParams();
    /**
     * Kept in a field so the response callbacks can log the URL the request went to.
     */
    private String tokenUrl;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom() + " App state is: " + TrackMe.inForeground);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            String msgAuthor, msgId, msgName, msgPeriod;
            int commentsAllowed;
            String letComment, subscribed;

            // In the foreground the running UI gets the data as a local broadcast; in the
            // background a system notification is built instead.
            if (TrackMe.inForeground) {
                // A payload without "username" is treated as a new shared track; any other payload
                // is a comment message.
                if (remoteMessage.getData().get("username") == null) { //New track received
                    msgAuthor = remoteMessage.getData().get("author");
                    msgId = remoteMessage.getData().get("trackid");
                    msgName = remoteMessage.getData().get("descr");
                    // For example startTime "10:00" and endTime "12:30" give the period "10:00 -
                    // 12:30"; a missing key is concatenated as "null".
                    msgPeriod = remoteMessage.getData().get("startTime") + " - " + remoteMessage.getData().get("endTime");
                    // commentsAllowed is the message kind passed to broadcastMessage (0 track, 1
                    // comment), not the comment permission; track payloads carry no letcomment or
                    // subscribed values, so "0" is filled in.
                    commentsAllowed = 0;
                    letComment = "0";
                    subscribed = "0";
                } else { //New message received
                    msgAuthor = remoteMessage.getData().get("username");
                    msgId = remoteMessage.getData().get("trackid");
                    msgName = remoteMessage.getData().get("descr");
                    msgPeriod = remoteMessage.getData().get("startTime") + " - " + remoteMessage.getData().get("endTime");
                    commentsAllowed = 1;
                    letComment = remoteMessage.getData().get("letcomment");
                    subscribed = remoteMessage.getData().get("subscribed");
                }
                broadcastMessage(msgAuthor, msgId, commentsAllowed, msgName, msgPeriod, letComment, subscribed);
            } else {
                // The Glide bitmap load inside showNotification blocks and can fail with these
                // exceptions; they are only printed, and no notification is posted in that case.
                try {
                    notifyFromData(remoteMessage);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

        Log.d("MyFirebaseMsgService", "Messaging service handled received message");
    }

    /**
     * messageType picks the action the receivers filter on; every other value goes out as an extra
     * under the service's key prefix.
     */
    public void broadcastMessage(String theAuthor, String theId, int messageType, String trackName, String trackPeriod, String letComment, String subscribed) {

        Log.d("MyFirebaseMsgService", "Sending message author: " + theAuthor + " id: " + theId);

        Intent sometingIntent;
        if (messageType == 0) { //new track
            sometingIntent = new Intent("ru.privonor.trackme.trackme.MessagingService.Trkreceived"); // just selector
        } else {
            sometingIntent = new Intent("ru.privonor.trackme.trackme.MessagingService.Msgreceived"); // just selector
        }
        sometingIntent.putExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedAuthor", theAuthor);
        sometingIntent.putExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedId", theId);
        sometingIntent.putExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedName", trackName);
        sometingIntent.putExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedPeriod", trackPeriod);
        // Both flags are parsed as integers, so a missing or non-numeric letcomment or subscribed
        // makes Integer.valueOf throw NumberFormatException before the broadcast is sent.
        sometingIntent.putExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedCommentsAllowed", Integer.valueOf(letComment));
        sometingIntent.putExtra("ru.privonor.trackme.trackme.MessagingService.MsgSharedSubscribed", Integer.valueOf(subscribed));
        localBroadcastManager.sendBroadcast(sometingIntent);
    }

    /***
     * Builds a system notification from the data payload of a message
     * received while the app is not in the foreground.
     *
     *     "username"   - comment author (absent for a new track)
     *     "author"     - track author in case of a track message
     *     "trackid"    - track id
     *     "descr"      - track name
     *     "startTime"  - track period start
     *     "endTime"    - track period end
     *     "letcomment" - comments allowed flag
     *     "subscribed" - subscription flag
     */
    private void notifyFromData(RemoteMessage remoteMessage) throws InterruptedException, ExecutionException {
        Log.e("MyFirebaseMsgService", "Notification compose here");
        String msgAuthor, msgId, msgName, msgPeriodStart, msgPeriodEnd, letComment, subscribed;
        int messageType;


        // Same track-versus-comment test as onMessageReceived; the chosen group key goes into the
        // notificationGroup field for showNotification.
        if (remoteMessage.getData().get("username") == null) { //New track received
            notificationGroup = "ru.privonor.trackme.trackme.MessagingService.TracksGroup";
            messageType = 0;
            msgAuthor = remoteMessage.getData().get("author");
            msgId = remoteMessage.getData().get("trackid");
            msgName = remoteMessage.getData().get("descr");
            msgPeriodStart = remoteMessage.getData().get("startTime");
            msgPeriodEnd = remoteMessage.getData().get("endTime");
            letComment = "0";
            subscribed = "0";
        } else {
            notificationGroup = "ru.privonor.trackme.trackme.MessagingService.CommentsGroup";
            messageType = 1;
            msgAuthor = remoteMessage.getData().get("username");
            msgId = remoteMessage.getData().get("trackid");
            msgName = remoteMessage.getData().get("descr");
            msgPeriodStart = remoteMessage.getData().get("startTime");
            msgPeriodEnd = remoteMessage.getData().get("endTime");
            letComment =  remoteMessage.getData().get("letcomment");
            subscribed = remoteMessage.getData().get("subscribed");
        }

        // Period start and end are passed separately and joined into one "start - end" extra by
        // showNotification.
        showNotification(msgName, messageType, msgAuthor, msgId, msgPeriodStart, msgPeriodEnd, letComment, subscribed);
    }

    /**
     * Both branches build the same pair, a notification that opens MainActivity for this message
     * and a group summary; they differ in channel, strings, small icon, extras and summary id.
     */
    private void showNotification(String msgName, int messageType, String msgAuthor, String msgId, String msgPeriodStart, String msgPeriodEnd, String letComment, String subscribed) throws InterruptedException, ExecutionException {
        Log.d("MyFirebaseMsgService", "Composing notification. Notification group: " + notificationGroup);
        Uri notificationSound;
        Integer icon1 = R.drawable.ic_account_circle_black_24dp;
        String notificationText, notificationSubject;
        String notificationChannelID;
        int groupSummaryID;
        NotificationCompat.Builder notificationBuilder;
        NotificationCompat.Builder groupNotificationBuilder;
        Notification groupNotification;
        notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (messageType == 0) {
            Intent intent;
            // Opens MainActivity with the same action string the foreground broadcast uses, with
            // the track fields carried as extras.
            intent = new Intent("ru.privonor.trackme.trackme.MessagingService.Trkreceived", notificationSound, this, MainActivity.class);
            intent.putExtra("author", msgAuthor);
            notificationChannelID = getString(R.string.tracks_notification_channel_id);
            notificationSubject = getString(R.string.new_track_arrived);
            notificationText = getString(R.string.new_share_exists);
            intent.putExtra("trackid", msgId);
            intent.putExtra("trackName", msgName);
            intent.putExtra("period", msgPeriodStart + " - " + msgPeriodEnd);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets this pending intent be sent only once. The track and message
            // notifications each get their own request code and their own extras (FLAG_UPDATE_CURRENT).
            PendingIntent pendingIntent = PendingIntent.getActivity(this, createNotificationId(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            // The large icon comes from submit().get(), which waits on the calling thread until
            // Glide has decoded the drawable into a bitmap.
            notificationBuilder =  new NotificationCompat.Builder(this, notificationChannelID)
                    .setSmallIcon(R.drawable.ic_icon_route_lockscreen)
                    .setContentTitle(msgName)
                    .setContentText(notificationSubject + " " + msgAuthor)
                    .setAutoCancel(true)
                    .setGroup(notificationGroup)
                    .setSound(notificationSound)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(pendingIntent)
                    .setLargeIcon(Glide.with(this).asBitmap().load(icon1).submit().get());

            // Fixed summary id per kind (0 tracks, 1 comments), so each new summary replaces the
            // previous one of its group instead of stacking.
            groupSummaryID = 0;
            groupNotificationBuilder = new NotificationCompat.Builder(this, notificationChannelID)
                    .setContentTitle(notificationText)
                    .setContentText(notificationText)
                    .setSmallIcon(R.drawable.ic_icon_route_lockscreen)
                    .setStyle(new NotificationCompat.InboxStyle().addLine(notificationText))
                    .setGroup(notificationGroup)
                    .setGroupSummary(true)
                    .setAutoCancel(true);
            groupNotification = groupNotificationBuilder.build();
        } else {
            Intent intent;
            intent = new Intent("ru.privonor.trackme.trackme.MessagingService.Msgreceived", notificationSound, this, MainActivity.class);
            notificationChannelID = getString(R.string.default_notification_channel_id);
            intent.putExtra("username", msgAuthor);
            notificationSubject = getString(R.string.new_comment_message);
            notificationText = getString(R.string.new_comments_exists);
            intent.putExtra("trackid", msgId);
            intent.putExtra("trackName", msgName);
            intent.putExtra("period", msgPeriodStart + " - " + msgPeriodEnd);
            // Same integer parsing as broadcastMessage; a missing flag throws
            // NumberFormatException out of this method.
            intent.putExtra("letcomment", Integer.valueOf(letComment));
            intent.putExtra("subscribed", Integer.valueOf(subscribed));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A fresh request code from createNotificationId gives each second's notification its
            // own pending intent, so older notifications keep their own extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, createNotificationId(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder =  new NotificationCompat.Builder(this, notificationChannelID)
                    .setSmallIcon(R.drawable.ic_icon_message_lockscreen)
                    .setContentTitle(msgName)
                    .setContentText(notificationSubject + " " + msgAuthor)
                    .setAutoCancel(true)
                    .setGroup(notificationGroup)
                    .setSound(notificationSound)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(pendingIntent)
                    .setLargeIcon(Glide.with(this).asBitmap().load(icon1).submit().get());

            groupSummaryID = 1;
            groupNotificationBuilder = new NotificationCompat.Builder(this, notificationChannelID)
                    .setContentTitle(notificationText)
                    .setContentText(notificationText)
                    .setSmallIcon(R.drawable.ic_icon_message_lockscreen)
                    .setStyle(new NotificationCompat.InboxStyle().addLine(notificationText))
                    .setGroup(notificationGroup)
                    .setGroupSummary(true)
                    .setAutoCancel(true);
            groupNotification = groupNotificationBuilder.build();
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Message notifications get a time-derived id of at least 1000000, so they never collide
        // with summary ids 0 and 1; two messages within the same second share an id and the second
        // replaces the first.
        notificationManager.notify(createNotificationId(), notificationBuilder.build());
        notificationManager.notify(groupSummaryID, groupNotification);
    }

    /**
     * Called when a new FCM token is issued; the token is then sent to the app server.
     */
    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token: " + token);

        // The posted runnable reads this field when it runs, so it sends whatever token was stored
        // last by then.
        refreshedToken = token;
        // send the token from the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendTokenToServer(refreshedToken);
            }
        });
    }

    private void sendTokenToServer(String token) {

        tokenUrl = "https://tracker.example/track/api.php/api/fcmtoken";
        Log.d("MyFirebaseMsgService", "Sending FCM token to app server: " + token);

        // User name and app id come from the shared preferences file; an unset value is sent as an
        // empty string.
        SharedPreferences sharedPref = getSharedPreferences("ru.privonor.trackme.prefs", Context.MODE_PRIVATE);
        requestParams.put("username", sharedPref.getString("userName", ""));
        requestParams.put("phonenumber", sharedPref.getString("appID", ""));
        requestParams.put("fcmtoken", token);
        // Sent asynchronously; success and failure are only logged, and a failed upload is not
        // retried here.
        ApiRequest.sendRequest(tokenUrl, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                ApiRequest.logResponse("MyFirebaseMsgService", "FCM token update - success", tokenUrl, requestParams, response, headers, statusCode, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                ApiRequest.logResponse("MyFirebaseMsgService", "FCM token update - failure", tokenUrl, requestParams, errorResponse, headers, statusCode, e);
            }
        });
    }

    @Override
    public void onCreate() {
        Log.d("MyFirebaseMsgService", "Messaging service started");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Formats the current time as day, hour, minute and second and parses it; the 25th at 14:03:07
     * gives "25140307", so 25140307, and the largest value, 31235959, fits in an int.
     */
    public int createNotificationId() {
        Date now = new Date();
        int id = Integer.parseInt(new SimpleDateFormat("ddHHmmss",  Locale.US).format(now));
        return id;
    }

}
