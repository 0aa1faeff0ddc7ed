/*
 * Registers the device with GCM and reports the registration ID as a push opt-in.
 * dispatchRegistrationService only starts D360RequestService with the "gcm:register" action;
 * registerDeviceInService does the work. It runs only if Play Services are available, no
 * registration ID is stored yet, an app instance ID exists and no other registration is running.
 * The GoogleCloudMessaging instance and the context are static and cached across calls, the
 * context coming from the constructor or from D360SdkInternalCore.
 */
package de.d360.android.sdk.v2.push;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.d360.android.sdk.v2.net.D360RequestService;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

import java.io.IOException;

/**
 * Registers the device with GCM servers.
 */
public class GcmService {

  /**
   * Set before the blocking register call and cleared after it, since both catch blocks fall
   * through to the reset, so overlapping calls return without registering.
   */
  public static boolean REGISTRATION_RUNNING = false;

  public static final String INTENT_ACTION = "gcm:register";
  /**
   * Created once from the cached context and reused; if context is null at that point,
   * registration is skipped until a later call.
   */
  private static GoogleCloudMessaging gcm = null;
  private static Context context = null;

  /**
   * Seeds the static context only when the core already has one; otherwise it is left as is.
   */
  public GcmService() {
    if (D360SdkInternalCore.getApplicationContext() != null) {
      context = D360SdkInternalCore.getApplicationContext();
    }
  }

  /**
   * Starts D360RequestService with the GCM registration action.
   */
  public static void dispatchRegistrationService() {
    // Does nothing while the core has no application context.
    if (D360SdkInternalCore.getApplicationContext() != null) {
      Intent intent =
          new Intent(D360SdkInternalCore.getApplicationContext(), D360RequestService.class);
      intent.putExtra("action", INTENT_ACTION);
      D360SdkInternalCore.getApplicationContext().startService(intent);
    }
  }

  /**
   * Registers the device with GCM servers and sends the push opt-in with the received registration ID.
   */
  public static void registerDeviceInService() {
    // Skips silently without Play Services or once a registration ID is stored, so registration is
    // attempted only until an ID is kept.
    if (checkPlayServices()) {
      if (D360SdkInternalCore.getD360SharedPreferences() != null &&
          !D360SdkInternalCore.getD360SharedPreferences().hasGcmRegistrationId()) { // First request registration Id to GCM
        boolean hasAppInstance =
            D360SdkInternalCore.getD360SharedPreferences().hasAppInstanceId();
        String logPrefix = "(GcmService#registerDeviceInService()) ";
        // Falls back to the core's current context if none was cached.
        if (context == null) context = D360SdkInternalCore.getApplicationContext();
        if (context == null) {
          logPrefix += "Context is NULL!!! ";
        }
        if (hasAppInstance) { // Registration starts only if we have an application instance
          if(!REGISTRATION_RUNNING) { //If a registration is already running no need to continue
            REGISTRATION_RUNNING = true; //Set that registration has started
            String sender = D360SdkInternalCore.getGcmSender();
            // The else log is written both when gcm is already cached and when context is null.
            if (gcm == null && context != null) {
              gcm = GoogleCloudMessaging.getInstance(context);
            } else {
              logPrefix += " GCM Instance not null OR Context instance NULL. ";
            }
            try {
              if (sender != null && gcm != null) {
                // Blocks until GCM answers, so this must not run on the main thread.
                String regId = gcm.register(sender);
                logPrefix += "Device registered, registration ID is: " + regId + "\n";
                // Without an events service the opt-in is not sent, and the error log is written
                // as for a null ID.
                if (regId != null && D360SdkInternalCore.getEventsService() != null) {
                  D360SdkInternalCore.getEventsService().pshPushOptInUpdate(regId); //Send push opt in to the server
                } else {
                  D360Log.e("regId is null. Can't register device to GCM service for " + sender + " sender ID");
                }
              } else {
                logPrefix += "Device not registered: No senderId OR GCM Instance is null. ";
              }
            } catch (IOException e) {
              D360Log.e("(GcmService#registerDeviceInService()) IOException while registering device to GCM: " + e.getMessage());
            } catch (Exception e) {
              D360Log.e("(GcmService#registerDeviceInService()) Exception while registering device to GCM: " + e.getMessage());
              D360Log.handleException(e);
            }
            REGISTRATION_RUNNING = false;
          }
        } else {
          logPrefix += "No appInstance id. ";
        }
        // Log fragments gathered along the way are written once here, at debug level.
        D360Log.d(logPrefix);
      }
    }
  }

  /**
   * Checks whether the Google Play Services are available on the device.
   */
  public static boolean checkPlayServices() {
    // Starts at SERVICE_MISSING, so any exception, such as one from a null context, makes this
    // return false.
    Context context = D360SdkInternalCore.getApplicationContext();
    int resultCode = ConnectionResult.SERVICE_MISSING;
    try {
      resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    } catch (Exception e) {
      D360Log.handleException(e);
      D360Log.e("(GcmService#checkPlayServices()) Check for play services failed");
    }
    if (resultCode == ConnectionResult.SUCCESS) {
      return true;
    } else {
      return false;
    }
  }
}
