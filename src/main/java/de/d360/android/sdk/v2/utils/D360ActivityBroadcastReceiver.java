/*
 * Handles a broadcast in two independent steps. If the extras carry both "LAUNCH_TYPE" and
 * "overlayId" and the type is "TEST_OVERLAY", it starts the overlay display activity with that
 * overlay id. Then, for every broadcast, it takes one pending deeplink from the core and hands it
 * to the deeplink callback.
 */
package de.d360.android.sdk.v2.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.d360.android.sdk.v2.activities.D360DisplayOverlayActivity;

/**
 * Class that receives broadcast for opening test overlay activity and displays it on top
 */
public class D360ActivityBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        D360Log.i("(D360ActivityBroadcastReceiver#onReceive()) Received intent: " + (intent.getExtras() != null ? intent.getExtras().toString() : "no extras in intent"));
        String launchType = null;
        int overlayId = 0;
        Bundle bundle = intent.getExtras();
        // Both keys must be present. If either is missing, launchType stays null and no overlay is
        // started.
        if (bundle != null && bundle.containsKey("LAUNCH_TYPE") && bundle.containsKey("overlayId")) {
            launchType = bundle.getString("LAUNCH_TYPE");
            overlayId = bundle.getInt("overlayId");
        }

        if (launchType != null && launchType.equals("TEST_OVERLAY")) {
            Intent overlayIntent = new Intent(context, D360DisplayOverlayActivity.class);
            // Android requires this flag when an activity is started from a context that is not an
            // Activity, as a receiver's context usually is.
            overlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            overlayIntent.putExtra("overlayId", overlayId);
            context.startActivity(overlayIntent);
        }

        // Check if there is a deeplink in queue and execute it
        String deeplink = D360SdkInternalCore.popDeeplink();
        if (deeplink != null) {
            D360SdkInternalCore.getDeeplinkCallback().execute(deeplink);
        }
    }
}
