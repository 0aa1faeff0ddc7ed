/*
 * Drives PirayaSDK.startPirayaOverlayDialog end to end for a signed-in guest and checks what the
 * backend received. The first test follows one offer from its initialization request through the
 * image fetch, the click that confirms it and the activity it opens. It then shows that the image
 * matches the screen's aspect ratio and that a new offer closes the one before it. The second test
 * shows that a player set without signing in gets no dialog, only a tracked error.
 */
package com.rennovia.sdk.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.rennovia.dinoonfire.App;
import com.rennovia.dinoonfire.Backend;
import com.rennovia.dinoonfire.Device;
import com.rennovia.sdk.R;
import com.rennovia.sdk.models.PirayaUserModel;
import com.rennovia.sdk.sdk.PirayaSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The overlay offer dialog (PirayaSDK.startPirayaOverlayDialog). */
@RunWith(RobolectricTestRunner.class)
public class OverlayOfferTest {

    /**
     * The qualifiers give a 720 by 1280 dp portrait phone, whose shape decides which image variant
     * the first offer fetches.
     */
    @Test
    @Config(qualifiers = "w720dp-h1280dp-mdpi")
    public void overlayIsFetchedShownConfirmedAndOpened() throws Exception {
        Backend.reset();
        App.signInAsGuest();
        PirayaSDK.startPirayaOverlayDialog(App.game, "s1", "level_up");
        Device.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(PirayaOverlayHelper.isOverlayVisible());
        // The initialization request carries the event name under params, then data, then event.
        assertEquals("level_up", Backend.piraya("Overlay.Offer.initialization").get(0).getJSONObject("params")
                .getJSONObject("data").getString("event"));
        // The image path is the offer id (ovl-, server id, event) plus an aspect suffix; 720 by
        // 1280 reduces to 9:16, so the 16x9 file must be fetched exactly once.
        assertEquals("a phone gets the 16:9 image", 1, Backend.received("/img/ovl-s1-level_up-16x9.png").size());

        // Clicking the image closes the dialog and sends a confirmation naming the same offer id.
        overlay.findViewById(R.id.imageViewOverlay).performClick();
        Device.waitFor(() -> !overlay.isShowing());
        JSONObject confirmation = Backend.piraya("Overlay.Offer.confirmation").get(0).getJSONObject("params").getJSONObject("data");
        assertEquals("ovl-s1-level_up", confirmation.getString("offer_id"));
        // The confirmed offer starts an activity whose data is the offer URL ending in that id.
        Intent opened = shadowOf(App.game).getNextStartedActivity();
        assertEquals("https://api.sdk-backend.example/offers/overlay/ovl-s1-level_up", opened.getDataString());

        // 1024 by 768 reduces to 4:3, so the next offer must fetch the 4x3 image.
        RuntimeEnvironment.setQualifiers("w1024dp-h768dp");
        PirayaSDK.startPirayaOverlayDialog(App.game, "s2", "shop");
        // Comparing with the first dialog makes the wait see the new dialog instead of the closed
        // first overlay.
        Device.waitFor(() -> ShadowDialog.getLatestDialog() != overlay && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("a 4:3 screen gets the 4:3 image", 1, Backend.received("/img/ovl-s2-shop-4x3.png").size());
        Dialog second = ShadowDialog.getLatestDialog();
        // A third offer opens while the second still shows; closing it with the close button must
        // leave no overlay visible and send no confirmation, so the count stays at the one from
        // the first click.
        PirayaSDK.startPirayaOverlayDialog(App.game, "s3", "shop");
        Device.waitFor(() -> ShadowDialog.getLatestDialog() != second && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCloseOverlay).performClick();
        assertFalse(PirayaOverlayHelper.isOverlayVisible());
        assertFalse("a new offer closes the one before it", second.isShowing());
        assertTrue(Backend.piraya("Overlay.Offer.confirmation").size() == 1);
    }

    @Test
    public void anUnknownPlayerGetsNoOverlayAndTheErrorIsTracked() throws Exception {
        Backend.reset();
        App.signInAsGuest();
        // Gson builds a user holding only an id; the overlay request for it fails and error 8002
        // is sent to /dof/error/.
        PirayaUserModel stranger = new com.google.gson.Gson().fromJson("{\"userId\":\"42\"}", PirayaUserModel.class);
        PirayaSDK.setUser(stranger);
        PirayaSDK.startPirayaOverlayDialog(App.game, "s1", "level_up");
        Device.waitFor(() -> !Backend.received("/dof/error/").isEmpty());
        assertEquals("error_fetching_overlay_data_8002",
                new JSONObject(Backend.received("/dof/error/").get(0).getString("body")).getString("code"));
        // Neither an error alert nor an overlay may appear; the failure is only tracked.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
