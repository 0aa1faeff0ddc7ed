/*
 * Base activity that reports each lifecycle step of a subclass to D360Sdk and passes window focus
 * changes to the SDK's application state service. On start, pause and stop the SDK is told after
 * the framework callback; on resume and destroy it is told before it.
 */
package de.d360.android.sdk.v2.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import de.d360.android.sdk.v2.D360Sdk;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

/**
 * Convenience implementation of {@link ActionBarActivity} who are automatically tracked by
 * D360 SDK
 */
public abstract class D360ActionBarActivity extends ActionBarActivity {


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
    	
		// The service may be null, so the focus flag is only passed on when the SDK core holds
		// one.
		if (D360SdkInternalCore.getApplicationStateService() != null) {
			
			D360SdkInternalCore.getApplicationStateService().setWindowFocus(hasFocus);
		}
	}	
}
