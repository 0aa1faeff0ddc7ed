/*
 * Starts AdvanceDino against a freshly reset backend and brings up the two activities it started:
 * the Piraya screen and the CRM overlay screen. Setting up the overlay screen is followed by a
 * request to the combined app-instance path at the backend. The Piraya screen must then show its
 * guest button. Finally the test waits until the engine calls include onFinishInit(0), so init can
 * finish after the screens are up.
 */
package com.rennovia.dinoonfire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.rennovia.sdk.PirayaActivity;

import de.d360.android.sdk.v2.activities.D360DisplayOverlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvanceDinoTest {

    @Test
    public void startStartsEveryPartAndShowsThePirayaStartScreen() throws Exception {
        // Resetting first makes sure the request checked below comes from this run.
        Backend.reset();
        Device.install();
        AdvanceDino game = Robolectric.buildActivity(AdvanceDino.class).setup().get();

        Intent piraya = shadowOf(game).getNextStartedActivity();
        assertEquals(PirayaActivity.class.getName(), piraya.getComponent().getClassName());
        Intent overlay = shadowOf(game).getNextStartedActivity();
        assertEquals(D360DisplayOverlayActivity.class.getName(), overlay.getComponent().getClassName());

        Robolectric.buildActivity(D360DisplayOverlayActivity.class, overlay).setup();
        Device.waitFor(() -> !Backend.received("/v2/app-instances-combined").isEmpty());

        PirayaActivity start = Robolectric.buildActivity(PirayaActivity.class, piraya).setup().get();
        assertTrue(start.findViewById(com.rennovia.sdk.R.id.btnStartGuest).isShown());
        Device.waitFor(() -> System.getProperty("cocos2djs.calls", "").contains("onFinishInit(0)"));
    }
}
