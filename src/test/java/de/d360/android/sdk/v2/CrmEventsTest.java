/*
 * Sends custom events through the SDK's persistent request queue, against a backend that the
 * offline call can switch to failing with a given status. The main test covers several cases. An
 * event tracked before the first start reaches the server is dropped. A failed send is retried
 * with its error count. A badly formed name is never sent. A reply without a body removes the
 * message from the queue. Turning tracking off stops events. Two smaller tests check chunked reply
 * decoding and how a queued message's status follows its response codes.
 */
package de.d360.android.sdk.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import com.rennovia.dinoonfire.App;
import com.rennovia.dinoonfire.Backend;
import com.rennovia.dinoonfire.Device;

import de.d360.android.sdk.v2.net.RequestUtils;
import de.d360.android.sdk.v2.storage.SQLHelper;
import de.d360.android.sdk.v2.storage.db.model.QueueMessageModel;
import de.d360.android.sdk.v2.storage.db.mapping.RequestQueueTableDefinition;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

/** Custom events through the persistent request queue, its retries, and the switch that stops them. */
@RunWith(RobolectricTestRunner.class)
public class CrmEventsTest {

    /**
     * Asks the backend for its whole request log and returns true once a request marked dropped
     * names the event in its body; the quotes keep "ev_Quest" from matching "ev_QuestDone".
     */
    private static boolean refused(String event) throws Exception {
        JSONArray all = new JSONArray(Backend.call("GET", "requests", null));
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (r.optBoolean("dropped") && r.getString("body").contains("\"" + event + "\"")) return true;
        }
        return false;
    }

    @Test
    public void customEventsGoThroughTheQueueAndAFailedSendIsRetriedWithItsErrorCount() throws Exception {
        Backend.reset();
        // With every reply a 503, the first start can't be received, so LevelUp is tracked before
        // any start reached the server.
        Backend.call("POST", "offline?count=1000&status=503", "");
        App.open();
        D360Sdk.trackEventWithParameters("LevelUp", new JSONObject().put("level", 3));
        Thread.sleep(500);
        // Runs the services started so far, so the assertion sees whatever they would have sent.
        Device.runStartedServices();
        assertTrue("nothing goes out before the first start is received", Backend.received("/v2/events").isEmpty());

        Backend.call("POST", "offline?count=0", "");
        App.open();
        // Back online, exactly one opened event and one app-instance request must arrive.
        Device.waitFor(() -> Backend.events("app_AppOpened").size() == 1 && Backend.received("/v2/app-instances/").size() == 1);

        Backend.call("POST", "offline?count=1000&status=503", "");
        D360Sdk.trackEventWithParameters("Purchase", new JSONObject().put("name", "sword"));
        D360Sdk.trackEventWithParameters("buy_item", new JSONObject());
        // The dropped Purchase proves a first attempt was made and failed before the backend comes
        // back.
        Device.waitFor(() -> refused("ev_Purchase"));
        Backend.call("POST", "offline?count=0", "");
        // The queue stores its retry time to the minute, so the retry comes in the next minute.
        Device.waitFor(70, () -> {
            // Each poll calls onResume again, and the wait ends once exactly one Purchase reached
            // the backend.
            D360Sdk.onResume(App.game);
            return Backend.events("ev_Purchase").size() == 1;
        });

        JSONObject purchase = Backend.events("ev_Purchase").get(0);
        assertEquals("sword", purchase.getJSONObject("data").getString("name"));
        assertTrue("the retry says how often it failed", purchase.getJSONObject("meta").getInt("errorCnt") >= 1);
        assertTrue("an event before the first start is dropped", Backend.events("ev_LevelUp").isEmpty());
        // buy_item is lower case with an underscore, unlike the accepted names.
        assertTrue("a name against the convention is not sent", Backend.events("ev_buy_item").isEmpty());

        // A reply without a body, such as 204, counts as sent, and the message leaves the queue.
        Backend.call("POST", "offline?count=1&status=204", "");
        D360Sdk.trackEventWithParameters("LevelDone", null);
        // Both must hold: the backend logged the 204 reply, and no queue row's payload still holds
        // ev_LevelDone, so the message was deleted rather than kept for a retry.
        Device.waitFor(() -> refused("ev_LevelDone")
                && DatabaseUtils.queryNumEntries(SQLHelper.getInstance().getDatabase(), RequestQueueTableDefinition.TABLE_NAME,
                        RequestQueueTableDefinition.COLUMN_PAYLOAD + " LIKE ?", new String[] {"%ev_LevelDone%"}) == 0);

        D360Sdk.setTrackEventsState(false, true);
        D360Sdk.trackEventWithParameters("Quest", null);
        // Even with tracking off, one sdk_SdkDoNotTrack event goes out.
        Device.waitFor(() -> Backend.events("sdk_SdkDoNotTrack").size() == 1);
        Thread.sleep(300);
        Device.runStartedServices();
        assertTrue("tracking is off", Backend.events("ev_Quest").isEmpty());
    }

    @Test
    public void aReplyIsDecodedWholeThoughItIsReadInChunks() throws Exception {
        // 4095 one-byte 'a's plus a two-byte é make 4097 bytes, so a 4096-byte boundary falls
        // inside the é.
        String reply = new String(new char[4095]).replace('\0', 'a') + "\u00e9";
        assertEquals(reply, RequestUtils.getResponseAsString(new ByteArrayInputStream(reply.getBytes("UTF-8"))));
    }

    @Test
    public void aMessageGivesUpAfterFifteenFailures() {
        QueueMessageModel message = new QueueMessageModel();
        message.setPayload("{\"meta\":{\"name\":\"ev_Quest\"}}");
        // With MAX_ERROR_COUNT at 15, this gives 14 failures, and the payload's meta counts each
        // as errorCnt.
        for (int i = 0; i < QueueMessageModel.MAX_ERROR_COUNT - 1; i++) {
            message.setResponseCode(503);
        }
        assertEquals(QueueMessageModel.STATUS_ERROR, message.getStatus());
        assertTrue(message.getPayload().contains("\"errorCnt\":14"));
        // The fifteenth failure makes the message not sendable.
        message.setResponseCode(500);
        assertEquals(QueueMessageModel.STATUS_NOT_SENDABLE, message.getStatus());
        // A 201 still marks it sent afterwards.
        message.setResponseCode(201);
        assertEquals(QueueMessageModel.STATUS_SENT, message.getStatus());
    }
}
