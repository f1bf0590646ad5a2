/*
 * Drives the profile screen under Robolectric with native graphics and a picture shadow: first
 * launch, the account name field and history, the interval bar, the avatar from the camera, and
 * the device list. The device list is checked both in ProfileActivity and in a DevicesListFragment
 * added to MainActivity. Most tests go through openProfile, which signs in, builds MainActivity,
 * opens the profile from its menu and leaves mainController and main set for later steps. The
 * gesture helpers act as a user would through keys, touches and popup menus. The read helpers poll
 * screen text or server state, since the answers come back asynchronously.
 */
package ru.privonor.trackme.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.karumi.dexter.DexterActivity;

import example.server.ServerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The profile screen's jobs: first launch, account history, tracking interval, avatar,
 * device list (in ProfileActivity and hosted by MainActivity), and the account name rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestSupport.PictureShadow.class)
public class ProfileJobsTest {

    /**
     * Used for strings, permissions, the alarm service, the latest popup and the files dir.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServerState server;
    private String user;
    /**
     * Set by openProfile, and the controller also by the first-launch test; other paths leave
     * these null.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before the permissions are granted and before the server starts, so each test
        // starts from the reset app.
        TestSupport.resetApp();
        // The user allowed location before (ControlFragment asks for it when MainActivity starts).
        shadowOf(app).grantPermissions("android.permission.ACCESS_BACKGROUND_LOCATION",
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        server = TestSupport.startServer();
        // A new address per test, so the server knows no devices for it yet.
        user = "p" + System.nanoTime() + "@mail.example";
    }

    /** MainActivity of a signed-in install, and the profile screen opened from its menu. */
    private ProfileActivity openProfile() {
        TestSupport.signIn(user);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        shadowOf(main).clickMenuItem(R.id.action_profile);
        return TestSupport.startedActivity(ProfileActivity.class);
    }

