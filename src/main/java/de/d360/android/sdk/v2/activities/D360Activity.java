/*
 * Plain-Activity counterpart of the action bar base class: every lifecycle callback is forwarded
 * to D360Sdk with this activity. The SDK sees resume and destroy before the framework does, and
 * start, pause and stop after it.
 */
package de.d360.android.sdk.v2.activities;

import android.app.Activity;
import android.os.Bundle;

import de.d360.android.sdk.v2.D360Sdk;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

/**
 * Convenience implementation of {@link Activity} who are automatically tracked by
 * D360 SDK
 */
public abstract class D360Activity extends Activity {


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
    	
		// A null service is skipped, so focus changes are dropped until the SDK core provides one.
		if (D360SdkInternalCore.getApplicationStateService() != null) {
			
			D360SdkInternalCore.getApplicationStateService().setWindowFocus(hasFocus);
		}
	}	
}
