/*
 * Checks the CRM SDK's first start after a fresh install. The referrer handed to
 * D360InstallReceiver before the app opens must appear in the only registration request, and the
 * app instance, device and person ids the SDK keeps must share one suffix. It also checks that the
 * game hears the overlay callback exactly once, and that a second open neither registers again nor
 * changes the app instance id.
 */
package de.d360.android.sdk.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.rennovia.dinoonfire.App;
import com.rennovia.dinoonfire.Backend;
import com.rennovia.dinoonfire.Device;

import de.d360.android.sdk.v2.broadcast.D360InstallReceiver;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The CRM SDK's first start: install referrer, registration, the ids it keeps, and no second one. */
@RunWith(RobolectricTestRunner.class)
public class CrmStartTest {

    @Test
    public void firstStartRegistersOnceWithTheReferrerAndKeepsTheIds() throws Exception {
        Backend.reset();
        Device.install();
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is called directly, as the referrer broadcast would call it, before
        // App.open, so that the registration can carry the referrer.
        new D360InstallReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=dino_ads"));
        App.open();
        Device.waitFor(() -> !Backend.received("/v2/app-instances-combined").isEmpty() && !Backend.events("app_AppOpened").isEmpty());

        JSONObject registration = new JSONObject(Backend.received("/v2/app-instances-combined").get(0).getString("body"));
        assertEquals("utm_source=dino_ads", registration.getJSONObject("appInstance").getString("installReferrer"));
        assertEquals("android", registration.getJSONObject("device").getString("os"));
        String appInstance = D360SdkInternalCore.getD360SharedPreferences().getAppInstanceId();
        assertTrue(appInstance.startsWith("ai-"));
        // The three ids share one suffix: for example ai-123 gives dev-123 and per-123, since
        // substring(3) drops "ai-".
        assertEquals("dev-" + appInstance.substring(3), D360SdkInternalCore.getExternalStorage().getDeviceId());
        assertEquals("per-" + appInstance.substring(3), D360SdkInternalCore.getExternalStorage().getPersonId());
        assertEquals(appInstance, Backend.events("app_AppOpened").get(0).getJSONObject("meta").getString("appInstanceId"));
        assertTrue(D360Sdk.isSdkStarted());
        // The sleep and the wait that is always true give late callbacks time to log, so a second
        // overlay message would be caught by the count.
        Thread.sleep(300);
        Device.waitFor(() -> true);
        List<String> isStart = new ArrayList<String>();
        // Only the exact messages "true" and "false" count; other logs under the overlay tag are
        // ignored.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("overlay")) {
            if (item.msg.equals("true") || item.msg.equals("false")) isStart.add(item.msg);
        }
        assertEquals("the game hears once that there is no start overlay", 1, isStart.size());

        App.open();
        Device.waitFor(() -> Backend.events("app_AppOpened").size() >= 1);
        assertEquals("registered once", 1, Backend.received("/v2/app-instances-combined").size());
        assertEquals(appInstance, D360SdkInternalCore.getD360SharedPreferences().getAppInstanceId());
    }
}
