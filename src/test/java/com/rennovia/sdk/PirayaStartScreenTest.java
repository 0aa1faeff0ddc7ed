/*
 * Checks PirayaActivity on its own, with settings parsed from the app's XML resources. With
 * startType 1 it shows the guest, login and social buttons. When it is rebuilt from a saved Bundle
 * that holds those settings while the SDK holds empty ones, it must restore them before the API
 * key check and stay open.
 */
package com.rennovia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.rennovia.sdk.sdk.PirayaSDK;
import com.rennovia.sdk.sdk.SDKSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PirayaStartScreenTest {

    @Test
    public void startTypeOneShowsTheStartScreenButtons() {
        Application app = RuntimeEnvironment.getApplication();
        // The SDK must hold parsed settings before the activity is built, because the screen reads
        // them during setup.
        PirayaSDK.init(new SDKSettings().parseFromXml(app));
        Intent intent = new Intent(app, PirayaActivity.class).putExtra("startType", 1);
        PirayaActivity activity = Robolectric.buildActivity(PirayaActivity.class, intent).setup().get();

        Button play = (Button) activity.findViewById(R.id.btnStartGuest);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals("Login", ((TextView) activity.findViewById(R.id.btnStartLogin)).getText().toString());
        assertTrue(activity.findViewById(R.id.btnFacebookLogin).isShown());
    }

    @Test
    public void aScreenRecreatedAfterItsProcessDiedRestoresTheSettingsFirst() {
        Application app = RuntimeEnvironment.getApplication();
        SDKSettings settings = new SDKSettings().parseFromXml(app);
        Bundle saved = new Bundle();
        // The settings go into the Bundle under the SDKSettings class name, the same key the
        // activity is expected to restore from.
        saved.putSerializable(SDKSettings.class.getName(), settings);
        // Empty settings model a process that lost the SDK's static state, which leaves the saved
        // Bundle as the only place the API key can come from.
        PirayaSDK.init(new SDKSettings());
        Intent intent = new Intent(app, PirayaActivity.class).putExtra("startType", 1);
        PirayaActivity activity = Robolectric.buildActivity(PirayaActivity.class, intent).setup(saved).get();

        assertFalse("the API key is back before it is checked", activity.isFinishing());
        assertEquals(settings.apiKey, PirayaSDK.getApiKey());
    }
}
