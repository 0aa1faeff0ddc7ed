/*
 * Opens the offerwall for a signed-in guest and scrolls it until its paging stops. It then checks
 * an item click, the support dialog's links and web page, and closing.
 */
package com.rennovia.sdk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennovia.dinoonfire.App;
import com.rennovia.dinoonfire.Backend;
import com.rennovia.dinoonfire.Device;
import com.rennovia.sdk.PirayaActivity;
import com.rennovia.sdk.R;
import com.rennovia.sdk.sdk.PirayaSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The offerwall (PirayaSDK.startOfferwallScreen) for a signed-in player. */
@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {

    @Test
    public void offerwallPagesClicksSupportAndClose() throws Exception {
        Backend.reset();
        App.signInAsGuest();
        PirayaSDK.startOfferwallScreen(App.game);
        PirayaActivity wall = (PirayaActivity) App.runStartedActivities(App.game);
        ListView list = (ListView) wall.findViewById(R.id.listViewOfferwall);

        // Scrolling to the last row binds it, which asks for the next page; the server has two,
        // then answers 6001.
        Device.waitFor(() -> {
            // waitFor idles the looper before each check, so selecting the last row inside the
            // lambda keeps asking for pages until three requests have gone out.
            list.setSelection(list.getCount() - 1);
            return Backend.piraya("Offerwall.Offer.initialization").size() == 3;
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Free Gems", ((TextView) wall.findViewById(R.id.textViewHeader)).getText().toString());
        // Page 3 is the request that fails, and with no dialog shown the two loaded pages stay in
        // the list.
        assertEquals(3, Backend.piraya("Offerwall.Offer.initialization").get(2).getJSONObject("params").getJSONObject("data").getInt("page"));
        // The ten rows come from the two pages that loaded.
        assertEquals(10, list.getCount());
        assertNull("an error past the first page is not shown", ShadowAlertDialog.getLatestAlertDialog());
        JSONObject data = Backend.piraya("Offerwall.Offer.initialization").get(0).getJSONObject("params").getJSONObject("data");
        assertEquals(PirayaSDK.getUser().getUserId(), data.getString("uid"));

        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 is the second row, and clicking it starts a view intent whose URL ends in the
        // user id and that row's offer key.
        shadowOf(list).performItemClick(1);
        assertEquals("https://api.sdk-backend.example/offers/click/" + PirayaSDK.getUser().getUserId() + "/1-2",
                shadowOf(wall).getNextStartedActivity().getDataString());

        wall.findViewById(R.id.btnSupport).performClick();
        Dialog support = ShadowDialog.getLatestDialog();
        support.findViewById(R.id.btnTandC).performClick();
        assertEquals("http://offers-sdk.example/terms/", shadowOf(wall).getNextStartedActivity().getDataString());
        support.findViewById(R.id.btnPrivacy).performClick();
        assertEquals("http://offers-sdk.example/privacy/", shadowOf(wall).getNextStartedActivity().getDataString());
        support.findViewById(R.id.btnOpenSupport).performClick();
        // Unlike the terms and privacy links, the support page loads inside the dialog's own
        // WebView instead of starting an activity.
        WebView web = (WebView) support.findViewById(R.id.webViewSupport);
        assertEquals("https://api.sdk-backend.example/support/" + PirayaSDK.getUser().getUserId(), shadowOf(web).getLastLoadedUrl());
        support.findViewById(R.id.btnCloseSupport).performClick();
        assertFalse(support.isShowing());

        wall.findViewById(R.id.btnCloseOfferwall).performClick();
        // Closing finishes the whole activity, not just a fragment.
        assertTrue(wall.isFinishing());
    }
}
