/*
 * Checks how push messages reach the user. In the foreground the messaging service asks in a
 * dialog, and a positive answer starts TrackMap for a new track or TrackChat for a comment. In the
 * background it posts grouped notifications, and a tap on one goes through MainActivity, which
 * opens the item only once. A token refresh is sent to the server. Every test starts from a reset
 * app, a running server and a newly signed-in user. push() hands each message to a new
 * MyFirebaseMessagingService on its own thread. nextStarted() reads started activities off
 * Robolectric's queue, dropping those of other classes on the way.
 */
package ru.privonor.trackme.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import example.server.ServerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** The push jobs: messages in the foreground and background, and the push token. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private static final String EXTRA = "ru.privonor.trackme.trackme.MessagingService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServerState server;
    private String user;
    private String appId;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        server = TestSupport.startServer();
        // The nanoTime suffix makes the account new for every test, so nothing an earlier test
        // stored on the server belongs to this user.
        user = "x" + System.nanoTime() + "@mail.example";
        // Kept with user to read back, in pushTokenGoesToTheServer, the push token the server
        // stored for this sign-in.
        appId = TestSupport.signIn(user);
    }

    @Test
    public void newTrackInTheForegroundAsksAndOpensItsMap() {
        appInForeground(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Read before any push, so the checks below are relative: each track the user opens raises
        // the count by exactly one.
        int seen = TestSupport.prefs().getInt("sharedTracksSize", 0);

        push(track("41", "Morning walk"));
        // The positive answer also idles the main looper, so the start of TrackMap is already
        // queued when nextStarted reads it.
        answer(true);
        Intent map = nextStarted(TrackMap.class);
        assertEquals("41", map.getStringExtra("trackID"));
        assertEquals("bob@mail.example", map.getStringExtra("author"));
        assertEquals("Morning walk", map.getStringExtra("trackName"));
        assertEquals("2024-05-01 08:00:00 - 2024-05-01 09:00:00", map.getStringExtra("period"));
        assertEquals(seen + 1, TestSupport.prefs().getInt("sharedTracksSize", 0));

        // The same message while the comments screen is in front: its own dialog, the same map.
        main.pause();
        // A chat for another track is now in front of the paused main screen, and the same kind of
        // message must still bring its own dialog and open the map.
        Robolectric.buildActivity(TrackChat.class, chatIntent("7")).setup();
        push(track("42", "Evening ride"));
        answer(true);
        map = nextStarted(TrackMap.class);
        assertEquals("42", map.getStringExtra("trackID"));
        assertEquals("Evening ride", map.getStringExtra("trackName"));
        assertEquals("2024-05-01 08:00:00 - 2024-05-01 09:00:00", map.getStringExtra("period"));
        assertEquals(seen + 2, TestSupport.prefs().getInt("sharedTracksSize", 0));
    }

    @Test
    public void newCommentInTheForegroundOpensTheChatWhichReloads() {
        String writer = "w" + System.nanoTime() + "@mail.example";
        String trackId = "s" + System.nanoTime();
        // The writer is registered first, then posts one point under trackId, which gives the
        // track, and then shares it with the signed-in user with commenting allowed; the chat
        // opened below loads this track's comments.
        TestSupport.api("location", "username", writer, "phonenumber", "wp", "locationmethod", "Registration");
        TestSupport.api("location", "username", writer, "phonenumber", "wp", "sessionid", trackId, "date", "2024-05-01 08:00:00",
                "latitude", "55.7", "longitude", "37.6", "speed", "0", "distance", "0", "accuracy", "5",
                "extrainfo", "0", "direction", "0");
        TestSupport.api("shareroute/" + trackId, "username", writer, "phonenumber", "wp", "email", user, "letcomment", "1");
        appInForeground(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        push(comment(trackId, writer));
        answer(true);
        Intent opened = nextStarted(TrackChat.class);
        assertEquals(trackId, opened.getStringExtra("trackID"));
        assertEquals(writer, opened.getStringExtra("author"));
        assertEquals("Lake loop", opened.getStringExtra("trackName"));
        // comment() sends letcomment and subscribed as the strings "1" and "0"; the chat intent
        // must carry them as ints.
        assertEquals(1, opened.getIntExtra("allowedcomments", -1));
        assertEquals(0, opened.getIntExtra("subscribed", -1));

        main.pause();
        TrackChat chat = Robolectric.buildActivity(TrackChat.class, opened).setup().get();
        // The adapter is swapped in once the first load has ended; counting comments before that
        // would test nothing.
        TestSupport.waitFor(() -> chat.messageList.getAdapter() == chat.commentsAdapter);
        assertEquals(0, chat.comments.size());
        // The comment goes straight to the server, and the push that follows is what makes the
        // open chat load it again.
        TestSupport.api("comments/" + trackId, "username", writer, "phonenumber", "wp", "text", "Nice lake");
        push(comment(trackId, writer));
        TestSupport.waitFor(() -> chat.comments.size() == 1);
        assertEquals("Nice lake", chat.comments.get(0).name);
    }

    @Test
    public void notificationInTheBackgroundOpensItsItemOnce() throws Exception {
        // Both pushes below arrive while the process lifecycle reports the app in the background,
        // so they become notifications, not dialogs.
        appInForeground(false);
        int seen = TestSupport.prefs().getInt("sharedTracksSize", 0);
        push(track("51", "First share"));
        push(track("52", "Second share"));

        // Notifications are looked up by title, which is the track's name taken from descr.
        Notification second = notification("Second share");
        assertEquals(app.getString(R.string.tracks_notification_channel_id), second.getChannelId());
        assertEquals(app.getString(R.string.new_track_arrived) + " bob@mail.example",
                second.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(second.getLargeIcon());
        // Each item notification belongs to a group that has its own summary notification.
        assertNotNull(summary(second.getGroup()));

        // Tapping the newest track notification opens that track, and counts it as seen.
        second.contentIntent.send();
        // The content intent starts MainActivity; building it with that intent is what makes it go
        // on to TrackMap.
        Intent tapped = nextStarted(MainActivity.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tapped).setup();
        Intent map = nextStarted(TrackMap.class);
        assertEquals("52", map.getStringExtra("trackID"));
        assertEquals("Second share", map.getStringExtra("trackName"));
        assertEquals("bob@mail.example", map.getStringExtra("author"));
        assertEquals(seen + 1, TestSupport.prefs().getInt("sharedTracksSize", 0));

        // Not again when the screen comes back: recreated with its state, or opened from recents.
        main.recreate();
        // A launch from recents carries the same extras plus FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY,
        // and must not open the track again either.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(tapped).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).setup();
        // nextStartedOrNull drains the whole queue here, so null means neither the recreation nor
        // the recents launch started a map.
        assertNull(nextStartedOrNull(TrackMap.class));
        assertEquals(seen + 1, TestSupport.prefs().getInt("sharedTracksSize", 0));

        push(comment("53", "carol@mail.example"));
        Notification commentNote = notification("Lake loop");
        assertEquals(app.getString(R.string.default_notification_channel_id), commentNote.getChannelId());
        assertNotNull(commentNote.getLargeIcon());
        assertNotNull(summary(commentNote.getGroup()));
        commentNote.contentIntent.send();
        // The tap on a comment notification also passes through MainActivity, which forwards it to
        // TrackChat.
        Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
        Intent chat = nextStarted(TrackChat.class);
        assertEquals("53", chat.getStringExtra("trackID"));
        assertEquals("carol@mail.example", chat.getStringExtra("author"));
        assertEquals("Lake loop", chat.getStringExtra("trackName"));
        assertEquals(1, chat.getIntExtra("allowedcomments", -1));

        // From the push host's own notification the data comes as strings.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("username", "dan@mail.example")
                .putExtra("trackid", "54").putExtra("letcomment", "1").putExtra("subscribed", "1")).setup();
        // Here the extras are the strings "1"; MainActivity must turn them into the int extras
        // TrackChat reads.
        Intent fromHost = nextStarted(TrackChat.class);
        assertEquals(List.of(1, 1), List.of(fromHost.getIntExtra("allowedcomments", -1), fromHost.getIntExtra("subscribed", -1)));
    }

    @Test
    public void pushTokenGoesToTheServer() throws Exception {
        // Starting the main screen is enough to send the current token; nothing else calls the
        // server here.
        Robolectric.buildActivity(MainActivity.class).setup();
        String token = FirebaseInstanceId.getInstance().getToken();
        TestSupport.waitFor(() -> token.equals(server.pushToken(user, appId)));

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        String fresh = "t" + System.nanoTime();
        // A token refresh arrives on the push host's thread and must replace the stored one for
        // the same user and sign-in.
        onHostThread(() -> service.onNewToken(fresh));
        TestSupport.waitFor(() -> fresh.equals(server.pushToken(user, appId)));
    }

    /** Moves the app in or out of the foreground as the process lifecycle reports it. */
    private static void appInForeground(boolean foreground) {
        // The cast works because the process owner's lifecycle is a LifecycleRegistry that the
        // test can drive directly.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The opposite event goes first, so the second is a real state change even when the
        // process already was in the asked state; for foreground=true that is ON_STOP, then
        // ON_START.
        process.handleLifecycleEvent(foreground ? Lifecycle.Event.ON_STOP : Lifecycle.Event.ON_START);
        process.handleLifecycleEvent(foreground ? Lifecycle.Event.ON_START : Lifecycle.Event.ON_STOP);
        assertEquals(foreground, TrackMe.inForeground);
    }

    private static Map<String, String> track(String id, String name) {
        // The author and the period are fixed; descr carries the track's name, which the map
        // intent and the notification title repeat.
        return Map.of("trackid", id, "author", "bob@mail.example", "descr", name,
                "startTime", "2024-05-01 08:00:00", "endTime", "2024-05-01 09:00:00");
    }

    private static Map<String, String> comment(String trackId, String writer) {
        return Map.of("username", writer, "trackid", trackId, "descr", "Lake loop", "startTime", "2024-05-01 08:00:00",
                "endTime", "2024-05-01 09:00:00", "letcomment", "1", "subscribed", "0");
    }

    /** The push host delivers a message: a fresh service, called from the host's own thread. */
    private void push(Map<String, String> data) {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        onHostThread(() -> service.onMessageReceived(new RemoteMessage.Builder("push-host").setData(data).build()));
    }

    private static void onHostThread(Runnable call) {
        // A one-element array lets the lambda hand a failure back to the test thread.
        Throwable[] failure = new Throwable[1];
        Thread host = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        host.start();
        TestSupport.waitFor(() -> !host.isAlive());
        // Turns any failure on the host thread into a failure of the calling test.
        assertNull(failure[0]);
    }

    private static void answer(boolean positive) {
        // Fails with a ClassCastException if the newest dialog is not an androidx AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Click handlers may post work to the main thread; idling runs it before the caller looks
        // for started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent chatIntent(String trackId) {
        // Carries the same extras the app puts into the chat intents it starts, as the assertions
        // above show them.
        return new Intent(app, TrackChat.class).putExtra("trackID", trackId).putExtra("trackName", "Chat")
                .putExtra("period", "").putExtra("author", user).putExtra("subscribed", 0).putExtra("allowedcomments", 1);
    }

    private Intent nextStartedOrNull(Class<?> cls) {
        Intent intent;
        // Each call removes the intent from the queue, so activities of other classes started
        // before the match are dropped for good.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    private Intent nextStarted(Class<?> cls) {
        Intent intent = nextStartedOrNull(cls);
        assertNotNull("the app started no " + cls.getSimpleName(), intent);
        return intent;
    }

    private Notification notification(String title) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // String.valueOf turns a missing title into "null" instead of throwing, so such
            // notifications are simply skipped.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        throw new AssertionError("no notification " + title);
    }

    private Notification summary(String group) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // A summary is recognised by FLAG_GROUP_SUMMARY and by sharing the item's group key.
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0 && group.equals(n.getGroup())) {
                return n;
            }
        }
        return null;
    }
}
