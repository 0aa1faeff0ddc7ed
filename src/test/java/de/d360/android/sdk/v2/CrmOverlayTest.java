/*
 * Pushes overlays through the stubbed push broadcast while the game is in the background. It opens
 * the game from the launch intent the SDK starts, then the overlay screen the game starts, and
 * clicks the overlay's image views to check ovl_ events, the game's logged callback, host
 * callbacks and the configured actions. The static opened list collects every controller
 * openedForOverlay builds, and leave tears them all down between overlays. The second test runs
 * two download intents through one request service and retries a failed image.
 */
package de.d360.android.sdk.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rennovia.dinoonfire.AdvanceDino;
import com.rennovia.dinoonfire.App;
import com.rennovia.dinoonfire.Backend;
import com.rennovia.dinoonfire.Device;

import de.d360.android.sdk.v2.activities.D360DisplayOverlayActivity;
import de.d360.android.sdk.v2.net.D360RequestService;
import de.d360.android.sdk.v2.net.FileDownloader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** An overlay from a push: download, display with its close button, click and close, callbacks and actions. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CrmOverlayTest {

    /**
     * Registers the overlay with its click and close actions, then broadcasts a push carrying one
     * displayOverlay action for now. It waits until the downloaded count equals the id, so after a
     * reset ids must be used in order 1, 2, 3: overlay "2" waits for two downloaded events in all.
     */
    private static void overlayFromPush(String id, String click, String close) throws Exception {
        Backend.call("POST", "overlays/" + id, new JSONObject().put("data", new JSONObject()
                .put("dedicatedImage", "https://api.production.example/img/overlay-" + id + ".png").put("indirectOpenTime", 3600)
                .put("events", new JSONObject().put("click", new JSONObject(click)).put("close", new JSONObject(close)))).toString());
        JSONArray actions = new JSONArray().put(new JSONObject().put("type", "displayOverlay").put("assetId", id)
                .put("assetUrl", "https://api.production.example/v2/overlays/" + id + "/recipient").put("when", "now"));
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(CrmPushTest.push("push-" + id, actions).putExtra("campaignStepId", "cs-" + id), null);
        Device.waitFor(() -> Backend.events("ovl_OverlayDownloaded").size() == Integer.parseInt(id));
    }

    /** The game, in the background, is opened by the SDK to show the overlay; returns the overlay screen. */
    private static Activity openedForOverlay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The SDK's launch of the game is the next activity started on the application, marked
        // TEST_OVERLAY.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("TEST_OVERLAY", launch.getStringExtra("LAUNCH_TYPE"));
        assertTrue("the push's sender goes with it", launch.getStringExtra("senderId").startsWith("push-"));
        // The game built from that intent becomes App.game, so later callbacks and started
        // activities are read from this instance.
        opened.add(Robolectric.buildActivity(AdvanceDino.class, launch).setup());
        App.game = (AdvanceDino) opened.get(opened.size() - 1).get();
        Intent next;
        // Skips whatever else the game started until the overlay screen turns up.
        while ((next = shadowOf(App.game).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(D360DisplayOverlayActivity.class.getName())) {
                opened.add(Robolectric.buildActivity(D360DisplayOverlayActivity.class, next).setup());
                Activity overlay = opened.get(opened.size() - 1).get();
                // The overlay must show two image views: the first is clicked as the overlay
                // image, the last as its close button.
                Device.waitFor(() -> D360Sdk.isOverlayVisible() && images(overlay).size() == 2);
                return overlay;
            }
        }
        throw new AssertionError("no overlay screen started");
    }

    /**
     * Shared by every call until leave clears it.
     */
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** The player leaves the game again. */
    private static void leave() {
        // Tears down in build order: the game first, then its overlay.
        for (ActivityController<? extends Activity> controller : opened) controller.pause().stop().destroy();
        opened.clear();
    }

    private static List<ImageView> images(Activity overlay) {
        List<ImageView> found = new ArrayList<ImageView>();
        collect(overlay.getWindow().getDecorView(), found);
        return found;
    }

    /**
     * Depth-first and parent before children, so the list keeps the views in layout order.
     */
    private static void collect(View view, List<ImageView> found) {
        if (view instanceof ImageView) found.add((ImageView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    @Test
    public void anOverlayIsShownClickedAndClosedWithItsCallbacksAndActions() throws Exception {
        Backend.reset();
        App.open();
        Device.waitFor(() -> !Backend.events("app_AppOpened").isEmpty());
        App.closeFinished();
        // The game goes to the background so the push has to reopen it.
        App.gameController.pause().stop();

        // The game's own callback answers false: a click only reports.
        overlayFromPush("1", "{\"action\":\"openUrl\",\"value\":\"https://dino.example/shop\"}", "{\"action\":\"openDeeplink\",\"value\":\"dino://later\"}");
        Activity overlay = openedForOverlay();
        Device.waitFor(() -> !Backend.events("ovl_OverlayOpened").isEmpty());
        assertEquals("1", Backend.events("ovl_OverlayOpened").get(0).getJSONObject("data").getString("overlayId"));
        // The push's campaignStepId reaches the download event.
        assertEquals("cs-1", Backend.events("ovl_OverlayDownloaded").get(0).getJSONObject("data").getString("campaignStepId"));
        List<ImageView> views = images(overlay);
        views.get(0).performClick();
        // A click on the image also closes the overlay, as the next two assertions show.
        Device.waitFor(() -> !Backend.events("ovl_OverlayClicked").isEmpty() && !Backend.events("ovl_OverlayClosed").isEmpty());
        assertFalse(D360Sdk.isOverlayVisible());
        assertTrue(overlay.isFinishing());
        boolean logged = false;
        // Looks for the game's own callback among the log lines under the tag "overlay".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("overlay")) logged |= item.msg.equals("OverlayClicked");
        assertTrue("the game's callback logs the click", logged);

        // Clears the old screens so the next overlay opens a fresh game.
        leave();
        // A host callback that answers true lets the configured action run.
        overlayFromPush("2", "{\"action\":\"openUrl\",\"value\":\"https://dino.example/shop\"}", "{\"action\":\"openDeeplink\",\"value\":\"dino://later\"}");
        overlay = openedForOverlay();
        final List<String> seen = new ArrayList<String>();
        // List.add returns true, so this callback both records the action and answers true.
        D360Sdk.setOverlayCallback((config, action, isStart) -> seen.add(action));
        D360Sdk.setDeeplinkCallback(seen::add);
        views = images(overlay);
        // The last image view is the close button.
        views.get(views.size() - 1).performClick();
        Device.waitFor(() -> !Backend.events("ovl_OverlayCloseButtonClicked").isEmpty());
        assertTrue(seen.toString(), seen.contains("OverlayClosed"));
        // The close action's deeplink reached the deeplink callback.
        assertTrue("the close action opened its deeplink", seen.contains("dino://later"));

        leave();
        overlayFromPush("3", "{\"action\":\"openUrl\",\"value\":\"https://dino.example/shop\"}", "{\"action\":\"noAction\"}");
        overlay = openedForOverlay();
        D360Sdk.setOverlayCallback((config, action, isStart) -> true);
        views = images(overlay);
        views.get(0).performClick();
        // The openUrl click starts an activity on the application whose data is the configured
        // URL.
        Intent url = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://dino.example/shop", url.getDataString());
    }

    @Test
    public void overlayDownloadsTakeTheirOwnIdsAndAFailedImageIsFetchedAgain() throws Exception {
        Backend.reset();
        App.open();
        Device.waitFor(D360Sdk::isSdkStarted);
        // One service instance handles both intents, as the system queues them to it.
        D360RequestService service = Robolectric.buildIntentService(D360RequestService.class).create().get();
        for (String id : new String[] {"7", "8"}) {
            Backend.call("POST", "overlays/" + id, new JSONObject().put("data", new JSONObject()
                    .put("dedicatedImage", "https://api.production.example/img/overlay-" + id + ".png")).toString());
            JSONObject payload = new JSONObject().put("assetId", id).put("campaignId", "c-" + id)
                    .put("assetUrl", "https://api.production.example/v2/overlays/" + id + "/recipient");
            Intent intent = new Intent("overlay:downloadImage").putExtra("payload", payload.toString());
            // Overlay 7's intent carries a campaign id that differs from its payload's, and
            // overlay 8's intent carries none. The first download event must show c-first and the
            // second c-8, so the second intent does not reuse the first's id on the same service.
            if (id.equals("7")) {
                intent.putExtra("campaignId", "c-first");
            } else {
                intent.putExtra("notificationId", (String) null);
            }
            // onHandleIntent is protected, so it is called through reflection.
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        }
        Device.waitFor(() -> Backend.events("ovl_OverlayDownloaded").size() == 2);
        assertEquals("c-first", Backend.events("ovl_OverlayDownloaded").get(0).getJSONObject("data").getString("campaignId"));
        assertEquals("c-8", Backend.events("ovl_OverlayDownloaded").get(1).getJSONObject("data").getString("campaignId"));

        String image = "https://api.production.example/img/overlay-9.png";
        // Only the next request fails, so the first download returns null and the second succeeds.
        Backend.call("POST", "offline?count=1&status=503", "");
        assertNull(new FileDownloader(image).download());
        assertNotNull("a failed image is fetched again", new FileDownloader(image).download());
    }
}
