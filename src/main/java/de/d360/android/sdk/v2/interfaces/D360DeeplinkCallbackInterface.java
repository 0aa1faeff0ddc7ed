package de.d360.android.sdk.v2.interfaces;

/**
 * The host app's handler for deeplinks from pushes, notifications and overlays.
 */
public interface D360DeeplinkCallbackInterface {

	public void execute(String deeplink);
}
