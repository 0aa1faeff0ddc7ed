/*
 * Checks that the game and the SDK's two base activities each report app opened and closed. With a
 * one-second session interval, a pause longer than the interval starts a new session, and the
 * counts and session counter are checked once the game is resumed.
 */
package de.d360.android.sdk.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.rennovia.dinoonfire.App;
import com.rennovia.dinoonfire.Backend;
import com.rennovia.dinoonfire.Device;

import de.d360.android.sdk.v2.activities.D360ActionBarActivity;
import de.d360.android.sdk.v2.activities.D360FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** App opened and closed events and sessions, through the CRM SDK's base activities. */
@RunWith(RobolectricTestRunner.class)
public class CrmLifecycleTest {

    /**
     * Concrete subclasses give Robolectric one screen to build for each base activity.
     */
    public static class FragmentScreen extends D360FragmentActivity {
    }

    public static class ActionBarScreen extends D360ActionBarActivity {
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachBaseActivityReportsOpenedAndClosedAndSessionsFollowTheServersConfig() throws Exception {
        Backend.reset();
        App.signInAsGuest();
        Device.waitFor(() -> Backend.events("app_AppOpened").size() == 1);
        App.closeFinished();
        // The interval is set before the game stops, so the pauses that follow are measured
        // against one second.
        D360Sdk.setSessionSecondInterval(1);
        App.gameController.pause().stop();
        // The session start queued behind the opened event goes out with the next request.
        Device.waitFor(() -> Backend.events("app_AppClosed").size() == 1 && Backend.events("sdk_SessionStart").size() == 1);

        // Counts closed events seen so far, starting from the game's own.
        int closed = 1;
        for (Class<? extends Activity> screen : new Class[] {FragmentScreen.class, ActionBarScreen.class}) {
            // 2.1 seconds is longer than the interval, so each screen starts a new session.
            Thread.sleep(2100);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            controller.pause().stop();
            controller.destroy();
            // Copied to a local so the lambda can capture it.
            int expected = ++closed;
            Device.waitFor(() -> Backend.events("app_AppClosed").size() == expected);
        }
        assertEquals(3, Backend.events("app_AppOpened").size());

        // Back in the game: its opened event takes the session events queued behind the others.
        App.gameController.start().resume();
        // The game's first session plus one for each screen gives 3 starts and 2 ends. The game
        // resumes right after the last screen, within the interval, so it adds none, and the third
        // start carries sessionCounter 3.
        Device.waitFor(() -> Backend.events("app_AppOpened").size() == 4 && Backend.events("sdk_SessionStart").size() == 3);
        assertEquals("a new session after each pause longer than the interval", 3, Backend.events("sdk_SessionStart").size());
        assertEquals(2, Backend.events("sdk_SessionEnd").size());
        assertEquals(3, Backend.events("sdk_SessionStart").get(2).getJSONObject("data").getInt("sessionCounter"));
    }
}
