package de.d360.android.sdk.v2.interfaces;

import org.json.JSONObject;

/**
 * Called when an overlay is clicked or closed. Returning true lets the SDK run the overlay's
 * action.
 */
public interface D360OverlayCallbackInterface {

	public boolean execute(JSONObject ovlConfig, String action, boolean isStartOverlay);
}
