/*
 * Static helpers that carry out overlay actions. A deeplink is first stored in shared preferences,
 * then popped and handed to the registered deeplink callback by openApp. A URL is opened through
 * an ACTION_VIEW intent started from the application context. The opt-in trigger reuses the
 * deeplink path.
 */
package de.d360.android.sdk.v2.sdk.overlay;

import android.content.Intent;
import android.net.Uri;

import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

public class Actions {

	public static final String ACTION_OPEN_DEEPLINK = "openDeeplink";
	public static final String ACTION_OPEN_URL = "openUrl";
	public static final String ACTION_OPEN_APP = "openApp";
	public static final String ACTION_TRIGGER_OPT_IN = "triggerOptIn";
	public static final String ACTION_NO_ACTION = "noAction";

	/**
	 * Does nothing when preferences are unavailable or the deeplink is null.
	 */
	public static void openDeeplink( String deeplink ) {
		if( D360SdkInternalCore.getD360SharedPreferences() != null
				&& deeplink != null ) {
			D360SdkInternalCore.getD360SharedPreferences().setDeeplink( deeplink );
			D360Log.i( "(Actions#openDeeplink()) Deeplink set: " + deeplink );
			openApp();
		}
	}

	public static void openUrl( String url ) {
		D360Log.i( "(Actions#openUrl()) URL: " + url );
		Intent deeplinkIntent = null;
		if( url != null ) {
			deeplinkIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
			// setFlags replaces any existing flags. NEW_TASK is then added because the activity is
			// started from the application context rather than from an Activity.
			deeplinkIntent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
			deeplinkIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		}
		if( deeplinkIntent != null && D360SdkInternalCore.getApplicationContext() != null ) {
			D360Log.i( "(Actions#openUrl()) Open URL in application context" );
			D360SdkInternalCore.getApplicationContext().startActivity( deeplinkIntent );
		}
	}

	public static void openApp() {
		// With no callback registered, no deeplink is popped.
		if( D360SdkInternalCore.getDeeplinkCallback() != null ) {
			D360SdkInternalCore.getDeeplinkCallback().execute(
					D360SdkInternalCore.popDeeplink() );
		}
	}

	public static void triggerOptIn() {
		// The callback receives the literal string "triggerOptIn" as its deeplink.
		openDeeplink( ACTION_TRIGGER_OPT_IN );
	}
}
