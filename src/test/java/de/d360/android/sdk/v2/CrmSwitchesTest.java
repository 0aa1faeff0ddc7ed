/*
 * Sets privacy, test-id and debug switches on D360Sdk before App.open, then checks their effect on
 * the registration body the test Backend received. After the start it subscribes to a test group
 * and checks the event that was sent.
 */
package de.d360.android.sdk.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rennovia.dinoonfire.App;
import com.rennovia.dinoonfire.Backend;
import com.rennovia.dinoonfire.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Settings the host makes before the start: privacy fields, test id, debug mode; then test groups. */
@RunWith(RobolectricTestRunner.class)
public class CrmSwitchesTest {

    @Test
    public void privacyFieldsTestIdDebugModeAndTestGroups() throws Exception {
        Backend.reset();
        // Only HARDWARE_ID is switched on, so carrier fields must stay out of the registration.
        D360Sdk.PrivacyConfig.updateFieldTrackState(D360Sdk.PrivacyConfig.HARDWARE_ID, true);
        D360Sdk.requestForTestId(true);
        D360Sdk.setDebugMode(true);
        App.open();
        Device.waitFor(() -> !Backend.received("/v2/app-instances-combined").isEmpty());

        JSONObject registration = new JSONObject(Backend.received("/v2/app-instances-combined").get(0).getString("body"));
        assertTrue(registration.getJSONObject("device").has("hardwareId"));
        assertFalse("carrier fields stay off", registration.getJSONObject("device").has("mobileCarrierName"));
        // requestForTestId(true) appears as test=1 at once, but the id itself comes later, hence
        // the wait for the test- prefix.
        assertEquals(1, registration.getJSONObject("appInstance").getInt("test"));
        assertTrue(D360Sdk.PrivacyConfig.isFieldTracked(D360Sdk.PrivacyConfig.HARDWARE_ID));
        Device.waitFor(() -> D360Sdk.getTestId() != null && D360Sdk.getTestId().startsWith("test-"));
        // Debug mode is what makes the SDK log under the D360SDK tag.
        assertFalse(ShadowLog.getLogsForTag("D360SDK").isEmpty());
        assertTrue(D360Sdk.isSdkStarted());
        assertFalse(D360Sdk.isOverlayVisible());

        D360Sdk.subscribeToTestGroup("beta");
        Device.waitFor(() -> !Backend.events("test_SubscribeToTestGroup").isEmpty());
        assertEquals("beta", Backend.events("test_SubscribeToTestGroup").get(0).getJSONObject("data").getString("groupName"));
    }
}
