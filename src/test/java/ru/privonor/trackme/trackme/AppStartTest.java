/*
 * Runs the launcher screen twice on a freshly reset app. The first run must open the main screen
 * with its four tabs, plus the profile screen with the "firstlaunch" extra set. The second run
 * must open the main screen but not the profile screen.
 */
package ru.privonor.trackme.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the launcher's SplashActivity leads to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void aFirstLaunchOpensTheProfileScreenAndASecondDoesNot() {
        TestSupport.resetApp();
        TestSupport.startServer();
        // setup() takes the splash screen through its lifecycle, so every activity it starts is
        // queued in the shadow application's started activities.
        Robolectric.buildActivity(SplashActivity.class).setup();
        MainActivity main = TestSupport.startedActivity(MainActivity.class);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Tab titles are compared as plain text in tab order, so renaming or reordering a tab
        // breaks this check.
        assertEquals(4, tabs.getTabCount());
        assertEquals("Control", tabs.getTabAt(0).getText().toString());
        assertEquals("Tracks", tabs.getTabAt(1).getText().toString());
        assertEquals("Shared", tabs.getTabAt(2).getText().toString());
        assertEquals("Public", tabs.getTabAt(3).getText().toString());
        ProfileActivity profile = TestSupport.startedActivity(ProfileActivity.class);
        assertTrue(profile.getIntent().getBooleanExtra("firstlaunch", false));

        Robolectric.buildActivity(SplashActivity.class).setup();
        TestSupport.startedActivity(MainActivity.class);
        Intent started;
        // Drains every start left from the second launch, and none may target ProfileActivity.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertNotEquals(new ComponentName(RuntimeEnvironment.getApplication(), ProfileActivity.class), started.getComponent());
        }
    }
}
