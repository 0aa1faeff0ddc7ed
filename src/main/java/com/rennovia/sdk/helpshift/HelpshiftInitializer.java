package com.rennovia.sdk.helpshift;

import android.app.Activity;

import com.helpshift.Helpshift;
import com.rennovia.sdk.logging.CustomLog;
import com.rennovia.sdk.sdk.PirayaSDK;

/**
 * Installs Helpshift with the keys from the SDK settings. Without them support stays off.
 */
public class HelpshiftInitializer {

	public void initHelpshift(Activity activity) {
		String apiKey = PirayaSDK.getApiKeyHelpshift();
		String domain = PirayaSDK.getDomainHelpshift();
		String appId = PirayaSDK.getAppIdHelpshift();
		if (apiKey == null || domain == null || appId == null) {
			CustomLog.w("Helpshift keys are missing, support is not available.");
			return;
		}
		Helpshift.install(activity.getApplication(), apiKey, domain, appId);
	}
}
