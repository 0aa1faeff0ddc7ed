/*
 * Checks through the running app that TrackingHelper's events reach the /dof/ endpoints with the
 * expected fields and hash header, and that only one of two error codes is sent. The second test
 * cuts the server off so events fail into TrackingHelper.queue, empties the in-memory queue after
 * pause, and expects resume to bring the events back and send them once the server answers again.
 * Three helpers search the bodies the backend received or the live queue.
 */
package com.rennovia.sdk.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.rennovia.dinoonfire.App;
import com.rennovia.dinoonfire.Backend;
import com.rennovia.dinoonfire.Device;
import com.rennovia.sdk.PirayaActivity;
import com.rennovia.sdk.api.PirayaApi;
import com.rennovia.sdk.models.TrackingModel;
import com.rennovia.sdk.sdk.PirayaSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** TrackingHelper: events reach the tracking endpoint; failed ones are kept and sent later. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * Returns the first body sent to /dof/<group>/ whose field equals the value, or null;
     * optString gives an empty string for a missing field, so such a body matches only an empty
     * value.
     */
    private static JSONObject tracked(String group, String field, String value) throws Exception {
        for (JSONObject r : Backend.received("/dof/" + group + "/")) {
            JSONObject body = new JSONObject(r.getString("body"));
            if (body.optString(field).equals(value)) return body;
        }
        return null;
    }

    /**
     * Counts the action events sent with the given u_action; a resent event raises the count from
     * 1 to 2.
     */
    private static int count(String action) throws Exception {
        int n = 0;
        for (JSONObject r : Backend.received("/dof/action/")) {
            if (new JSONObject(r.getString("body")).optString("u_action").equals(action)) n++;
        }
        return n;
    }

    private static boolean queued(String action) {
        // Iterates a copy, so changes to the queue from the SDK's work during the loop cannot
        // break the iteration.
        for (TrackingModel model : new ArrayList<TrackingModel>(TrackingHelper.queue)) {
            if (action.equals(model.getMessage())) return true;
        }
        return false;
    }

    @Test
    public void eventsReachTheirEndpointsWithTheirFields() throws Exception {
        Backend.reset();
        App.signInAsGuest();
        // The welcome action and the guest registration are sent in the background, so both are
        // awaited before either is read.
        Device.waitFor(() -> tracked("action", "u_action", "usr_game_true") != null && tracked("reg", "guest", "1") != null);
        JSONObject action = tracked("action", "u_action", "usr_game_true");
        String userId = PirayaSDK.getUser().getUserId();
        assertEquals(userId, action.getString("guid"));
        assertEquals(PirayaSDK.getUser().getPublicId(), action.getString("public_token"));
        assertTrue(action.getString("360_id").startsWith("ai-"));
        assertEquals("1.6.0", action.getString("sdk_ver"));
        assertEquals("1", action.getString("guest"));
        JSONObject sent = Backend.received("/dof/action/").get(0);
        // The t-hash header must be the MD5 of the exact body string sent, as
        // PirayaApi.makeMD5Hash computes it.
        assertEquals("the hash is the body's", PirayaApi.makeMD5Hash(sent.getString("body")), sent.getJSONObject("headers").getString("t-hash"));
        JSONObject registration = tracked("reg", "guid", userId);
        assertEquals("en_US", registration.getString("locale"));
        assertEquals("", registration.getString("fb_id"));

        // The same model goes out twice, with codes 1000 and 2000 under subcode 2001; exactly one
        // request may reach /dof/error/.
        com.rennovia.sdk.models.ErrorModel error = new com.rennovia.sdk.models.ErrorModel();
        error.code = 1000;
        error.subcode = 2001;
        TrackingHelper.getInstance().trackError(error);
        error.code = 2000;
        TrackingHelper.getInstance().trackError(error);
        Device.waitFor(() -> !Backend.received("/dof/error/").isEmpty());
        assertEquals("only the code pair that is tracked is sent", 1, Backend.received("/dof/error/").size());
    }

    @Test
    public void failedEventsAreSavedOnPauseRestoredOnResumeAndSentWhenTheServerIsBack() throws Exception {
        Backend.reset();
        // App.open runs the first Piraya screen, which sends usr_welc_screen and sdk_open once;
        // startPiraya then starts a second screen, whose intent is taken to build it by hand.
        App.open();
        PirayaSDK.startPiraya(App.game);
        Intent intent = shadowOf(App.game).getNextStartedActivity();
        Device.waitFor(() -> count("usr_welc_screen") == 1 && count("sdk_open") == 1);
        // Takes the server offline, so the second screen's events fail; the wait after its setup
        // checks that both land in the queue.
        Backend.call("POST", "offline?count=1000", "");
        ActivityController<PirayaActivity> screen = Robolectric.buildActivity(PirayaActivity.class, intent).setup();
        Device.waitFor(() -> queued("usr_welc_screen") && queued("sdk_open"));
        screen.pause();
        // Replacing the queue after pause drops the in-memory events, so they can only come back
        // from what pause stored.
        TrackingHelper.queue = new ArrayList<TrackingModel>();
        // The server answers again, yet nothing is resent before resume: the count stays at the
        // one from the first screen.
        Backend.call("POST", "offline?count=0", "");
        assertEquals("nothing got through", 1, count("usr_welc_screen"));

        // Resume restores the stored events and sends them, so each count reaches 2 and the queue
        // then drains.
        screen.resume();
        Device.waitFor(() -> count("usr_welc_screen") == 2 && count("sdk_open") == 2);
        Device.waitFor(() -> TrackingHelper.queue.isEmpty());
    }
}
