/*
 * Checks that the fourth bottom tab shows the app's name and version text. The test clears shared
 * static state with TestSupport.reset, stores an account id and grants the contacts permission the
 * splash asks for, then advances the splash's looper 2500 ms so its delayed start runs.
 * MainActivity is built from the intent the splash started, the fourth tab is tapped and the main
 * looper is idled before the two labels are read.
 */
package com.welbelia.mobile.about;

import android.app.Activity;
import android.widget.TextView;

import com.welbelia.mobile.MainActivity;
import com.welbelia.mobile.R;
import com.welbelia.mobile.SplashActivity;
import com.welbelia.mobile.TestSupport;
import com.welbelia.mobile.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void aboutTabShowsTheAppsNameAndVersion() throws Exception {
        TestSupport.reset();
        PreferenceUtils.saveAccountId(RuntimeEnvironment.getApplication(), "15550001111");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // The splash's next started intent is passed along, so the main screen gets the same
        // extras the splash would hand it.
        Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();

        main.findViewById(R.id.panTabBottom3).performClick();
        TestSupport.idle();

        assertEquals("WelbeLia", ((TextView) main.findViewById(R.id.lblAppName)).getText().toString());
        assertEquals("Version 1.0", ((TextView) main.findViewById(R.id.lblVersion)).getText().toString());
    }
}