    @Test
    public void firstLaunchSavesTheNameRegistersItAndShowsTheDevices_backCloses() {
        // No sign-in first: MainActivity opens ProfileActivity itself, with a help dialog over a
        // hidden form and device area.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        // The install id MainActivity has stored, read before any name is saved.
        String appId = TestSupport.prefs().getString("appID", "");
        ProfileActivity profile = TestSupport.startedActivity(ProfileActivity.class);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.content_profile).getVisibility());
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.dFragmentLayout).getVisibility());
        ((AlertDialog) help).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Counts planted after the help dialog, so the test can see that saving a name clears
        // them.
        TestSupport.prefs().edit().putInt("cachedLocationSize", 3).putInt("sharedTracksSize", 4).commit();

        ((EditText) profile.findViewById(R.id.txtUserName)).setText(user);
        // With a name typed, the history button's click saves it.
        profile.findViewById(R.id.btnLastAccounts).performClick();
        assertEquals(user, TestSupport.prefs().getString("userName", null));
        assertEquals(app.getString(R.string.default_upload_website), TestSupport.prefs().getString("defaultUploadWebsite", null));
        // The sum is 0 here because both planted counts, 3 and 4, come back as 0.
        assertEquals(0, TestSupport.prefs().getInt("cachedLocationSize", -1) + TestSupport.prefs().getInt("sharedTracksSize", -1));
        assertEquals(List.of(user), CommonFunctions.requireInstance().loadStringList("lastAccounts"));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.dFragmentLayout).getVisibility());
        // The host lets the registration arrive before the device list asks (see the report).
        registered(appId, user);
        TestSupport.waitFor(() -> rows(profile.findViewById(R.id.devicesList)).contains(appId));

        // The back button finishes the profile.
        profile.findViewById(R.id.backHomeBtn).performClick();
        assertTrue(profile.isFinishing());
    }

    @Test
    public void accountNameRules() {
        ProfileActivity profile = openProfile();
        EditText field = profile.findViewById(R.id.txtUserName);
        // Each pair is a refused name and the name of the string its toast must show; a blank name
        // and one with a space share a message.
        String[][] refused = {{"  ", "textfields_empty_or_spaces"}, {"a b@mail.example", "textfields_empty_or_spaces"},
                {"not-an-address", "bad_email_format"}};
        for (String[] name : refused) {
            field.setText(name[0]);
            pressEnter(field);
            // The message is looked up by resource name; after each refusal userName is still the
            // signed-in user.
            assertEquals(name[0], app.getString(app.getResources().getIdentifier(name[1], "string", app.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(user, TestSupport.prefs().getString("userName", null));
        }
        String other = "q" + System.nanoTime() + "@mail.example";
        // Spaces around a valid address are dropped before it is saved.
        field.setText(" " + other + " ");
        pressEnter(field);
        assertEquals(other, TestSupport.prefs().getString("userName", null));
        assertTrue(CommonFunctions.requireInstance().loadStringList("lastAccounts").contains(other));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.dFragmentLayout).getVisibility());
        // The saved name is registered on the server under this install's id before the list can
        // show it.
        registered(TestSupport.prefs().getString("appID", ""), other);
        TestSupport.waitFor(() -> rows(profile.findViewById(R.id.devicesList)).contains(TestSupport.prefs().getString("appID", "")));
    }

    @Test
    public void historyListsEachAccountOnceAndPickingOneSavesIt() {
        TestSupport.signIn(user);
        String other = "h" + System.nanoTime() + "@mail.example";
        // other is stored twice and user once, yet the dialog lists 2 accounts.
        CommonFunctions.requireInstance().saveStringList(new ArrayList<>(List.of(other, user, other)), "lastAccounts");
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.btnLastAccounts).performClick();
        ListView accounts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, accounts.getAdapter().getCount());
        // The order of the two accounts is not pinned, so the row holding other is found first.
        int pick = other.equals(accounts.getAdapter().getItem(0).toString()) ? 0 : 1;
        assertEquals(other, accounts.getAdapter().getItem(pick).toString());
        accounts.performItemClick(null, pick, pick);
        assertEquals(other, TestSupport.prefs().getString("userName", null));
        assertEquals(other, ((EditText) profile.findViewById(R.id.txtUserName)).getText().toString());
    }

    @Test
    public void intervalBarShowsAndStoresTheIntervalAndRestartsTracking() {
        // Two minutes stored and tracking on, so a change of interval restarts tracking.
        TestSupport.prefs().edit().putInt("intervalInMinutes", 2).putBoolean("currentlyTracking", true).commit();
        ProfileActivity profile = openProfile();
        SeekBar bar = profile.findViewById(R.id.period_selector);
        assertEquals(2, bar.getProgress()); // the ticks 1, 2, 5, 15 min are the progress 1 to 4
        // Tick 1 of the bar is progress 2, the 2-minute tick already shown.
        tap(bar, 1); // the tick already shown
        assertEquals(2, TestSupport.prefs().getInt("intervalInMinutes", -1));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Choosing the same tick stores nothing new and sets no alarm.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // Tick 2 is progress 3, the 5-minute tick.
        tap(bar, 2);
        assertEquals(5, TestSupport.prefs().getInt("intervalInMinutes", -1));
        assertEquals(app.getString(R.string.track_restarted), ShadowToast.getTextOfLatestToast());
        // The restart's alarm shows only after a second of main-looper time has passed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void avatarFromTheCameraIsSavedAndShownAgain_aDeniedPermissionLeadsToSettings() throws Exception {
        ProfileActivity profile = openProfile();
        // The camera and storage permissions the avatar needs.
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        profile.findViewById(R.id.img_plus).performClick();
        DexterActivity dexter = TestSupport.startedActivity(DexterActivity.class);
        shadowOf(app).denyPermissions(asked);
        // Dexter asks through its own activity, so the result is delivered by hand, with both
        // denied (-1).
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode, asked, new int[]{-1, -1});
        dialogTitled(R.string.dialog_permission_title).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings;
        // Drains started activities until the app details settings screen, skipping any started
        // before it.
        do {
            settings = shadowOf(profile).getNextStartedActivityForResult().intent;
        } while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction()));

        shadowOf(app).grantPermissions(asked);
        profile.findViewById(R.id.img_profile).performClick();
        dialogTitled(R.string.picker_title).getListView().performItemClick(null, 0, 0); // camera
        // The profile starts the picker for a result, and the picker starts the camera for one;
        // the results are fed back by hand from the camera to the profile.
        Intent toPicker = shadowOf(profile).getNextStartedActivityForResult().intent;
        ImagePickerActivity picker = TestSupport.startedActivity(ImagePickerActivity.class);
        Intent toCamera = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, toCamera.getAction());
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The camera's answer is a 320 by 240 blue bitmap in the data extra.
        shadowOf(picker).receiveResult(toCamera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertTrue(picker.isFinishing());
        shadowOf(profile).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The filter the avatar view holds once a photo is shown.
        PorterDuffColorFilter photoShown = new PorterDuffColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
        assertEquals(photoShown, ((ImageView) profile.findViewById(R.id.img_profile)).getColorFilter());
        // The camera's 320 x 240 picture, cropped to the 1:1 that the profile asks for.
        File saved = new File(app.getFilesDir(), "useravatar.jpg");
        byte[] bytes = Files.readAllBytes(saved.toPath());
        Bitmap avatarSaved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // 240 by 240 is the short side of the 320 by 240 photo.
        assertEquals("240x240", avatarSaved.getWidth() + "x" + avatarSaved.getHeight());

        // Back, then the profile again from main's menu: the saved avatar is shown again, and its
        // drawable may come later.
        profile.findViewById(R.id.backHomeBtn).performClick();
        shadowOf(main).clickMenuItem(R.id.action_profile);
        ImageView avatar = TestSupport.startedActivity(ProfileActivity.class).findViewById(R.id.img_profile);
        assertEquals(photoShown, avatar.getColorFilter());
        TestSupport.waitFor(() -> avatar.getDrawable() != null);
    }

    @Test
    public void devicesAreListedRenamedAndDeleted_inTheProfileAndWhereMainActivityHostsThem() throws Exception {
        // Two sign-ins of the same user give two device ids; openProfile signs in a third time, so
        // the server knows three devices.
        String first = TestSupport.signIn(user);
        String second = TestSupport.signIn(user);
        ProfileActivity profile = openProfile();
        // The id of the last sign-in, this install's own device.
        String own = TestSupport.prefs().getString("appID", "");
        profile.findViewById(R.id.showDevBtn).performClick();
        // Runs the fragment transaction at once, so the list exists with its loading adapter
        // before any answer comes.
        profile.getSupportFragmentManager().executePendingTransactions();
        RecyclerView list = profile.findViewById(R.id.devicesList);
        assertTrue(list.getAdapter() instanceof LoadingAdapter);
        TestSupport.waitFor(() -> rows(list).size() == 3);

        // Rows are picked by the id they show, not by position.
        deviceAction(list, first, R.id.device_item_rename);
        answerRename("Work phone");
        TestSupport.waitFor(() -> "Work phone".equals(server.devices(user).get(first)));
        snackbar(profile, R.string.device_rename_snack);
        deviceAction(list, second, R.id.device_item_delete);
        // After the rename, the second device is deleted.
        TestSupport.waitFor(() -> !server.devices(user).containsKey(second));
        snackbar(profile, R.string.device_delete_snack);
        // The user waits until that snackbar has gone: one shows at a time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        RecyclerView rebuilt = profile.findViewById(R.id.devicesList);
        // Once second is deleted, the rebuilt list shows first, then own.
        TestSupport.waitFor(() -> rows(rebuilt).equals(List.of(first, own)));

        // Hosted in MainActivity's content; the fragment's view is itself the RecyclerView.
        DevicesListFragment hosted = DevicesListFragment.newInstance(1);
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, hosted).commitNow();
        RecyclerView mainList = (RecyclerView) hosted.getView();
        // Two devices are left, first and own.
        TestSupport.waitFor(() -> rows(mainList).size() == 2);
        deviceAction(mainList, own, R.id.device_item_rename);
        answerRename("Old phone");
        TestSupport.waitFor(() -> "Old phone".equals(server.devices(user).get(own)));
        snackbar(main, R.string.device_rename_snack);
        // first now carries the name given earlier and is deleted from this list.
        deviceAction(mainList, first, R.id.device_item_delete); // named "Work phone"
        TestSupport.waitFor(() -> !server.devices(user).containsKey(first));

        // A user the server does not know: the list shows the retry row.
        TestSupport.prefs().edit().putString("userName", "n" + System.nanoTime() + "@mail.example").commit();
        // Pressed twice to get a fresh load for the changed name.
        profile.findViewById(R.id.showDevBtn).performClick();
        profile.findViewById(R.id.showDevBtn).performClick();
        TestSupport.waitFor(() -> profile.findViewById(R.id.failed2load_message) != null);
        // An answer that is no object, or has no results: the retry row as well.
        TestSupport.prefs().edit().putString("userName", user).commit();
        for (String body : new String[]{"[]", "{}"}) {
            try (TestSupport.Answer answer = TestSupport.answer(".*/api/mydevices/", body)) {
                profile.findViewById(R.id.showDevBtn).performClick();
                profile.findViewById(R.id.showDevBtn).performClick();
                // Waits until the canned answer has been given once, so the retry row comes from
                // that body.
                TestSupport.waitFor(() -> answer.given == 1 && profile.findViewById(R.id.failed2load_message) != null);
            }
        }
    }

    // --- the user's gestures

    private static void pressEnter(View field) {
        // Down and up of Enter, as a keyboard sends them; the field acts on the key.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** A tap on tick n of the bar. */
    private static void tap(SeekBar bar, int tick) {
        // The tick is counted from the bar's minimum: with min 1 and max 4 the track spans 3
        // steps, so tick 1 lands a third of the way along, at progress 2, and tick 2 two thirds
        // along, at progress 3.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * tick / (float) (bar.getMax() - bar.getMin());
        long now = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at the same point, half-way down the bar; idling afterwards runs
        // the listener's work.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the options of the device's row and chooses the menu item (an androidx PopupMenu). */
    private void deviceAction(RecyclerView list, String deviceId, int itemId) {
        // Clicks the options of every row showing that device id, which opens its popup menu.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.device_id)).getText().toString().equals(deviceId)) {
                list.getChildAt(i).findViewById(R.id.txtDevOptionDigit).performClick();
            }
        }
        // The latest popup window's content is the menu list, searched by item id.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    private static void answerRename(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The field sits inside the dialog's custom view; the loop follows first children down to
        // the EditText.
        View view = dialog.findViewById(R.id.custom);
        while (!(view instanceof EditText)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        ((EditText) view).setText(name);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    // --- what the screen shows

    /** The device ids the list shows, in order. */
    private static List<String> rows(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        // Empty while the list is null or its adapter is not yet a DeviceAdapter, so waits can
        // poll this before the devices arrive.
        for (int i = 0; list != null && list.getAdapter() instanceof DeviceAdapter && i < list.getChildCount(); i++) {
            ids.add(((TextView) list.getChildAt(i).findViewById(R.id.device_id)).getText().toString());
        }
        return ids;
    }

    private void snackbar(Activity activity, int action) {
        // The action's text followed by " - " and the success text.
        String text = app.getString(action) + " - " + app.getString(R.string.success_text);
        TestSupport.waitFor(() -> activity.findViewById(R.id.snackbar_text) != null
                && text.equals(((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString()));
    }

    /** Waits for the newest dialog to show with this title. */
    private AlertDialog dialogTitled(int title) {
        // The newest dialog must be showing and have a title view with that text.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle) != null
                && app.getString(title).equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for the server to know the user's device, without running the app's main looper. */
    private void registered(String appId, String name) {
        // Polls the server every 20 ms for up to 10 s of wall-clock time and fails with the name
        // once that time is up; sleeping the test thread leaves the main looper's queued work
        // unrun.
        long end = System.currentTimeMillis() + 10_000;
        while (!server.devices(name).containsKey(appId)) {
            assertTrue("not registered: " + name, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
