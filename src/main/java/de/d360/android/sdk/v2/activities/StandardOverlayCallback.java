package de.d360.android.sdk.v2.activities;

import de.d360.android.sdk.v2.interfaces.D360OverlayCallbackInterface;
import de.d360.android.sdk.v2.utils.D360Log;

import org.json.JSONObject;

/**
 * Default callback implementation, which can be used if the host application does not need to
 * execute any special callback operations
 */
public class StandardOverlayCallback implements D360OverlayCallbackInterface {

	/**
	 * Execute method
	 * 
	 * @param ovlConfig
	 * @param action
	 * @param isStartOverlay
	 * @return always true
	 */
	public boolean execute(JSONObject ovlConfig, String action, boolean isStartOverlay) {

		String logMethodName = "(StandardOverlayCallback#execute()) ";
		D360Log.i(logMethodName + "Executed internal default callback");

		return true;
	}

}
