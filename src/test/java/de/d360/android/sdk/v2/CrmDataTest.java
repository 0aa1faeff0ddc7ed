/*
 * Checks, against a backend that records every request, three things. Opening the app registers
 * for push and patches the app instance with the token. CRM data updates for a person and a device
 * reach their own endpoints, while an unknown target sends nothing. Stale device and app hashes
 * bring fresh hardware and app-instance reports on the next open. The patch helper reads the first
 * recorded request for a path, so each wait must come before it reads.
 */
package de.d360.android.sdk.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.rennovia.dinoonfire.App;
import com.rennovia.dinoonfire.Backend;
import com.rennovia.dinoonfire.Device;

import de.d360.android.sdk.v2.storage.ExternalStorage;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Push registration, CRM data updates and the automatic hardware and app-instance reports. */
@RunWith(RobolectricTestRunner.class)
public class CrmDataTest {

    /**
     * Takes the first request recorded under the path, asserts it carried the PATCH method
     * override and parses its body; if nothing was recorded yet, get(0) fails.
     */
    private static JSONObject patch(String path) throws Exception {
        JSONObject request = Backend.received(path).get(0);
        assertEquals("PATCH", request.getJSONObject("headers").getString("x-http-method-override"));
        return new JSONObject(request.getString("body"));
    }

    @Test
    public void pushRegistrationDataUpdatesAndReports() throws Exception {
        Backend.reset();
        App.open();
        Device.waitFor(() -> !Backend.received("/v2/app-instances/ai-").isEmpty());
        // The greedy pattern drops everything up to the last "ai-", so a path ending "ai-42" gives
        // "42", and the person and device requests must then go to per-42 and dev-42.
        String n = Backend.received("/v2/app-instances/ai-").get(0).getString("path").replaceAll(".*ai-", "");
        JSONObject optIn = patch("/v2/app-instances/ai-" + n);
        assertEquals("1", optIn.getString("pushEnabled"));
        assertEquals(optIn.getString("gcmToken"), D360SdkInternalCore.getD360SharedPreferences().getGcmRegistrationId());
        // The stubbed GoogleCloudMessaging.register builds its ids with the "APA91b" prefix.
        assertTrue(optIn.getString("gcmToken").startsWith("APA91b"));

        // With the ids wiped from external storage, they come back from the preferences.
        ExternalStorage.removeDirs();
        assertFalse(new File(Environment.getExternalStorageDirectory() + ExternalStorage.DATA_DIR).exists());

        D360Sdk.updateCrmData("person", "nickname", "Rex");
        D360Sdk.updateCrmData("DEVICE", new JSONObject().put("color", "green"));
        // "pet" is no known target, and the assertion further down shows nothing went to /v2/pet;
        // absence can't be waited for, so the wait covers only person and device.
        D360Sdk.updateCrmData("pet", "name", "ignored");
        Device.waitFor(() -> !Backend.received("/v2/persons/per-" + n).isEmpty() && !Backend.received("/v2/devices/dev-" + n).isEmpty());
        assertEquals("Rex", patch("/v2/persons/per-" + n).getString("nickname"));
        assertEquals("green", patch("/v2/devices/dev-" + n).getString("color"));
        assertTrue(Backend.received("/v2/pet").isEmpty());

        // A changed device or app version is reported when the app is next opened.
        App.closeFinished();
        App.gameController.pause().stop();
        // Clearing the recordings lets get(0) in patch read the new hardware report rather than
        // the earlier color update.
        Backend.reset();
        // Hashes that can't match the current device and app make both look changed on the next
        // open.
        D360SdkInternalCore.getD360SharedPreferences().setDeviceInfoHash("an older device");
        D360SdkInternalCore.getD360SharedPreferences().setAppInstanceHash("an older version");
        App.open();
        Device.waitFor(() -> !Backend.received("/v2/devices/dev-" + n).isEmpty() && !Backend.received("/v2/app-instances/ai-" + n).isEmpty());
        JSONObject hardware = patch("/v2/devices/dev-" + n);
        assertEquals("dev-" + n, hardware.getString("id"));
        assertEquals("android", hardware.getString("os"));
        assertTrue(patch("/v2/app-instances/ai-" + n).getString("appVersion").startsWith("1.0"));
    }
}
