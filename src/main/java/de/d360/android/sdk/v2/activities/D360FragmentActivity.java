/*
 * Forwards each lifecycle step of the host activity to D360Sdk, and reports window focus changes
 * to the SDK's application state service.
 */
package de.d360.android.sdk.v2.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import de.d360.android.sdk.v2.D360Sdk;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

/**
 * Base FragmentActivity which notifies the D360 SDK about lifecycle events and window focus
 * changes.
 */

public abstract class D360FragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		D360Sdk.onStart(this);
	}

	@Override
	protected void onResume() {
		// The SDK hears of resume and destroy before the framework's own handling runs, but of
		// start, pause and stop only after it.
		D360Sdk.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		D360Sdk.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		D360Sdk.onStop(this);
	}

	@Override
	protected void onDestroy() {
		D360Sdk.onDestroy(this);
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// Focus changes are dropped while no state service is set.
		if (D360SdkInternalCore.getApplicationStateService() != null) {
			D360SdkInternalCore.getApplicationStateService().setWindowFocus(hasFocus);
		}
	}

}
