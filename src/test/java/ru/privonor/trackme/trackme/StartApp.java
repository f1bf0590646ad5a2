/*
 * Plays the app from its launcher under Robolectric: it opens the launcher activity, then for each
 * step in the "steps" property does the user's or the system's part, lets settle() act as the host
 * until nothing is left to do, and prints the top screen with show(), which also saves a PNG. The
 * screens deque stands for the back stack: open() pushes a screen and pauses or stops the one
 * below, settle() pops finishing screens, hands their result to the screen that asked and resumes
 * the new top. Started services are driven through controllers kept per class, requests to other
 * apps wait in external until pick or cancel, and answered remembers permission requests already
 * dealt with.
 */
package ru.privonor.trackme.trackme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.google.firebase.messaging.RemoteMessage;
import com.loopj.android.http.AsyncHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The app's Start: launches it as a phone's launcher would, under Robolectric (its host here), with
 * the server stand-in up, and prints what each screen shows (and writes a PNG of it to
 * target/start/). It also plays the user's and the host's part, step by step, from the system
 * property "steps" (separated by ";"):
 * <pre>
 *   click:ID            tap the view with that id          type:ID=TEXT   type into a field
 *   enter:ID            press Enter in a field              longclick:ID   long-tap a view
 *   item:LIST=N         tap row N of a list (RecyclerView/ListView) at its child view ID if given
 *                       as item:LIST=N/ID
 *   menu:ID             choose an options-menu item         popup:ID       choose a popup-menu item
 *   dialog:positive|negative|neutral|N   answer the dialog (N = N-th list item)
 *   tab:N               show tab N                          back / up      Back / the Up arrow
 *   seek:ID=N           drag a seek bar to tick N (of its ticks)
 *   allow / deny        answer the permission request       pick / cancel  answer the camera or gallery
 *   fix:LAT,LON[,ALT]   the device gets a location fix      sats:N,USED    satellites in view, used
 *   alarm               the next alarm fires                offline / online   the network goes down/up
 *   job                 the scheduler runs the scheduled jobs (the watchdog) again
 *   push:K=V,K=V        a push message arrives (from the push host's thread)
 *   tap-notification    tap the newest notification         wait           a second passes: pending work finishes
 *   home                the user leaves the app (Home): the top screen stops, the app goes to the background
 *   answer:TEXT         type into the dialog's text field
 *   pull:ID             pull a list (its SwipeRefreshLayout) down to refresh it
 *   post:PATH,K=V,...   another phone posts to the server (API path, e.g. location/ or shareroute/ID)
 * </pre>
 * Run: {@code mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dsteps="..."]}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {TestSupport.UpShadow.class, TestSupport.PictureShadow.class})
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();
    // Head is the top screen: open() pushes there, and top() and settle() peek there.
    private final Deque<Screen> screens = new ArrayDeque<>();
    // Keyed by service class name, so a second start reaches the already created service, as on a
    // device, and a stop can find it.
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    // Answered oldest first by pick or cancel.
    private final List<Screen.Pending> external = new ArrayList<>();
    // getLastRequestedPermission keeps returning the same request object after it is answered;
    // without this list allow or deny would answer it again.
    private final List<Object> answered = new ArrayList<>();
    // Remembered so each toast is printed once, not again with every later screen.
    private Toast lastToast;
    // Numbers the pictures so their file names sort in the order of the steps.
    private int shot;

    // One activity on the stack; requester is the screen that started it for a result and gets
    // that result when it finishes.
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Screen requester;
        /** 0 resumed, 1 paused (under a see-through screen), 2 stopped. */
        int state;

        Screen(ActivityController<? extends Activity> controller, Intent intent, Screen requester) {
            this.controller = controller;
            this.intent = intent;
            this.requester = requester;
        }

        Activity activity() {
            return controller.get();
        }

        /** A request to another app (camera, gallery, settings, browser) that waits for its answer. */
        static final class Pending {
            final Intent intent;
            final Screen requester;

            Pending(Intent intent, Screen requester) {
                this.intent = intent;
                this.requester = requester;
            }
        }
    }

    @Test
    public void start() throws Exception {
        // The server runs before the app starts, so the first screen's requests can reach it.
        TestSupport.startServer();
        // The process lifecycle (foreground/background), as lifecycle-process's own provider starts it.
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
        // The launcher activity is found the way a launcher would find it; the first match is
        // taken, and its class name is set so open() can load it from the component.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo home = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(app, home.activityInfo.name);
        System.out.println("Launcher intent resolves to " + home.activityInfo.name);
        open(launcher, null);
        // The first screen's startup work and network replies are let finish before it is printed.
        settle();
        show("start");
        // With no property the split gives one empty string, which the check below skips.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                try {
                    // Only these two exception types are caught, so a step that names an unknown
                    // view or finds no dialog is printed and the run goes on; any other exception
                    // ends the test.
                    step(step.trim());
                } catch (IllegalStateException | IllegalArgumentException e) {
                    System.out.println("  !! " + e.getMessage());
                }
                // A failed step is still followed by settling and a picture, so the output shows
                // the screen it left.
                settle();
                show(step.trim());
            }
        }
    }

    private Activity top() {
        return screens.peek().activity();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Screen requester) throws Exception {
        // The intent must name an explicit component; the activity class is loaded from it.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        Screen screen = new Screen(controller, intent, requester);
        Screen below = screens.peek();
        // Only a resumed screen that is not finishing is moved down; one already paused or stopped
        // keeps its state.
        if (below != null && below.state == 0 && !below.activity().isFinishing()) {
            // The screen underneath pauses, and stops unless the new one lets it show through.
            below.controller.pause();
            below.state = 1;
            // Dexter's permission screen only pauses the screen under it (state 1), like a
            // see-through screen; any other new screen stops it (state 2).
            if (!cls.getName().equals("com.karumi.dexter.DexterActivity")) {
                below.controller.stop();
                below.state = 2;
            }
        }
        // Pushed before setup, so the new screen is already top() while its creation runs.
        screens.push(screen);
        controller.setup();
    }

    /** Does the host's part until nothing is left to do: starts what was started, ends what finished. */
    private void settle() throws Exception {
        // At most 200 rounds of at least 150 ms each, so a run that never goes quiet gives up
        // after 30 s or more; one round with nothing to do ends it early.
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            long end = System.currentTimeMillis() + 150;
            // The looper is idled repeatedly with short sleeps, so results that network threads
            // post to the main thread during these 150 ms are run too.
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                busy = true;
                Screen requester = screens.peek();
                // Reading the top screen's for-result queue also removes its entry; a started
                // activity counts as started for a result when that queue had one.
                boolean forResult = requester != null
                        && shadowOf(requester.activity()).getNextStartedActivityForResult() != null;
                // Screens of this app are opened; permission requests wait for allow or deny;
                // anything else is an outside app waiting for pick or cancel.
                if (started.getComponent() != null
                        && started.getComponent().getPackageName().equals(app.getPackageName())) {
                    open(started, forResult ? requester : null);
                } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
                    System.out.println("  -> asks the user for permissions (allow / deny)");
                } else {
                    System.out.println("  -> asks another app: " + started);
                    external.add(new Screen.Pending(started, forResult ? requester : null));
                }
            }
            // Loops because finishing one screen can finish the one under it as well.
            while (!screens.isEmpty() && top().isFinishing()) {
                busy = true;
                Screen done = screens.pop();
                // The result is read before destroy, while the activity still holds it.
                int code = shadowOf(done.activity()).getResultCode();
                Intent data = shadowOf(done.activity()).getResultIntent();
                // The screen is taken through the lifecycle steps its state has not passed yet, so
                // a resumed one is paused, stopped and then destroyed in order.
                if (done.state == 0) {
                    done.controller.pause();
                }
                if (done.state < 2) {
                    done.controller.stop();
                }
                done.controller.destroy();
                // A result goes back only if the screen that asked is still on the stack.
                if (done.requester != null && screens.contains(done.requester)) {
                    shadowOf(done.requester.activity()).receiveResult(done.intent, code, data);
                }
                // The new top comes back, after a restart if it was stopped; a top that is itself
                // finishing is left for the next pass of the loop.
                if (!screens.isEmpty() && screens.peek().state > 0 && !top().isFinishing()) {
                    if (screens.peek().state == 2) {
                        screens.peek().controller.restart();
                    }
                    screens.peek().controller.resume();
                    screens.peek().state = 0;
                }
            }
            // |= makes both checks run every round, so service starts and stops are always handled
            // before the round is judged.
            busy |= followServices();
            busy |= networkBusy();
            if (!busy) {
                return;
            }
        }
    }

    /** A request of the app's HTTP client (loopj) or of its Volley queue is still on its way. */
    private static boolean networkBusy() {
        try {
            // The client is a static field of ApiRequest, hence get(null) below.
            Field client = ApiRequest.class.getDeclaredField("client");
            client.setAccessible(true);
            ThreadPoolExecutor pool = (ThreadPoolExecutor) ((AsyncHttpClient) client.get(null)).getThreadPool();
            Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Set<?> volley = (Set<?>) current.get(TrackMe.requestQueue);
            // Read under the set's own lock, since network threads remove finished requests from
            // it.
            synchronized (volley) {
                return pool.getActiveCount() > 0 || !volley.isEmpty();
            }
        } catch (ReflectiveOperationException e) {
            // A failure here is not caught by start(), so it ends the test.
            throw new IllegalStateException(e);
        }
    }

    private boolean followServices() {
        boolean busy = false;
        Intent intent;
        // Each start is created once per class and then gets startCommand with flags 0 and start
        // id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            ServiceController<? extends Service> controller = services.get(intent.getComponent().getClassName());
            if (controller == null) {
                controller = buildService(intent);
                services.put(intent.getComponent().getClassName(), controller);
                controller.create();
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        // A stop for a service never started here is ignored.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            busy = true;
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        // Iterates over a copy so entries can be removed inside the loop; a service that stopped
        // itself is destroyed like one stopped from outside.
        for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                busy = true;
                e.getValue().destroy();
                services.remove(e.getKey());
            }
        }
        return busy;
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> buildService(Intent intent) {
        try {
            return Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The view the user sees under this id: in the dialog if one shows, else on the shown page, else anywhere. */
    private View find(String idName) {
        // Resolves the name among this app's ids; an unknown name gives 0, which no view has, so
        // the lookup ends in the exception below.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        Dialog dialog = currentDialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        if (view == null) {
            // Views the user cannot see, such as pager pages kept aside, are skipped here and only
            // reached by the last lookup.
            view = shown(top().getWindow().getDecorView(), id);
        }
        if (view == null) {
            view = top().findViewById(id);
        }
        if (view == null) {
            // An IllegalArgumentException, which start() prints without ending the run.
            throw new IllegalArgumentException("No view " + idName + " on this screen");
        }
        return view;
    }

    /** The first view with this id that is shown on screen (a page the pager keeps aside is not). */
    private static View shown(View view, int id) {
        // A view that is not shown or lies wholly off screen cuts off its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        // Depth first in child order, so the first shown match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void step(String step) throws Exception {
        System.out.println("\n>>> " + step);
        // Splits at the first ':' and then at the first '=', so "type:title=a=b" gives key "title"
        // and value "a=b", and "item:list=2/ok" gives key "list" and value "2/ok".
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        String key = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
        String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : "";
        switch (verb) {
            case "click":
                find(arg).performClick();
                break;
            case "longclick":
                find(arg).performLongClick();
                break;
            case "type":
                ((EditText) find(key)).setText(value);
                break;
            case "enter": {
                View field = find(arg);
                // A down and an up event, as a real key press sends, so listeners waiting for
                // either one react.
                field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                break;
            }
            case "item": {
                String[] row = value.split("/");
                View list = find(key);
                // n serves both as the index among the list's child views and as the adapter
                // position, so the two agree while the list shows its first row at the top.
                if (list instanceof AdapterView) {
                    AdapterView<?> adapterView = (AdapterView<?>) list;
                    int n = Integer.parseInt(row[0]);
                    adapterView.performItemClick(adapterView.getChildAt(n), n, adapterView.getItemIdAtPosition(n));
                } else {
                    // Any other list, such as a RecyclerView, is tapped on its n-th child view, or
                    // on the view with the given id inside that child.
                    View child = ((ViewGroup) list).getChildAt(Integer.parseInt(row[0]));
                    (row.length > 1 ? child.findViewById(app.getResources().getIdentifier(row[1], "id",
                            app.getPackageName())) : child).performClick();
                }
                break;
            }
            case "menu":
                shadowOf(top()).clickMenuItem(app.getResources().getIdentifier(arg, "id", app.getPackageName()));
                break;
            case "popup": {
                // Only the framework PopupMenu is known to the shadow; null means the popup is an
                // androidx one.
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                if (popup == null) { // an androidx PopupMenu: its items are the newest popup window's list
                    ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
                    for (int i = 0; i < items.getCount(); i++) {
                        if (((android.view.MenuItem) items.getItemAtPosition(i)).getItemId()
                                == app.getResources().getIdentifier(arg, "id", app.getPackageName())) {
                            // Every row whose item has the id is clicked; the loop does not stop
                            // at the first.
                            items.performItemClick(null, i, i);
                        }
                    }
                    break;
                }
                popup.getMenu().performIdentifierAction(app.getResources().getIdentifier(arg, "id", app.getPackageName()), 0);
                // performIdentifierAction does not close the popup, so it is dismissed here as a
                // tap would.
                popup.dismiss();
                break;
            }
            case "dialog":
                answerDialog(arg);
                break;
            case "tab":
                ((ViewPager) find("pager")).setCurrentItem(Integer.parseInt(arg), false);
                break;
            case "back":
                top().onBackPressed();
                break;
            case "up":
                // The Up arrow reaches the activity as the android.R.id.home menu item.
                shadowOf(top()).clickMenuItem(android.R.id.home);
                break;
            case "seek":
                seek(find(key), Integer.parseInt(value));
                break;
            case "allow":
            case "deny":
                answerPermissions(verb.equals("allow"));
                break;
            case "pick":
            case "cancel":
                answerOtherApp(verb.equals("pick"));
                break;
            // Altitude defaults to 0, accuracy is 5 m, and both times are now, so the fix counts
            // as new.
            case "fix": {
                String[] v = arg.split(",");
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(v[0]));
                location.setLongitude(Double.parseDouble(v[1]));
                location.setAltitude(v.length > 2 ? Double.parseDouble(v[2]) : 0);
                location.setAccuracy(5);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
                break;
            }
            case "sats": {
                String[] v = arg.split(",");
                // "sats:5,3" gives satellites 1 to 5, each with signal 30, elevation 45 and
                // azimuth 90, of which the first 3 are used in the fix.
                GnssStatus.Builder status = new GnssStatus.Builder();
                for (int i = 0; i < Integer.parseInt(v[0]); i++) {
                    status.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true,
                            i < Integer.parseInt(v[1]), false, 0, false, 0);
                }
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(status.build());
                break;
            }
            case "job": // the scheduler runs the scheduled jobs again, with the intent GooglePlayDriver starts them with
                // Each scheduled job is started again as a service intent with its tag; settle()
                // then creates and starts that service.
                for (com.firebase.jobdispatcher.Job job : com.firebase.jobdispatcher.GooglePlayDriver.getScheduledJobs().values()) {
                    app.startService(new Intent().setClassName(app, job.getService())
                            .putExtra(com.firebase.jobdispatcher.JobService.EXTRA_TAG, job.getTag()));
                }
                break;
            case "alarm": {
                ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
                // Only the earliest scheduled alarm fires per step.
                ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
                if (next == null) {
                    System.out.println("  no alarm is set");
                } else {
                    alarms.fireAlarm(next);
                }
                break;
            }
            case "offline":
            case "online":
                // Online sets a connected Wi-Fi network; offline leaves no active network at all.
                shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .setActiveNetworkInfo(verb.equals("online") ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI,
                                0, true, android.net.NetworkInfo.State.CONNECTED) : null);
                break;
            case "push": {
                // Keeps the order of the step; each pair is split at its first '=', so a value may
                // hold '=' but not ','.
                Map<String, String> data = new LinkedHashMap<>();
                for (String pair : arg.split(",")) {
                    data.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
                ServiceController<MyFirebaseMessagingService> service = Robolectric.buildService(MyFirebaseMessagingService.class).create();
                // Built on the test thread, but the message arrives on a thread of its own, as
                // from the push host.
                Thread host = new Thread(() -> service.get().onMessageReceived(
                        new RemoteMessage.Builder("push-host").setData(data).build()));
                host.start();
                // The main looper keeps running while the host thread works, so anything it posts
                // to the main thread and waits for can finish; join(20) checks every 20 ms.
                while (host.isAlive()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    host.join(20);
                }
                break;
            }
            case "tap-notification": {
                List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
                Notification newest = null;
                for (Notification n : all) {
                    // Only notifications that can be tapped count; the latest when wins, and >=
                    // lets a later one in the list win a tie.
                    if (n.contentIntent != null && (newest == null || n.when >= newest.when)) {
                        newest = n;
                    }
                }
                // Sending the intent only queues the start; settle() opens the screen it leads to.
                newest.contentIntent.send();
                break;
            }
            case "home":
                // The screen stops and the process lifecycle reports the app in the background (sent
                // at once, instead of after the lifecycle's own delay).
                if (screens.peek().state == 0) {
                    screens.peek().controller.pause();
                }
                if (screens.peek().state < 2) {
                    screens.peek().controller.stop();
                }
                screens.peek().state = 2;
                ((androidx.lifecycle.LifecycleRegistry) androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle())
                        .handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP);
                break;
            case "wait": // a second passes: work the app put off (postDelayed) runs
                // Advances the main looper's clock by one second, running everything posted with a
                // delay that falls due in that time.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
                break;
            case "post": { // the world outside this phone: another phone posts these params to the API
                // The first part is the API path, the rest are K=V pairs:
                // "post:comments/s1,text=Hi" calls path "comments/s1" with ["text", "Hi"].
                String[] parts = arg.split(",");
                List<String> pairs = new ArrayList<>();
                for (int i = 1; i < parts.length; i++) {
                    pairs.add(parts[i].substring(0, parts[i].indexOf('=')));
                    pairs.add(parts[i].substring(parts[i].indexOf('=') + 1));
                }
                try {
                    System.out.println("  server answers: " + TestSupport.api(parts[0], pairs.toArray(new String[0])));
                } catch (AssertionError e) {
                    System.out.println("  server: " + e.getMessage());
                }
                break;
            }
            case "pull": { // pull a list down and let go: its SwipeRefreshLayout spins and tells its listener
                androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) find(arg);
                // setRefreshing only shows the spinner; the listener, read from the private
                // mListener field, is called directly as a real pull would call it.
                swipe.setRefreshing(true);
                Field listener = swipe.getClass().getDeclaredField("mListener");
                listener.setAccessible(true);
                ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
                break;
            }
            case "answer": { // type into the dialog's text field (one made in code, without an id)
                // Searches the dialog's views breadth first and takes the first EditText, since
                // such a field has no id for find().
                Deque<View> views = new ArrayDeque<>();
                views.add(currentDialog().getWindow().getDecorView());
                while (!(views.peek() instanceof EditText)) {
                    View view = views.remove();
                    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                        views.add(((ViewGroup) view).getChildAt(i));
                    }
                }
                ((EditText) views.peek()).setText(arg);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    private void answerDialog(String answer) {
        Dialog dialog = currentDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            androidx.appcompat.app.AlertDialog alert = (androidx.appcompat.app.AlertDialog) dialog;
            // A number picks that row of the dialog's list; any other word picks a button, and
            // anything but positive or negative means neutral.
            if (answer.matches("\\d+")) {
                ListView list = alert.getListView();
                int n = Integer.parseInt(answer);
                list.performItemClick(list.getChildAt(n), n, list.getItemIdAtPosition(n));
            } else {
                alert.getButton(answer.equals("positive") ? Dialog.BUTTON_POSITIVE
                        : answer.equals("negative") ? Dialog.BUTTON_NEGATIVE : Dialog.BUTTON_NEUTRAL).performClick();
            }
        } else if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(answer.equals("positive") ? Dialog.BUTTON_POSITIVE
                    : Dialog.BUTTON_NEGATIVE).performClick();
        } else {
            // start() prints this and goes on.
            throw new IllegalStateException("No dialog to answer");
        }
    }

    private void seek(View bar, int tick) {
        // The tick is turned into a point along the track: width 300 px, left padding 16, max 10,
        // min 0 and tick 4 give x = 16 + 300 × 4 / 10 = 136.
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        int ticks = ((android.widget.SeekBar) bar).getMax() - ((android.widget.SeekBar) bar).getMin();
        // The tick is counted from getMin(); Math.max keeps a bar with max equal to min from
        // dividing by zero.
        float x = bar.getPaddingLeft() + width * tick / (float) Math.max(1, ticks);
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down, move and up at the same point, 50 ms apart, as a short drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void answerPermissions(boolean allow) {
        Activity asking = null;
        // Screens are searched from the top, and the first unanswered request is answered and
        // noted.
        for (Screen screen : screens) {
            Object request = shadowOf(screen.activity()).getLastRequestedPermission();
            if (request != null && !answered.contains(request)) {
                asking = screen.activity();
                answered.add(request);
                break;
            }
        }
        if (asking == null) {
            throw new IllegalStateException("No permission request to answer");
        }
        String[] permissions = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        int code = shadowOf(asking).getLastRequestedPermission().requestCode;
        // The array starts as zeros, which is PERMISSION_GRANTED; on deny every entry becomes -1,
        // PERMISSION_DENIED.
        int[] results = new int[permissions.length];
        if (allow) {
            // Granted or denied in the application as well, so later permission checks agree with
            // the answer.
            shadowOf(app).grantPermissions(permissions);
        } else {
            shadowOf(app).denyPermissions(permissions);
            java.util.Arrays.fill(results, -1);
        }
        // The activity's callback is called directly with the request's own code, as the system
        // would reply.
        asking.onRequestPermissionsResult(code, permissions, results);
    }

    private void answerOtherApp(boolean pick) throws Exception {
        Screen.Pending pending = external.remove(0);
        Intent result = null;
        // The camera answers with a small bitmap in "data"; the gallery with a file Uri to a JPEG
        // written into the cache dir.
        if (pick && android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(pending.intent.getAction())) {
            result = new Intent().putExtra("data", picture(320, 240));
        } else if (pick) {
            File file = new File(app.getCacheDir(), "gallery-photo.jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture(640, 480).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            result = new Intent().setData(Uri.fromFile(file));
        }
        // Cancel gives RESULT_CANCELED and no data; a request not made for a result gets no answer
        // at all.
        if (pending.requester != null) {
            shadowOf(pending.requester.activity()).receiveResult(pending.intent,
                    pick ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        }
    }

    /** The picture the camera or gallery app hands over: two coloured halves. */
    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The first colour fills the whole bitmap; after clipping to the lower half the second
        // covers only that half.
        canvas.drawColor(Color.rgb(30, 136, 229));
        canvas.clipRect(0, height / 2, width, height);
        canvas.drawColor(Color.rgb(67, 160, 71));
        return bitmap;
    }

    /** Prints what the top screen shows (and any dialog, toast, notification) and writes its PNG. */
    private void show(String label) throws Exception {
        Activity activity = top();
        StringBuilder out = new StringBuilder();
        out.append("=== ").append(activity.getClass().getSimpleName()).append(" — title: ").append(activity.getTitle()).append('\n');
        View decor = activity.getWindow().getDecorView();
        dump(decor, out, "  ");
        // Map fragments are listed separately, since what their maps hold is not printed by
        // dump().
        if (activity instanceof androidx.fragment.app.FragmentActivity) {
            maps(((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager(), out);
        }
        Dialog dialog = currentDialog();
        boolean dialogShown = dialog != null;
        if (dialogShown) {
            out.append("  --- dialog ---\n");
            dump(dialog.getWindow().getDecorView(), out, "    ");
        }
        Toast toast = ShadowToast.getLatestToast();
        // A toast is printed once, when it first shows; every notification is printed again on
        // every screen.
        if (toast != null && toast != lastToast) {
            out.append("  --- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            lastToast = toast;
        }
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            out.append("  --- notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        System.out.print(out);

        File dir = new File("target/start");
        dir.mkdirs();
        // At least 1×1 px, since createBitmap rejects a zero size when the window has not been
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialogShown) {
            View dialogView = dialog.getWindow().getDecorView();
            // The screen under a dialog is dimmed, and the dialog is drawn centred on it.
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // Shot 3 of the step "type:title=Hi" becomes "03-type_title_Hi.png": each run of other
        // characters turns into one '_'.
        File png = new File(dir, String.format("%02d-%s.png", shot++, label.replaceAll("[^A-Za-z0-9]+", "_")));
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("  (picture: " + png.getPath() + ")");
    }

    /** The dialog the user sees: the newest showing one of the top screen. */
    private Dialog currentDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first; only a showing dialog of the top screen counts, so dialogs left by screens
        // below are ignored.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && ownerOf(shown.get(i)) == top()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static Activity ownerOf(Dialog dialog) {
        Context context = dialog.getContext();
        // A dialog's context is usually a wrapper around the activity; wrappers are unwrapped
        // until an Activity or something else is reached.
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The map stand-in draws nothing: what the maps on screen hold is printed instead. */
    private static void maps(androidx.fragment.app.FragmentManager fragments, StringBuilder out) {
        for (androidx.fragment.app.Fragment fragment : fragments.getFragments()) {
            // Only a map that is visible and on screen is reported; other added fragments are
            // searched for nested maps.
            if (fragment instanceof com.google.android.gms.maps.SupportMapFragment && fragment.isVisible()
                    && fragment.getView().getGlobalVisibleRect(new android.graphics.Rect())) {
                ((com.google.android.gms.maps.SupportMapFragment) fragment).getMapAsync(map -> out.append("  [map] ")
                        .append(map.getMarkers().size()).append(" markers, ").append(map.getPolylines().size())
                        .append(" lines, camera ").append(map.getCameraPosition() == null ? "not set"
                                : map.getCameraPosition().target + " zoom " + map.getCameraPosition().zoom).append('\n'));
            } else if (fragment.isAdded()) {
                maps(fragment.getChildFragmentManager(), out);
            }
        }
    }

    private void dump(View view, StringBuilder out, String indent) {
        // Hidden views are skipped, and so are laid-out views wholly off screen; a view of zero
        // width is still printed.
        if (view.getVisibility() != View.VISIBLE || (view.getWidth() > 0 && !view.getGlobalVisibleRect(new android.graphics.Rect()))) {
            return;
        }
        // Only ids in the app's package, top byte 0x7f, are named; framework and generated ids
        // print without a name.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? app.getResources().getResourceEntryName(view.getId()) : null;
        String line = null;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Marks the kind: "field" for text input, "on" or "off" for checkable buttons,
            // "button" for other buttons, and nothing for plain text.
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "on" : "off") : view instanceof Button ? "button" : null;
            // Shows the text, or the hint when the text is empty; a view with neither and no kind
            // prints nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText()
                    : text.getHint() != null ? "(hint) " + text.getHint() : null;
            if (shown != null || kind != null) {
                line = (kind != null ? kind + " " : "") + (shown != null ? shown : "");
            }
        } else if (view instanceof ImageView && id != null) {
            line = "image" + (view.isClickable() ? " (tappable)" : "")
                    + (view.getContentDescription() != null ? " " + view.getContentDescription() : "");
        }
        if (line != null) {
            // Line breaks are turned into spaces, so every view takes exactly one line.
            out.append(indent).append(id != null ? "[" + id + "] " : "").append(line.replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the output is flat and not nested.
                dump(group.getChildAt(i), out, indent);
            }
        }
    }
}
