/*
 * Drives the CRM SDK under Robolectric the way the game would meet it. push() builds a receive
 * broadcast that carries a JSON list of actions, and the test Backend's recorded events show what
 * the SDK did with it. The first test depends on the order of its steps: a push is sent, the same
 * senderId is sent again as a duplicate, the saved notification intent is tapped into AdvanceDino
 * after the game has stopped, and a last push without a campaign step follows. The second test
 * sends a push without the d360 extra, then fills MessagesQueue with messages that each lack one
 * field.
 */
package de.d360.android.sdk.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.rennovia.dinoonfire.AdvanceDino;
import com.rennovia.dinoonfire.App;
import com.rennovia.dinoonfire.Backend;
import com.rennovia.dinoonfire.Device;

import de.d360.android.sdk.v2.push.MessagesQueue;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** Pushes: received once, their actions run, the notification they show, and opening the app from it. */
@RunWith(RobolectricTestRunner.class)
public class CrmPushTest {

    /**
     * Addresses the game's package, sets d360=true and a fixed campaign id, and passes the actions
     * as one JSON string extra; the test sends a duplicate by reusing a senderId.
     */
    static Intent push(String senderId, JSONArray actions) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("com.rennovia.dinoonfire").putExtra("d360", "true")
                .putExtra("senderId", senderId).putExtra("campaignId", "c-9").putExtra("actions", actions.toString());
    }

    @Test
    public void aPushRunsItsActionsOnceAndItsNotificationOpensTheAppWithTheDeeplink() throws Exception {
        // Starting from a reset Backend keeps the exact counts asserted below (one
        // psh_PushReceived, two app_AppOpened) limited to this test.
        Backend.reset();
        App.open();
        // The open must be recorded before pushing, because the later wait for two app_AppOpened
        // events counts this one as the first.
        Device.waitFor(() -> !Backend.events("app_AppOpened").isEmpty());
        Application app = RuntimeEnvironment.getApplication();
        // There are three actions in one push: a notification with a deeplink, a config update
        // that sets the session to 600 seconds, and sdkPing. The wait below uses sdkPing's
        // sdk_Pong event to know the push was handled.
        JSONArray actions = new JSONArray()
                .put(new JSONObject().put("type", "showNotification").put("assetId", "n-1").put("subject", "Dino news")
                        .put("message", "A new egg hatched").put("action", "openDeeplink").put("value", "dino://egg"))
                .put(new JSONObject().put("type", "updateClientConfig").put("configSection", "businessSession")
                        .put("params", new JSONObject().put("sessionTimeSeconds", 600)))
                .put(new JSONObject().put("type", "sdkPing"));

        // Only this first send carries campaignStepId cs-1, which the tap later expects to find on
        // the notification's content intent.
        app.sendOrderedBroadcast(push("push-1", actions).putExtra("campaignStepId", "cs-1"), null);
        Device.waitFor(() -> !Backend.events("psh_PushReceived").isEmpty() && !Backend.events("sdk_Pong").isEmpty());
        // The notification is posted through the SDK's context (under Robolectric each context has its own manager).
        NotificationManager manager = (NotificationManager) D360SdkInternalCore.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, from the single showNotification action.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Dino news", notification.extras.getString(Notification.EXTRA_TITLE));
        // The message is set as both text and big text, so the expanded notification shows it too.
        assertEquals("A new egg hatched", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("A new egg hatched", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // Same senderId again, this time without a campaign step. Waiting for
        // dbg_DuplicatedPushReceived first means the count of one below shows the repeat was
        // dropped, not still in progress.
        app.sendOrderedBroadcast(push("push-1", actions), null);
        Device.waitFor(() -> !Backend.events("dbg_DuplicatedPushReceived").isEmpty());
        assertEquals("a repeated push is dropped", 1, Backend.events("psh_PushReceived").size());
        JSONObject received = Backend.events("psh_PushReceived").get(0).getJSONObject("data");
        assertEquals("push-1", received.getString("senderId"));
        // 600 comes from params.sessionTimeSeconds of the updateClientConfig action.
        assertEquals(600, D360SdkInternalCore.getD360SharedPreferences().getSessionSecondInterval());

        // The player taps it later, with the game in the background.
        App.closeFinished();
        // Pausing, stopping and destroying the game makes the tap start AdvanceDino afresh, which
        // gives the second app_AppOpened.
        App.gameController.pause().stop().destroy();
        // getSavedIntent reads the Intent the PendingIntent wraps without sending it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("the push's campaign step goes with its notification", "cs-1", tap.getStringExtra("campaignStepId"));
        Robolectric.buildActivity(AdvanceDino.class, tap).setup();
        // Two opens means the one from the open at the start plus the one from the tap, so index 1
        // below is the tap's open, the one that carries the deeplink.
        Device.waitFor(() -> !Backend.events("ntf_NotificationClicked").isEmpty() && Backend.events("app_AppOpened").size() == 2);
        assertEquals("n-1", Backend.events("ntf_AppOpenedByNotification").get(0).getJSONObject("data").getString("notificationId"));
        assertEquals("dino://egg", Backend.events("app_AppOpened").get(1).getJSONObject("data").getString("deeplink"));
        boolean delivered = false;
        // Other messages may share the "deeplink" tag, so the loop ORs over all entries instead of
        // checking one.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("deeplink")) {
            delivered |= item.msg.equals("dino://egg");
        }
        assertTrue("the game's deeplink callback got it", delivered);

        // A later notification without a campaign step carries none.
        app.sendOrderedBroadcast(push("push-2", new JSONArray().put(new JSONObject().put("type", "showNotification")
                .put("assetId", "n-2").put("subject", "Dino news").put("message", "Another egg"))), null);
        // Waiting for a count of two makes sure this second push has been handled.
        Device.waitFor(() -> Backend.events("psh_PushReceived").size() == 2);
        manager = (NotificationManager) D360SdkInternalCore.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // This push was sent without a campaign step, so its content intent must carry n-2 as
        // notificationId and no campaignStepId.
        Intent later = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("n-2", later.getStringExtra("notificationId"));
        assertNull(later.getStringExtra("campaignStepId"));
    }

    @Test
    public void aForeignPushReleasesTheWakeLockAndAMessageWithoutSenderBlocksNoOther() throws Exception {
        // This push has sender other-1 and no d360 extra. The wait passes only once a wake lock
        // was taken and is no longer held, so the lock is released even for a push that is not the
        // SDK's.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage("com.rennovia.dinoonfire").putExtra("senderId", "other-1"), null);
        Device.waitFor(() -> ShadowPowerManager.getLatestWakeLock() != null && !ShadowPowerManager.getLatestWakeLock().isHeld());

        // One message lacks a sender id and the other lacks the d360 flag; both pops must return a
        // message, so neither one holds back the other.
        MessagesQueue.addMessageToQueue(new Intent().putExtra("d360", "true"));
        MessagesQueue.addMessageToQueue(new Intent().putExtra("senderId", "push-2"));
        assertNotNull(MessagesQueue.popNextMessageFromQueue());
        assertNotNull(MessagesQueue.popNextMessageFromQueue());
    }
}
