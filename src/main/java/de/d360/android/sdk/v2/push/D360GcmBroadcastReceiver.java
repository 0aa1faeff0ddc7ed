/*
 * Receives incoming GCM broadcasts and filters duplicates by the push's senderId extra before any
 * work is done. A push whose ID MessagesQueue has not seen is queued, retargeted to
 * D360GcmIntentService and started under a wake lock. A repeat of an already processed D360 push
 * is only counted and reported. Any other case is cancelled. Both duplicates and cancelled pushes
 * clear the activity and application context held by D360SdkInternalCore.
 */
package de.d360.android.sdk.v2.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import de.d360.android.sdk.v2.D360Events;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

import java.util.HashMap;
import java.util.Map;

public class D360GcmBroadcastReceiver extends WakefulBroadcastReceiver {

  /**
   * Per-sender duplicate counter: set to 0 when a push is first forwarded, and incremented only
   * for IDs already present, so it counts repeats seen by this receiver instance.
   */
  private Map<String, Integer> repeatedMessages = new HashMap<String, Integer>();

  @Override
  public void onReceive(Context context, Intent intent) {
    String logMethodName = "(D360GcmBroadcastReceiver#onReceive()) ";
    D360SdkInternalCore.initFromService(context);
    String senderId = MessagesQueue.getSenderId(intent);
    D360Log.i(logMethodName + "Received message ID: " + senderId);
    boolean resultSet = false;
    boolean cancelIntent = false;
    if (intent != null && context != null) {
      // The duplicate check is keyed on the senderId extra alone, so an unseen intent is queued
      // and forwarded whether or not it carries the d360 flag; the service does that filtering.
      if (!MessagesQueue.wasProcessed(intent)) {
        MessagesQueue.addMessageToQueue(intent);
        ComponentName componentName = new ComponentName(context.getPackageName(),
            D360GcmIntentService.class.getName());
        repeatedMessages.put(senderId, 0);
        // setComponent changes and returns the same intent, so the original broadcast is what
        // reaches the service; the wake lock taken here is released when the service calls
        // completeWakefulIntent.
        startWakefulService(context, (intent.setComponent(componentName)));
        D360Log.i(logMethodName + "Received message ID: " + senderId);
        resultSet = true;
        setResultCode(Activity.RESULT_OK);
      } else if (MessagesQueue.isD360Push(intent)) { //OR IS D360 drop it silently
        if (repeatedMessages.containsKey(senderId)) {
          int repeats = repeatedMessages.get(senderId);
          repeats++;
          repeatedMessages.put(senderId, repeats);
        }
        D360Events.getInstance().dbgDuplicatedPushReceived(senderId);
        D360Log.i(
            logMethodName + "This is D360 push, but I just received it, so I'm ignoring it right now");
        resultSet = true;
        cancelIntent = true;
      }
    }
    // Reached when intent or context is null, or when an already processed intent lacks the d360
    // flag.
    if (!resultSet) {
      // If no result was set, cancel the push notification
      setResultCode(Activity.RESULT_CANCELED);
      cancelIntent = true;
      D360Log.i(logMethodName + "Canceling push message. Not from D360 platform");
    }
    // Set for duplicate D360 pushes and for cancelled ones, never for a forwarded push, whose
    // service sets the application context again.
    if (cancelIntent) {
      D360Log.i(logMethodName + "Clearing app context");
      D360SdkInternalCore.setActivity(null);
      D360SdkInternalCore.setApplicationContext(null);
    }
  }
}
