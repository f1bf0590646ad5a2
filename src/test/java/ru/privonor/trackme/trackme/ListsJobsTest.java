/*
 * Drives MainActivity under Robolectric against a test server started fresh for each test,
 * checking the three track lists (own, shared with me, public), each row's popup menu, the
 * shared-tracks prompt on resume, the main menu and the watchdog job. Tests first create server
 * data as another phone would, through post and track, then start the screen with startMain. They
 * then poll the UI with rows, waitForFirst, dialog and snackbar until the asynchronous answers
 * have landed. Popup menus and dialogs are searched in the window list and the shown-dialog list
 * rather than the activity's view tree, since they live in windows of their own.
 */
package ru.privonor.trackme.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Lifetime;

import example.server.ServerState;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The track lists, and the main screen's menus and prompts. */
@RunWith(RobolectricTestRunner.class)
public class ListsJobsTest {

    /** The lists' requests: routes/, shareroute/, getpublicroutes/. */
    private static final String LISTS = ".*/api/(routes|shareroute|getpublicroutes)/";
    /**
     * Replaced in setUp before each test; tests read back from it what the app sent (lastRequest)
     * and which points and devices the server holds.
     */
    private ServerState server;
    /**
     * System.nanoTime makes the address new on every run, so server data from earlier tests never
     * matches; the l and o prefixes keep user and owner apart even if both get the same time.
     */
    private final String user = "l" + System.nanoTime() + "@mail.example";
    private final String owner = "o" + System.nanoTime() + "@mail.example";
    /**
     * Set by each test, either from TestSupport.signIn or as an install id the server has never
     * seen.
     */
    private String appId;

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from the reset app and then gets a server of
        // its own.
        TestSupport.resetApp();
        server = TestSupport.startServer();
    }

    /** Another phone's post to the server; waits for the answer. */
    private static void post(String path, String user, String appId, String... params) {
        // The form is the caller's name/value pairs followed by the identity pairs; e.g. params of
        // length 2 give a form of 6, with username, user, phonenumber and appId at indexes 2 to 5.
        String[] form = Arrays.copyOf(params, params.length + 4);
        System.arraycopy(new String[]{"username", user, "phonenumber", appId}, 0, form, params.length, 4);
        TestSupport.api(path, form);
    }

    /** A track: a point uploaded under a new session, the track's id. */
    private static String track(String user, String appId, String date) {
        // A fresh session id makes every call a new track, and that id is what the lists, extras
        // and server use as the track id.
        String session = "s" + System.nanoTime();
        // The date is URL-encoded because it holds a space and colons; a single point gives the
        // track a period that starts and ends at the same time, which is how the lists later show
        // it.
        post("location/", user, appId, "sessionid", session, "locationmethod", "gps",
                "date", URLEncoder.encode(date, StandardCharsets.UTF_8), "latitude", "55.7", "longitude", "37.6",
                "speed", "1", "distance", "0.1", "accuracy", "5", "extrainfo", "0", "direction", "90");
        return session;
    }

    /** A date after those of earlier tracks: lists show the newest first. */
    private static String newest() {
        // A fixed far-future day with the current time of day, so a track made this way sorts
        // above every dated one in the newest-first lists.
        return new SimpleDateFormat("'2099-12-31' HH:mm:ss").format(new Date());
    }

    private static MainActivity startMain() {
        // setup runs create, start, resume and visible, so the lists start loading at once.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The current list of a tab: 1 my tracks, 2 shared with me, 3 public. */
    private static RecyclerView list(MainActivity activity, int tab) {
        // Finds the tab's fragment by the tag a fragment pager adapter gives its pages; tab 1
        // holds R.id.list, while the shared and public tabs share a layout with R.id.sharedlist.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab)
                .getView().findViewById(tab == 1 ? R.id.list : R.id.sharedlist);
    }

    /** Waits until the tab lists that many tracks (any if negative), and returns its list. */
    private static RecyclerView rows(MainActivity activity, int tab, int count) {
        TestSupport.waitFor(() -> {
            RecyclerView.Adapter<?> adapter = list(activity, tab).getAdapter();
            // Ready means a track adapter is set, not the loading or retry one, the count matches,
            // and a row is laid out unless zero rows are wanted; e.g. count 2 waits for
            // getItemCount() == 2, count -1 accepts any count.
            return (adapter instanceof TracksAdapter || adapter instanceof SharedTracksAdapter)
                    && (count < 0 || adapter.getItemCount() == count) && (count == 0 || list(activity, tab).getChildCount() > 0);
        });
        return list(activity, tab);
    }

    /** The track of a row of a shared or public list, or null. */
    private static TrackListItems.TrackItem item(MainActivity activity, int tab, int row) {
        // Only holders of the shared adapter carry a track, so rows of tab 1 and rows not yet
        // bound give null.
        RecyclerView.ViewHolder holder = list(activity, tab).findViewHolderForAdapterPosition(row);
        return holder instanceof SharedTracksAdapter.SharedTrackHolder ? ((SharedTracksAdapter.SharedTrackHolder) holder).track : null;
    }

    private static void waitForFirst(MainActivity activity, int tab, String trackId) {
        // Waits until the top row of that tab is the given track; callers date such tracks with
        // newest() so they sort first.
        TestSupport.waitFor(() -> item(activity, tab, 0) != null && trackId.equals(item(activity, tab, 0).trackId));
    }

    /** The list's single row, laid out at once, before an answer can come. */
    private static String loadingRow(RecyclerView list) {
        // Must run straight after the action that starts a load, before the looper is idled, while
        // the loading adapter is still set.
        assertTrue(list.getAdapter() instanceof LoadingAdapter);
        // Measured and laid out by hand at 320 by 400 so the loading row exists without running
        // the looper, which could let the answer replace it.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        return text(list, 0, R.id.empty_item_message);
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Taps a row's options button, then the item of the popup menu (a list in a window of its own). */
    private static void rowMenu(RecyclerView list, int row, int itemId) {
        // The click opens a popup whose list is not inside the activity's view tree, so every
        // window root is searched for a ListView.
        list.getChildAt(row).findViewById(R.id.txtOptionDigit).performClick();
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            ListView menu = find(window, ListView.class);
            for (int i = 0; menu != null && i < menu.getCount(); i++) {
                if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) {
                    // Idling the main looper after the click lets the work the chosen item posts
                    // run before the caller checks anything.
                    menu.performItemClick(null, i, itemId);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        // Reached when no window holds a menu item with that id.
        throw new AssertionError("no such popup menu item");
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that stops descending once the view itself matches; gives the first
        // match in child order, or null.
        for (int i = 0; !type.isInstance(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }

    /** The newest showing dialog with that title, or null. */
    private static AlertDialog shown(String title) {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        // Walks from the last shown dialog back, so the newest showing dialog with the title wins
        // over dismissed or older ones.
        for (int i = all.size() - 1; i >= 0; i--) {
            TextView titleView = all.get(i).findViewById(R.id.alertTitle);
            if (all.get(i).isShowing() && titleView != null && titleView.getText().toString().equals(title)) {
                return (AlertDialog) all.get(i);
            }
        }
        return null;
    }

    private static AlertDialog dialog(String title) {
        // Looks the dialog up again after the wait, since the wait only reports that the condition
        // held.
        TestSupport.waitFor(() -> shown(title) != null);
        return shown(title);
    }

    private static void ok(AlertDialog dialog) {
        // Clicking the positive button and then idling runs the dialog's listener and whatever it
        // posts.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void snackbar(MainActivity activity, String text) {
        // The snackbar's text view exists only while one shows, and the text must match exactly,
        // so a snackbar still showing other text keeps this waiting.
        TestSupport.waitFor(() -> activity.findViewById(R.id.snackbar_text) != null
                && text.equals(((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString()));
    }

    /** Lets answers that show nothing arrive. */
    private static void pause() {
        // Half a second of wall-clock time, spent inside waitFor like the other waits, for answers
        // that change nothing on the screen.
        long end = System.currentTimeMillis() + 500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The next activity of that class the app started. */
    private static Intent started(Class<?> cls) {
        Intent intent;
        do {
            // Drains the queue of started activities until one of that class comes up, dropping
            // the others; gives null once the queue is empty.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !cls.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private static String extras(Intent intent) {
        // Joins the extras the map and chat screens get in a fixed order; a missing int shows as
        // -1, and an unnamed track gives an empty trackName between two bars.
        return intent.getStringExtra("trackID") + "|" + intent.getStringExtra("trackName") + "|"
                + intent.getStringExtra("author") + "|" + intent.getStringExtra("period") + "|"
                + intent.getIntExtra("subscribed", -1) + "|" + intent.getIntExtra("allowedcomments", -1);
    }

    /** The user drags the list down; the host ends the spinner's animation (Robolectric's runner skips View.onAnimationEnd). */
    private static void pull(ViewGroup swipe) throws Exception {
        // Down at y 20, moves every 40 px down to 600, then up: a drag long enough for the swipe
        // layout to start its refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 20, 0));
        for (int y = 40; y <= 600; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 700, MotionEvent.ACTION_UP, 50, 600, 0));
        // Calls View's non-public onAnimationEnd through reflection on each ImageView child, the
        // spinner, to end its animation.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i) instanceof ImageView) {
                animationEnd.invoke(swipe.getChildAt(i));
            }
        }
    }

    // --- 1. My tracks

    @Test
    public void myTracksShowRetryOnFailureThenLoadingThenNumberedTracksAndPullReloads() throws Exception {
        // Signed in on the phone, unknown to the server: the load fails.
        appId = "install-" + System.nanoTime();
        // firstTimeLoadindApp false skips the first launch; the appID is new to the server, so the
        // load fails and tab 1 shows its single retry row.
        TestSupport.prefs().edit().putBoolean("firstTimeLoadindApp", false).putString("userName", user)
                .putString("appID", appId).commit();
        MainActivity activity = startMain();
        TestSupport.waitFor(() -> list(activity, 1).getAdapter() instanceof RetryAdapter && list(activity, 1).getChildCount() == 1);
        assertEquals(activity.getString(R.string.failed2load_message), text(list(activity, 1), 0, R.id.failed2load_message));

        // Registers the install on the server as another phone would, so the retry below can
        // succeed.
        post("location/", user, appId, "locationmethod", "Registration");
        String older = track(user, appId, "2024-05-01 10:00:00");
        String newer = track(user, appId, "2024-05-02 11:00:00");
        post("routes/" + older, user, appId, "descr", "Lake loop");
        // A title picture named after the older track's id in the app's files dir, so only that
        // track's row should get a bitmap background.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), older + "_title.jpg"))) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Right after the retry click, loadingRow sees the loading row before the answer comes.
        list(activity, 1).getChildAt(0).findViewById(R.id.retryBtn).performClick();
        assertEquals(activity.getString(R.string.loading_content_message), loadingRow(list(activity, 1)));
        RecyclerView list = rows(activity, 1, 2);
        // Newest first and numbered from 1; the unnamed track's period shows its single point as
        // both start and end.
        assertEquals("1. Unnamed track|2024-05-02 11:00:00 - 2024-05-02 11:00:00|2. Lake loop", text(list, 0, R.id.trackname)
                + "|" + text(list, 0, R.id.content) + "|" + text(list, 1, R.id.trackname));
        assertFalse(list.getChildAt(0).findViewById(R.id.titleImage).getBackground() instanceof BitmapDrawable);
        assertTrue(list.getChildAt(1).findViewById(R.id.titleImage).getBackground() instanceof BitmapDrawable);

        // After a rename on the server, a pull shows the loading row again and then the new name,
        // so the pull fetches the list anew.
        post("routes/" + newer, user, appId, "descr", "Hill run");
        pull(activity.findViewById(R.id.swipe_container));
        assertEquals(activity.getString(R.string.loading_content_message), loadingRow(list(activity, 1)));
        assertEquals("1. Hill run", text(rows(activity, 1, 2), 0, R.id.trackname));
    }

    @Test
    public void theDemoAccountsTracksBeyondTheFirst51AreDeletedOnTheServer() throws Exception {
        String demo = "demo@mail.example";
        appId = TestSupport.signIn(demo);
        // 53 tracks at 10:00 to 10:52, so tracks[i] is made at minute i and tracks[0] is the
        // oldest.
        String[] tracks = new String[53];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = track(demo, appId, String.format("2024-01-01 10:%02d:00", i));
        }
        // Left before the answers come: the screen is gone, so nothing is deleted this time.
        try (AutoCloseable held = TestSupport.holdAnswers()) {
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        }
        // Waits until the held answer has reached the loader, as its success log shows, before
        // checking that nothing was deleted.
        TestSupport.waitFor(() -> org.robolectric.shadows.ShadowLog.getLogsForTag("Load tracks fragment").stream()
                .anyMatch(log -> log.msg.startsWith("Getting tracks - success")));
        // One point still stored for the oldest track proves the destroyed screen deleted nothing.
        assertEquals(1, server.points(demo, tracks[0]).size());
        MainActivity activity = startMain();

        // Newest first: the two oldest are entries 52 and 53, each deleted with a GET.
        TestSupport.waitFor(() -> server.points(demo, tracks[1]).isEmpty() && server.points(demo, tracks[0]).isEmpty());
        // The delete goes out as a GET carrying this install's id as phonenumber.
        assertEquals("GET " + appId, server.lastRequest("deleteroute/" + tracks[0]).get("method") + " "
                + server.lastRequest("deleteroute/" + tracks[0]).get("phonenumber"));
        // tracks[2] is entry 51, kept.
        assertEquals(1, server.points(demo, tracks[2]).size());
        // The last entry was deleted, and the 51 kept show.
        assertEquals("1. Unnamed track", text(rows(activity, 1, 51), 0, R.id.trackname));
    }

    // --- 2. A track's menu; tapping a track

    @Test
    public void aTrackOpensOnTheMapAndIsRenamedDeletedAndCommentedFromItsMenu() {
        appId = TestSupport.signIn(user);
        String older = track(user, appId, "2024-07-01 08:00:00");
        String newer = track(user, appId, "2024-07-02 08:00:00");
        MainActivity activity = startMain();

        // Tapping the name opens the map with the row's extras: the owner's own track shows
        // subscribed 0 and allowedcomments 1.
        rows(activity, 1, 2).getChildAt(0).findViewById(R.id.trackname).performClick();
        assertEquals(newer + "||" + user + "|2024-07-02 08:00:00 - 2024-07-02 08:00:00|0|1", extras(started(TrackMap.class)));

        rowMenu(rows(activity, 1, 2), 0, R.id.mnu_item_rename);
        AlertDialog rename = dialog(activity.getString(R.string.trackrename));
        // The rename dialog's field is found by type inside its window.
        find(rename.getWindow().getDecorView(), EditText.class).setText("Hill run");
        ok(rename);
        snackbar(activity, "Renaming the track - done");
        // The new name reaches the server as descr on routes/ with the track id, and the row shows
        // it under its number.
        assertEquals("Hill run", server.lastRequest("routes/" + newer).get("descr"));
        assertEquals("1. Hill run", text(rows(activity, 1, 2), 0, R.id.trackname));

        // The user waits until the first snackbar has gone: one shows at a time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Row 1 is the older track, since the newer one stays on top.
        rowMenu(rows(activity, 1, 2), 1, R.id.mnu_item_delete);
        snackbar(activity, "Deleting the track - done");
        assertTrue(server.points(user, older).isEmpty());

        // Only one row is left, so the comment item is taken from row 0, and the chat opens with
        // the renamed track's extras.
        rowMenu(rows(activity, 1, 1), 0, R.id.mnu_item_comment);
        assertEquals(newer + "|Hill run|" + user + "|2024-07-02 08:00:00 - 2024-07-02 08:00:00|0|1",
                extras(started(TrackChat.class)));
    }

    @Test
    public void aTrackIsSharedWithARecentAddressATypedOneOrPublicly() {
        appId = TestSupport.signIn(user);
        String id = track(user, appId, newest());
        // Two recent addresses that are the same, so the spinner must list it once.
        TestSupport.prefs().edit().putInt("lastSharedSize", 2).putString("lastShared_0", "ann@mail.example")
                .putString("lastShared_1", "ann@mail.example").commit();
        MainActivity activity = startMain();
        String title = activity.getString(R.string.trackshare);

        // The field left empty: the address chosen among the recent ones (kept once) is used.
        rowMenu(rows(activity, 1, 1), 0, R.id.mnu_item_share);
        // The first share leaves the field empty, so the spinner's address is sent.
        AlertDialog share = dialog(title);
        assertEquals(1, ((Spinner) share.findViewById(R.id.lastshared_spinner)).getCount());
        ((CompoundButton) share.findViewById(R.id.allow_comments)).setChecked(true);
        ok(share);
        snackbar(activity, "Sharing the track - done");
        Map<String, String> sent = server.lastRequest("shareroute/" + id);
        // letcomment is 1 from the ticked box and allow_notify_owner is 0.
        assertEquals("ann@mail.example 1 0", sent.get("email") + " " + sent.get("letcomment") + " " + sent.get("allow_notify_owner"));

        rowMenu(rows(activity, 1, 1), 0, R.id.mnu_item_share);
        share = dialog(title);
        ((EditText) share.findViewById(R.id.emailInput)).setText("bob@mail.example");
        ok(share);
        // Waits for the typed address to reach the server; the recent list then holds each address
        // once.
        TestSupport.waitFor(() -> "bob@mail.example".equals(server.lastRequest("shareroute/" + id).get("email")));
        assertEquals(Set.of("ann@mail.example", "bob@mail.example"), new HashSet<>(activity.loadList("lastShared")));

        rowMenu(rows(activity, 1, 1), 0, R.id.mnu_item_share);
        share = dialog(title);
        // The typed address joined the spinner.
        assertEquals(2, ((Spinner) share.findViewById(R.id.lastshared_spinner)).getCount());
        ((CompoundButton) share.findViewById(R.id.make_track_public)).setChecked(true);
        ok(share);
        // A public share puts the track at the top of tab 3.
        waitForFirst(activity, 3, id);
        // A public share sends no email field, and the recent list does not grow.
        assertFalse(server.lastRequest("shareroute/" + id).containsKey("email"));
        assertEquals(2, activity.loadList("lastShared").size());
    }

    // --- 3. Shared with me, and public

    @Test
    public void sharedAndPublicTracksOpenOnTheMapAndInComments() {
        // The owner's phone makes a named track shared with the user alone, with comments off, and
        // a newest-dated track made public with comments on.
        String ownerApp = TestSupport.signIn(owner);
        String shared = track(owner, ownerApp, "2024-08-01 09:00:00");
        post("routes/" + shared, owner, ownerApp, "descr", "River walk");
        post("shareroute/" + shared, owner, ownerApp, "email", user, "letcomment", "0");
        String open = track(owner, ownerApp, newest());
        post("shareroute/" + open, owner, ownerApp, "letcomment", "1");
        appId = TestSupport.signIn(user);
        MainActivity activity = startMain();

        // Tab 2 lists the one share, with its name, period and the owner as author.
        RecyclerView list = rows(activity, 2, 1);
        assertEquals("River walk|2024-08-01 09:00:00 - 2024-08-01 09:00:00|" + owner, text(list, 0, R.id.trackname)
                + "|" + text(list, 0, R.id.content) + "|" + text(list, 0, R.id.author));
        // Tapping the author also opens the map; subscribed and allowedcomments are both 0 for
        // this share.
        list.getChildAt(0).findViewById(R.id.author).performClick();
        assertEquals(shared + "|River walk|" + owner + "|2024-08-01 09:00:00 - 2024-08-01 09:00:00|0|0",
                extras(started(TrackMap.class)));
        rowMenu(list, 0, R.id.mnu_item_comment);
        // The comment item of the shared row opens the chat for that same track.
        assertEquals(shared, started(TrackChat.class).getStringExtra("trackID"));

        // The public list is the same fragment and adapter, loaded from getpublicroutes/.
        waitForFirst(activity, 3, open);
        // The public row carries the owner as author and allowedComments 1.
        assertEquals(owner + " 1", item(activity, 3, 0).author + " " + item(activity, 3, 0).allowedComments);
    }

    // --- 4. The prompt on resume

    @Test
    public void newlySharedTracksArePromptedOnceAndOkShowsTheSharedTab() {
        String ownerApp = TestSupport.signIn(owner);
        String shared = track(owner, ownerApp, "2024-09-01 09:00:00");
        // Shared without letcomment, with the user's address.
        post("shareroute/" + shared, owner, ownerApp, "email", user);
        appId = TestSupport.signIn(user);
        // The controller is kept so the same screen can be paused and resumed below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // OK stores the number of shared tracks seen and moves the pager to item 2, the shared
        // tab.
        ok(dialog(activity.getString(R.string.shared_tracks)));
        assertEquals(1, TestSupport.prefs().getInt("sharedTracksSize", 0));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        waitForFirst(activity, 2, shared);

        // Back on the screen: the same share asks no more.
        post("shareroute/", owner, ownerApp);
        controller.pause().resume();
        TestSupport.waitFor(() -> user.equals(server.lastRequest("shareroute/").get("username")));
        // Gives that answer time to bring up a prompt if one were coming.
        pause();
        assertNull(shown(activity.getString(R.string.shared_tracks)));
    }

    // --- 5. The main menu

    @Test
    public void theMenuShowsTheFaqWithLinksAndOpensTheProfile() {
        appId = TestSupport.signIn(user);
        MainActivity activity = startMain();

        // The FAQ dialog's message must carry URL spans and a link movement method so its links
        // can be tapped.
        shadowOf(activity).clickMenuItem(R.id.action_faq);
        TextView message = dialog(activity.getString(R.string.faq_title)).findViewById(android.R.id.message);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
        assertEquals("https://trackme.example/faq", links[0].getURL());

        shadowOf(activity).clickMenuItem(R.id.action_profile);
        Intent profile = started(ProfileActivity.class);
        // The profile is opened with firstlaunch present and false.
        assertTrue(profile.hasExtra("firstlaunch") && !profile.getBooleanExtra("firstlaunch", true));
    }

    // --- 6. The watchdog

    @Test
    public void theWatchdogJobIsScheduledOnStart() {
        appId = TestSupport.signIn(user);
        // The job stored under the tag before start, possibly null; start must store a new object.
        Job before = GooglePlayDriver.getScheduledJobs().get("Watchdog-tag");
        startMain();

        Job job = GooglePlayDriver.getScheduledJobs().get("Watchdog-tag");
        assertNotSame(before, job);
        assertEquals(MyJobService.class.getName(), job.getService());
        // Recurring, replacing any earlier job with that tag, and kept forever.
        assertTrue(job.isRecurring() && job.shouldReplaceCurrent() && job.getLifetime() == Lifetime.FOREVER);
        JobTrigger.ExecutionWindowTrigger window = (JobTrigger.ExecutionWindowTrigger) job.getTrigger();
        // The trigger is an execution window from 0 to 3600.
        assertEquals("0-3600", window.getWindowStart() + "-" + window.getWindowEnd());
    }

    // --- The loaders' rules for reading a list

    private static String entry(int number, String descr, String flags) {
        // Builds one list entry; a null descr leaves the key out and flags are added as they are,
        // e.g. entry(2, null, "") gives {"times":"t2","sessionID":"id2","userName":"u"}.
        return "{\"times\":\"t" + number + "\",\"sessionID\":\"id" + number + "\",\"userName\":\"u\""
                + (descr == null ? "" : ",\"descr\":\"" + descr + "\"") + flags + "}";
    }

    @Test
    public void theLoadersSkipABadItemKeepingNumbersReadNullFlagsAsZeroAndNeedResults() throws Exception {
        appId = TestSupport.signIn(user);
        MainActivity activity;
        // Entry 2 lacks "descr"; entry 1's letComment is null and its subscribe missing.
        try (AutoCloseable lists = TestSupport.answer(LISTS, "{\"results\":[" + entry(1, "Dawn", ",\"letComment\":null") + ","
                + entry(2, null, "") + "," + entry(3, "Dusk", ",\"letComment\":1,\"subscribe\":1") + "]}")) {
            // The same body answers routes/, shareroute/ and getpublicroutes/, so all three tabs
            // load these three entries.
            activity = startMain();
            // Entry 2 is dropped for lacking descr, yet entry 3 keeps the number 3.
            RecyclerView own = rows(activity, 1, 2);
            assertEquals("1. Dawn|3. Dusk", text(own, 0, R.id.trackname) + "|" + text(own, 1, R.id.trackname));
            own.getChildAt(0).findViewById(R.id.content).performClick();
            // A null letComment and a missing subscribe both read as 0.
            assertEquals("id1|Dawn|u|t1|0|0", extras(started(TrackMap.class)));
            // Tab 2 shows the same two rows, and its row 1 is entry 3 with subscribe and
            // letComment read as 1.
            rows(activity, 2, 2).getChildAt(1).findViewById(R.id.trackname).performClick();
            assertEquals("3", item(activity, 2, 1).number);
            assertEquals("id3|Dusk|u|t3|1|1", extras(started(TrackMap.class)));
        }

        // No "results", or no object at all: each list shows its retry row.
        for (String body : new String[]{"{\"tracks\":[]}", "[]"}) {
            try (AutoCloseable lists = TestSupport.answer(LISTS, body)) {
                MainActivity fresh = startMain();
                // Each of these bodies fails every list, so all three tabs fall back to the retry
                // adapter.
                TestSupport.waitFor(() -> java.util.stream.IntStream.rangeClosed(1, 3)
                        .allMatch(tab -> list(fresh, tab).getAdapter() instanceof RetryAdapter));
                pause(); // the main screen's own check of the shares gets the same answer
            }
        }
    }
}
