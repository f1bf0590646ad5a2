package ru.privonor.trackme.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import example.server.ServerState;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

/** The jobs of the track comments screen (TrackChat), opened from a list of MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class TrackChatJobsTest {

    private static final String API = "https://api.example/track/api.php/api/";
    private static final String PERIOD = "2024-05-01 10:00:00 - 2024-05-01 11:00:00";

    private ServerState server;
    private final String me = "me" + System.nanoTime() + "@mail.example";
    private final String ann = "ann" + System.nanoTime() + "@mail.example";
    private final String bob = "bob" + System.nanoTime() + "@mail.example";
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        server = TestSupport.startServer();
        TestSupport.signIn(me);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
    }

    /** Stops MainActivity, so its fragments' receivers don't outlive the test. */
    @After
    public void tearDown() {
        mainController.pause().stop().destroy();
    }

    @Test
    public void openingShowsTitlePeriodLoadingRowThenTheCommentsOldestFirstOrTheRetryRow() throws Exception {
        String id = track(ann, 1);
        comment(ann, id, "Hello & welcome, 100% sure ü");
        comment(me, id, "thanks");
        ActivityController<TrackChat> controller = Robolectric.buildActivity(TrackChat.class, chatIntent(id, "  ", ann, 1, 0));
        TrackChat chat = controller.create().get();
        assertTrue(list(chat).getAdapter() instanceof LoadingAdapter);
        controller.start().postCreate(null).resume().visible();
        assertEquals(chat.getString(R.string.noname_track), chat.getTitle().toString());
        assertEquals(PERIOD, ((Toolbar) chat.findViewById(R.id.toolbar)).getSubtitle().toString());

        List<View> rows = rows(chat, 2);
        assertEquals("Hello & welcome, 100% sure ü", text(rows.get(0), R.id.text_message_body));
        assertEquals(2, type(chat, rows.get(0)));
        assertEquals("thanks", text(rows.get(1), R.id.text_message_body));
        assertEquals(1, type(chat, rows.get(1)));
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(server.comments(id).get(0).get("last_mod_date")).getTime();
        assertEquals(DateUtils.formatDateTime(chat, time, DateUtils.FORMAT_SHOW_TIME), text(rows.get(0), R.id.text_message_time));

        // A track the server does not know: the retry row.
        TrackChat failed = openChat("unknown" + System.nanoTime(), "Lost", ann, 1, 0);
        TestSupport.waitFor(() -> list(failed).getAdapter() instanceof RetryAdapter && list(failed).getChildCount() == 1);
        assertEquals(failed.getString(R.string.failed2load_message), text(list(failed).getChildAt(0), R.id.failed2load_message));
        // An answer that is no object: the retry row as well.
        try (TestSupport.Answer answer = TestSupport.answer(".*/api/comments/.*", "[]")) {
            TrackChat odd = openChat(id, "Odd", ann, 1, 0);
            TestSupport.waitFor(() -> answer.given == 1 && list(odd).getAdapter() instanceof RetryAdapter);
        }
    }

    @Test
    public void ownCommentsAreType1AndOthersRunsStartWithANamedType2Row() throws Exception {
        String id = track(bob, 1);
        comment(ann, id, "a1");
        comment(ann, id, "a2");
        comment(me, id, "m1");
        comment(ann, id, "a3");
        comment(bob, id, "b1");
        comment(bob, id, "b2");
        TrackChat chat = openChat(id, "Morning run", bob, 1, 0);
        assertEquals("Morning run", chat.getTitle().toString());
        List<View> rows = rows(chat, 6);
        int[] types = {2, 3, 1, 2, 2, 3};
        String[] names = {ann, null, null, ann, bob, null};
        for (int i = 0; i < rows.size(); i++) {
            assertEquals("row " + i, types[i], type(chat, rows.get(i)));
            assertEquals("row " + i, names[i], text(rows.get(i), R.id.text_message_name));
        }
    }

    @Test
    public void sendingShowsTheCommentAtOnceAndTheServerGetsItUrlEncoded() throws Exception {
        String id = track(ann, 1);
        TrackChat chat = openChat(id, "Walk", ann, 1, 0);
        rows(chat, 0);
        EditText field = chat.findViewById(R.id.edittext_chatbox);
        View send = chat.findViewById(R.id.button_chatbox_send);
        field.setText("Nice view & 5% ü");
        send.performClick();
        assertEquals("", field.getText().toString());
        assertEquals(1, list(chat).getAdapter().getItemCount());
        TestSupport.waitFor(() -> server.comments(id).size() == 1);
        assertEquals(URLEncoder.encode("Nice view & 5% ü", "UTF-8"), server.comments(id).get(0).get("text"));
        assertEquals(me, server.comments(id).get(0).get("userName"));
        assertEquals(ann, server.lastRequest("comments/" + id).get("email"));
        assertEquals("Nice view & 5% ü", text(rows(chat, 1).get(0), R.id.text_message_body));
        // The user waits until the comment's snackbar has gone: one shows at a time.
        String posted = chat.getString(R.string.adding_comment) + " - " + chat.getString(R.string.success_text);
        TestSupport.waitFor(() -> snackbars(chat).contains(posted));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // Blank text sends nothing.
        field.setText("  \n ");
        send.performClick();
        TestSupport.waitFor(() -> true);
        assertEquals(1, list(chat).getAdapter().getItemCount());
        assertEquals(1, server.comments(id).size());

        // On my own track no author's address goes with it.
        String own = track(me, 1);
        TrackChat mine = openChat(own, "Mine", me, 1, 0);
        rows(mine, 0);
        ((EditText) mine.findViewById(R.id.edittext_chatbox)).setText("mine");
        mine.findViewById(R.id.button_chatbox_send).performClick();
        TestSupport.waitFor(() -> server.comments(own).size() == 1);
        assertNull(server.lastRequest("comments/" + own).get("email"));
        TestSupport.waitFor(() -> snackbars(mine).contains(posted));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // Comments not allowed: the field is disabled and a snackbar says so.
        TrackChat closed = openChat(track(bob, 0), "Closed", bob, 0, 0);
        assertFalse(closed.findViewById(R.id.edittext_chatbox).isEnabled());
        TestSupport.waitFor(() -> snackbars(closed).contains(closed.getString(R.string.commentsarenotallowed)));
    }

    @Test
    public void theStarSubscribesAndUnsubscribesOnTheServerAndAnErrorLeavesIt() {
        String id = track(me, 1);
        TrackChat chat = openChat(id, "Mine", me, 1, 0);
        ImageView star = chat.findViewById(R.id.subscribeControl);
        assertEquals(R.drawable.ic_star_border_black_24dp, shadowOf(star.getDrawable()).getCreatedFromResId());

        star.performClick();
        TestSupport.waitFor(() -> snackbars(chat).contains(chat.getString(R.string.subscribed)));
        assertEquals(R.drawable.ic_star_black_24dp, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertTrue(api("routes/", me).contains("\"subscribe\":1"));

        // The user waits until the first snackbar has gone: one shows at a time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        star.performClick();
        TestSupport.waitFor(() -> snackbars(chat).contains(chat.getString(R.string.unsubscribed)));
        assertEquals(R.drawable.ic_star_border_black_24dp, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertTrue(api("routes/", me).contains("\"subscribe\":0"));

        // The server refuses (an unknown track): the star stays as it was.
        TrackChat failed = openChat("unknown" + System.nanoTime(), "Lost", ann, 1, 0);
        ImageView failedStar = failed.findViewById(R.id.subscribeControl);
        boolean[] finished = {false};
        TrackMe.requestQueue.addRequestFinishedListener(request -> finished[0] = true);
        failedStar.performClick();
        TestSupport.waitFor(() -> finished[0]);
        assertEquals(R.drawable.ic_star_border_black_24dp, shadowOf(failedStar.getDrawable()).getCreatedFromResId());
        assertEquals(0, failed.subscribedState);
    }

    /** The spinner's animations and the draw passes run for real, as a pull needs them to reach onRefresh. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pullToRefreshReloadsTheCommentsFromScratch() throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        try {
            String id = track(ann, 1);
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < 25; i++) {
                texts.add("c" + i);
                if (i < 24) {
                    comment(i % 3 == 2 ? me : ann, id, "c" + i);
                }
            }
            TrackChat chat = openChat(id, "Walk", ann, 1, 0);
            RecyclerView list = list(chat);
            TestSupport.waitFor(() -> list.getAdapter() instanceof TrackCommentsAdapter && list.getChildCount() > 0);
            comment(ann, id, "c24");
            list.scrollToPosition(0);
            TestSupport.waitFor(() -> !list.canScrollVertically(-1));

            SwipeRefreshLayout swipe = chat.findViewById(R.id.swipe_container);
            long t = SystemClock.uptimeMillis();
            float x = swipe.getWidth() / 2f;
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
            for (int i = 1; i <= 10; i++) {
                swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
            }
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 610, 0));
            assertTrue(swipe.isRefreshing());
            // Frame by frame until the spinner has settled and onRefresh started the reload (and stopped
            // the spinner); while the reload is on its way the user scrolls down.
            for (int i = 0; i < 1000 && swipe.isRefreshing(); i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            list.scrollBy(0, 600);

            TestSupport.waitFor(() -> chat.comments.size() == 25 && list.getAdapter().getItemCount() == 25);
            for (int i = 0; i < 25; i++) {
                assertEquals(texts.get(i), chat.comments.get(i).getName());
            }
        } finally {
            ShadowView.setUseRealViewAnimations(false);
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    @Test
    @Config(shadows = TestSupport.UpShadow.class)
    public void upReturnsToTheMainScreen() {
        TrackChat chat = openChat(track(ann, 1), "Walk", ann, 1, 0);
        TestSupport.UpShadow.upIntent = null;
        shadowOf(chat).clickMenuItem(android.R.id.home);
        Intent up = TestSupport.UpShadow.upIntent;
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(chat.isFinishing());
    }

    // --- the server's side, as other users' phones would fill it

    /** A request to the API as that user's phone; fails the test unless the server accepts it. */
    private String api(String path, String user, String... keysAndValues) {
        String[] params = Arrays.copyOf(keysAndValues, keysAndValues.length + 4);
        System.arraycopy(new String[]{"username", user, "phonenumber", "phone-" + user}, 0, params, keysAndValues.length, 4);
        return TestSupport.api(path, params);
    }

    /** A track recorded by the owner (one point), shared with the other users. */
    private String track(String owner, int letComment) {
        String id = "t" + System.nanoTime();
        for (String user : new String[]{me, ann, bob}) {
            api("location/", user, "locationmethod", "Registration");
        }
        api("location/", owner, "locationmethod", "gps", "sessionid", id, "date", "2024-05-01+10%3A00%3A00",
                "latitude", "55.7", "longitude", "37.6", "speed", "0", "distance", "0", "accuracy", "5",
                "extrainfo", "0", "direction", "0");
        for (String user : new String[]{me, ann, bob}) {
            if (!user.equals(owner)) {
                api("shareroute/" + id, owner, "email", user, "letcomment", String.valueOf(letComment));
            }
        }
        return id;
    }

    private void comment(String user, String trackId, String text) throws Exception {
        api("comments/" + trackId, user, "text", URLEncoder.encode(text, "UTF-8"));
    }

    // --- the app's side

    /** The intent the list's menu starts the comments screen with (own tracks' item 4, others' item 1). */
    private Intent chatIntent(String trackId, String name, String author, int allowed, int subscribed) {
        TrackListItems.TrackItem item = new TrackListItems.TrackItem("1", PERIOD, trackId, name, author, allowed, subscribed);
        if (author.equals(me)) {
            main.onTrackSelected(item, 4);
        } else {
            main.onItemSelected2(item, 1);
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TrackChat.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private TrackChat openChat(String trackId, String name, String author, int allowed, int subscribed) {
        return Robolectric.buildActivity(TrackChat.class, chatIntent(trackId, name, author, allowed, subscribed))
                .setup().get();
    }

    private static RecyclerView list(TrackChat chat) {
        return chat.findViewById(R.id.reyclerview_message_list);
    }

    /** Waits until the comments list shows n rows, and returns them. */
    private static List<View> rows(TrackChat chat, int n) {
        RecyclerView list = list(chat);
        TestSupport.waitFor(() -> list.getAdapter() instanceof TrackCommentsAdapter && list.getChildCount() == n
                && list.getAdapter().getItemCount() == n);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static int type(TrackChat chat, View row) {
        return list(chat).getChildViewHolder(row).getItemViewType();
    }

    /** The texts of the snackbars the screen shows. */
    private static List<String> snackbars(TrackChat chat) {
        List<String> texts = new ArrayList<>();
        collect(chat.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getId() == R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
