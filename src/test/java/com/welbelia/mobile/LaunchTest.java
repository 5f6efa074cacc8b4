/*
 * Robolectric tests of the launch path. Each test starts SplashActivity, lets its delayed work
 * run, and checks which screen it opens: registration without a saved account id, or MainActivity
 * with one.
 */
package com.welbelia.mobile;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.welbelia.mobile.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Grants READ_CONTACTS to the test application before any activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    private Intent launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the splash's main looper by 2000 ms so its delayed work runs. The splash must
        // then be finishing and have started the next activity.
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void withoutAccountTheSplashOpensRegistration() {
        Intent next = launch();
        assertEquals(ActivePhoneActivity_.class.getName(), next.getComponent().getClassName());

        ActivePhoneActivity_ screen = Robolectric.buildActivity(ActivePhoneActivity_.class, next).setup().get();
        // The registration screen must show the phone number field and the continue button.
        assertTrue(screen.findViewById(R.id.txtPhoneNumber).isShown());
        assertTrue(screen.findViewById(R.id.btnContine).isShown());
    }

    @Test
    public void withAccountTheSplashOpensTheRemindersTab() {
        // With a saved account id, the splash must go to MainActivity instead of registration.
        PreferenceUtils.saveAccountId(RuntimeEnvironment.getApplication(), "15550001111");
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The checks come after TestSupport.idle. The action bar title, a visible fragment tagged
        // RemindersFragment, and the first bottom tab label must all read Reminders.
        TestSupport.idle();
        assertEquals("Reminders", main.getSupportActionBar().getTitle());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("RemindersFragment").isVisible());
        assertEquals("Reminders", ((TextView) main.findViewById(R.id.lblTabBottom0)).getText().toString());
    }
}
