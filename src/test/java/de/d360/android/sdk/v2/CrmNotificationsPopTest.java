/*
 * Puts a notification for this app instance on the backend, with an overlay to show at next start.
 * It checks that tracking an event leads the SDK to pop the notifications, download the overlay
 * and confirm the batch with an MD5 of the notification id. A second notification asks for an
 * overlay now whose image host can't resolve. The SDK may fetch its config, but no broadcast with
 * the overlay receiver action may be sent.
 */
package de.d360.android.sdk.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.rennovia.dinoonfire.App;
import com.rennovia.dinoonfire.Backend;
import com.rennovia.dinoonfire.Device;

import de.d360.android.sdk.v2.utils.D360SdkInternalCore;
import de.d360.android.sdk.v2.utils.D360String;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notifications waiting on the CRM server: the pop, the overlay it brings, and the confirm call. */
@RunWith(RobolectricTestRunner.class)
public class CrmNotificationsPopTest {

    @Test
    public void anOverlayFromTheNotificationsPopIsDownloadedAndTheBatchConfirmed() throws Exception {
        Backend.reset();
        App.open();
        Device.waitFor(() -> !Backend.events("app_AppOpened").isEmpty());
        // Notifications are posted under the app-instance id the SDK stored.
        String appInstance = D360SdkInternalCore.getD360SharedPreferences().getAppInstanceId();
        Backend.call("POST", "overlays/5", new JSONObject().put("data", new JSONObject()
                .put("dedicatedImage", "https://api.production.example/img/overlay-5.png")
                .put("events", new JSONObject().put("click", new JSONObject().put("action", "noAction")))).toString());
        // The assetUrl points the notification at overlay 5's recipient endpoint.
        Backend.call("POST", "notifications/" + appInstance, new JSONObject().put("id", "n-5").put("payload", new JSONObject()
                .put("type", "overlay").put("overlayId", "5").put("when", "nextStart")
                .put("assetUrl", "https://api.production.example/v2/overlays/5/recipient")).toString());

        // Tracking an event is the trigger this test uses for the notifications pop.
        D360Sdk.trackEventWithParameters("Quest", null);
        Device.waitFor(() -> !Backend.received("/action/notificationsPop").isEmpty() && !Backend.received("/action/confirm").isEmpty()
                && !Backend.events("ovl_OverlayDownloaded").isEmpty());
        assertEquals("5", Backend.events("ovl_OverlayDownloaded").get(0).getJSONObject("data").getString("overlayId"));
        JSONObject confirm = new JSONObject(Backend.received("/action/confirm").get(0).getString("body"));
        // The confirm checksum is the MD5 of the notification id "n-5".
        assertEquals(D360String.md5("n-5"), confirm.getString("checksum"));

        // An overlay for now whose image can't be fetched is not put on show.
        Backend.call("POST", "overlays/6", new JSONObject().put("data", new JSONObject()
                .put("dedicatedImage", "https://images.invalid/overlay-6.png")).toString());
        Backend.call("POST", "notifications/" + appInstance, new JSONObject().put("id", "n-6").put("payload", new JSONObject()
                .put("type", "overlay").put("overlayId", "6").put("when", "now")
                .put("assetUrl", "https://api.production.example/v2/overlays/6/recipient")).toString());
        D360Sdk.trackEventWithParameters("Quest", null);
        Device.waitFor(() -> !Backend.received("/overlays/6/").isEmpty());
        // Gives the failed image fetch time to finish before the broadcasts are inspected.
        Thread.sleep(1000);
        Device.waitFor(() -> true);
        // None of the broadcasts may carry the SDK's overlay receiver action.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertNotEquals("de.d360.android.sdk.v2.activities.receiver", sent.getAction());
        }
    }
}
