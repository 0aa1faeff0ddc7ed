/*
 * Receives push messages, logs every extra when debug mode is on, and hands only messages whose
 * origin extra is helpshift to Helpshift.
 */
package com.rennovia.sdk.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.helpshift.Helpshift;
import com.rennovia.sdk.logging.CustomLog;

public class HelpshiftGcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only shown in debug mode, but the text is still built on every push.
		CustomLog.d("New GCM data! Action: " + intent.getAction());
        Bundle bundle = intent.getExtras();

        for (String key : bundle.keySet()) {
            Object obj = bundle.get(key);
            CustomLog.d(String.format("%s: %s", key, obj.toString()));
        }
		handleHelpshiftPush(context, intent);
	}
	
	private void handleHelpshiftPush(Context context, Intent intent) {
        String origin = intent.getStringExtra("origin");
        // Checking for null first means a push without an origin extra is ignored rather than
        // throwing.
        if (origin != null && origin.equals("helpshift")) {
            Helpshift.handlePush(context, intent);
        }
    }

}
