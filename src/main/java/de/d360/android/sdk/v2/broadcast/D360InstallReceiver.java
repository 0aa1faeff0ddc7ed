package de.d360.android.sdk.v2.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.d360.android.sdk.v2.D360Sdk;
import de.d360.android.sdk.v2.net.D360RequestService;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

/**
 * This Receiver is dispatched when the App is installed. It stores the Play Store referrer
 * and hands it over to the request service.
 */
public class D360InstallReceiver extends BroadcastReceiver {

	public static final String INTENT_EXTRA_ACTION = "install:receiver";
	
	/**
	 * Shared by all receiver instances. It is true only while onReceive runs and is cleared on
	 * every exit path, including after an exception.
	 */
	protected static boolean receiverRunning = false;
	
	/**
	 * Set the "running" status of this receiver.
	 * @param running set to true if the receiver is running.
	 */
	public static void setRunning( boolean running ) {
		receiverRunning = running;
		D360Log.i( "(D360InstallReceiver#setRunning()) Invoked and set to "+String.valueOf(running) );
		if ( !isRunning() ) {
			D360Log.i( "(D360InstallReceiver#setRunning()) Now Install Receiver is not running anymore" );
		}
	}

	/**
	 * Get the "running" status of this receiver.
	 * @return true if the receiver is actually running.
	 */
	public static boolean isRunning() {
		boolean running = receiverRunning;
		D360Log.i("(D360InstallReceiver#isRunnning()) Value: "+String.valueOf(running));
		return running; 
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Set before any other work so that isRunning() reports true for the whole of onReceive.
		setRunning( true );
		
		String methodLogName = "(D360InstallReceiver#onReceive())";
		
		// Every install broadcast switches SDK debug logging on.
		D360Sdk.setDebugMode( true );
		
		D360Log.i(methodLogName+"---> Install receiver started");
		
		try {
			D360Log.i(methodLogName+"Install Receiver dispatched");
			
			Bundle bundle = null;
			if (context != null) {
				// initFromService must run before the preferences are read below. With a null
				// context the bundle stays null, so nothing is stored and no service is started.
				D360SdkInternalCore.initFromService( context );
				bundle = intent.getExtras();
			}
			String referrer = null;
			if (null != bundle) {
				if (bundle.containsKey("referrer")) {
					// The key can be present with a null or non-string value. The null is then
					// saved as the referrer, and no service is started.
					referrer = bundle.getString("referrer");
					
					//save referrer in shared preferences
					if (D360SdkInternalCore.getD360SharedPreferences() != null) {
						D360SdkInternalCore.getD360SharedPreferences().setPlayStoreReferrer(referrer);
					}
				}
			}
			
			if ( referrer != null ) {
				D360Log.i(methodLogName+"Referrer: " + referrer);
				Intent requestServiceIntent = new Intent( context, D360RequestService.class );
				// The referrer is not put in this intent. Only the preferences hold it; the extra
				// marks the start as coming from the install receiver.
				requestServiceIntent.putExtra( "action", INTENT_EXTRA_ACTION );
				context.startService( requestServiceIntent );
			}
		
		} catch ( Exception ex ) {
			// Any exception is logged and swallowed, so the broadcast itself never fails.
			D360Log.e(methodLogName+"exception: "+ex.getMessage());
			setRunning( false );
		}
		
		setRunning( false );
		
	}

}
