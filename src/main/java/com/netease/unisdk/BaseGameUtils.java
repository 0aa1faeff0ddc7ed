package com.netease.unisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Sign-in helpers for GPGUtil: start a failure's resolution, or tell the player what went wrong.
 */
public class BaseGameUtils {

    public static void showActivityResultError(Activity activity, int requestCode, int actResp, int errorDescriptionId) {
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity).setMessage(activity.getString(errorDescriptionId))
                .setNeutralButton(android.R.string.ok, null).show();
    }

    /**
     * Returns true while a resolution runs. Without one, the fallback message is shown; when the
     * resolution can't be sent, the client connects again.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                client.connect();
                return false;
            }
        }
        new AlertDialog.Builder(activity).setMessage(fallbackErrorMessage)
                .setNeutralButton(android.R.string.ok, null).show();
        return false;
    }
}
