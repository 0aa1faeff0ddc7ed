/*
 * Handles pushes forwarded by D360GcmBroadcastReceiver on the IntentService worker thread.
 * Non-D360 pushes are only logged. A regular GCM message is removed from MessagesQueue and its
 * "actions" JSON, with sender and campaign IDs, is handed to ActionsParser. A second path,
 * extractPushActions, dispatches each action by type through resolveAction to overlay download and
 * display, a pong event or a status bar notification, then recursively drains the rest of the
 * queue. Static senderId, version and notificationId carry the current push's values to static
 * getters. Every handled intent releases the receiver's wake lock.
 */
package de.d360.android.sdk.v2.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.d360.android.sdk.v2.D360Events;
import de.d360.android.sdk.v2.net.FileDownloader;
import de.d360.android.sdk.v2.net.RequestUtils;
import de.d360.android.sdk.v2.parsers.ActionsParser;
import de.d360.android.sdk.v2.parsers.AssetActionsParser;
import de.d360.android.sdk.v2.parsers.StatusBarNotificationParser;
import de.d360.android.sdk.v2.sdk.D360Config;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;
import de.d360.android.sdk.v2.utils.LockManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class D360GcmIntentService extends IntentService {

  /**
   * Broadcast action used to ask a foreground app to show a downloaded overlay.
   */
  public static final String NOTIFY_VIEW = "de.d360.android.sdk.v2.activities.receiver";

  /**
   * Values of an action's "type" field; resolveAction dispatches on them ignoring case, but
   * captures notificationId only on an exact match.
   */
  public static final String TYPE_PING_PONG_ACTION = "sdkPing";
  public static final String TYPE_DISPLAY_OVERLAY_NOW = "displayOverlayNow";
  public static final String TYPE_DISPLAY_OVERLAY = "displayOverlay";
  public static final String TYPE_SHOW_NOTIFICATION = "showNotification";

  public static final String LAUNCH_TYPE_PUSH_NOTIFICATION = "PUSH_NOTIFICATION";
  public static final String LAUNCH_TYPE_PUSH = "PUSH";
  public static final String LAUNCH_TYPE_TESTOVERLAY = "TEST_OVERLAY";
  /**
   * Extra key for the launch type; fillIntentSharedData stores LAUNCH_TYPE_TESTOVERLAY under it.
   */
  public static final String LAUNCH_TYPE_STRING = "LAUNCH_TYPE";

  public static final String PARAMETER_OVERLAY_FILENAME = "overlayFilename";
  public static final String PARAMETER_SENDER_ID = "senderId";

  /**
   * Static, so values from the last handled push stay readable through the getters after the
   * intent is done; senderId and version are set per D360 push, notificationId by resolveAction.
   */
  private static String deeplink = null;
  private static String senderId = null;
  private static String version = null;
  private static String notificationId = null;
  /**
   * Last showNotification action seen; displayNotification turns false when an overlay image can't
   * be downloaded, which suppresses that notification.
   */
  private JSONObject notification = null;
  private boolean displayNotification = true;
  private final String FIELD_OVERLAY_URI = "assetUrl";

  public D360GcmIntentService() {
    // The GCM sender ID serves as the IntentService name, which only names the worker thread.
    super(D360SdkInternalCore.getGcmSender());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Extras are logged for every push, D360 or not, before the platform check.
    boolean is360Platform = MessagesQueue.isD360Push(intent);
    D360SdkInternalCore.setApplicationContext(this);
    Bundle extrasTest = intent.getExtras();
    if (extrasTest != null) {
      for (String key : extrasTest.keySet()) {
        D360Log.i("(D360GcmIntentService#onHandleIntent()) " + key + ": " + (extrasTest.get(key).toString()));
      }
    } else {
      D360Log.e("(D360GcmIntentService#onHandleIntent()) no extras");
    }
    if (!is360Platform) {
      D360Log.i(
          "(D360GcmIntentService#onHandleIntent()) Received push not from 360 Dialog platform. Not parsing");
    } else {
      // IntentService handles one intent at a time, so these statics describe the push now being
      // handled.
      senderId = MessagesQueue.getSenderId(intent);
      version = MessagesQueue.getVersion(intent);
      Bundle extras = intent.getExtras();
      GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
      // Only MESSAGE_TYPE_MESSAGE is parsed; send-error and deleted types are logged, and empty
      // extras skip all of it.
      String messageType = gcm.getMessageType(intent);
      if (extras != null && !extras.isEmpty()) {
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
          // This should not happen, a push never comes to us as send error
          D360Log.e(
              "(D360GcmIntentService#onHandleIntent()) Message type send error received from GCM");
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
          // Messages deleted by GCM services
          D360Log.e(
              "(D360GcmIntentService#onHandleIntent()) Message deleted error received from GCM");
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
          // Parse push data
          try {
            // Removes the queued copy so popNextMessageFromQueue can't return it again; the
            // returned intent is ignored and this intent's own extras are parsed. Its ID stays in
            // the processed list, so a redelivery is still a duplicate.
            MessagesQueue.popMessageFromQueue(senderId);
            parseActions(extras);
          } catch (Exception e) {
            // Any parsing failure is caught here so control still reaches completeWakefulIntent.
            D360Log.e("(D360GcmIntentService#onHandleIntent()) Exception while getting push data: "
                + e.getMessage());
          }
        }
      }
    }
    // Release the wake lock provided by the WakefulBroadcastReceiver, whatever the push was.
    D360GcmBroadcastReceiver.completeWakefulIntent(intent);
  }

  /**
   * The local senderId shadows the static field and is read from the bundle. If "actions" fails to
   * parse, actionsArray stays null and nothing is handed on; absent IDs go to the parser as null.
   */
  private void parseActions(Bundle bundle) {
    String logMethodName = "(D360GcmIntentService#parseActions()) ";
    JSONArray actionsArray = null;
    String senderId = null;
    String campaignId = null;
    String campaignStepId = null;
    if (bundle != null) {
      String actions = bundle.getString("actions");
      try {
        actionsArray = new JSONArray(actions);
      } catch (JSONException e) {
        D360Log.e(logMethodName + "Invalid actions payload!");
      }
      if (bundle.containsKey("senderId")) {
        senderId = bundle.getString("senderId");
      }
      if (bundle.containsKey("campaignId")) {
        campaignId = bundle.getString("campaignId");
      }
      if (bundle.containsKey("campaignStepId")) {
        campaignStepId = bundle.getString("campaignStepId");
      }
    }

    if (actionsArray != null) {
      ActionsParser actionsParser = new ActionsParser(actionsArray);
      actionsParser.setActionsReceivedByPush(true);
      actionsParser.setSenderId(senderId);
      actionsParser.setCampaignId(campaignId);
      actionsParser.setCampaignStepId(campaignStepId);
      actionsParser.parse();
    }
  }

  /**
   * notification and displayNotification are not reset here, so an earlier message's values carry
   * into the next recursion. Each queued message adds one stack frame.
   */
  private void extractPushActions(Bundle bundle) {
    D360Log.d("(D360GcmIntentService#extractPushActions()) Received Bundle object: "
        + bundle.toString());
    String actionsArray = (String) bundle.get("actions");
    JSONArray actions = null;
    if (actionsArray != null && !actionsArray.equals("")) {
      // Escaped slashes are unescaped first, so "a\/b" becomes "a/b".
      actionsArray = actionsArray.replace("\\/", "/");
      try {
        actions = new JSONArray(actionsArray);
      } catch (JSONException e) {
        D360Log.e(
            "(D360GcmIntentService#extractPushActions()) Invalid actions array given: " + actionsArray);
      }
    }
    if (actions != null) {
      for (int i = 0; i < actions.length(); i++) {
        try {
          // A malformed element is logged by index and skipped; later actions still run.
          JSONObject action = actions.getJSONObject(i);
          resolveAction(action);
          D360Log.i(
              "(D360GcmIntentService#extractPushActions()) Resolve action: " + action.toString());
        } catch (JSONException e) {
          D360Log.e("(D360GcmIntentService#extractPushActions()) Action #"
              + i
              + " from payload is invalid formatted");
        }
      }
    }
    if (notification != null && displayNotification) {
      StatusBarNotificationParser statusBarNotification =
          new StatusBarNotificationParser(this, notification, senderId);
      statusBarNotification.sendNotification();
    }

    // Continues with whichever queued intent the HashMap iterates first, which need not be the
    // earliest received.
    Intent nextIntent = MessagesQueue.popNextMessageFromQueue();
    if (nextIntent != null) {
      Bundle nextBundle = nextIntent.getExtras();
      extractPushActions(nextBundle);
    }
  }

  /**
   * The type constants differ even ignoring case, so at most one branch runs; unknown types do
   * nothing. If reading "id" throws, the type already read is still dispatched.
   */
  private void resolveAction(JSONObject action) {
    if (action != null) {
      String type = null;
      try {
        if (action.has("type")) type = action.getString("type");
        // Exact match here, unlike the case-insensitive checks below: "ShowNotification" sets
        // notification but not notificationId.
        if (type != null && type.equals(TYPE_SHOW_NOTIFICATION) && action.has("id"))
          notificationId = action.getString("id");

        D360Log.i("(D360GcmIntentService#resolveAction()) " + action.toString());
      } catch (JSONException e) {
        // Invalid formatted action data is logged, but not treated as fatal
        D360Log.e("(D360GcmIntentService#resolveAction()) Action in invalid format");
      }

      if (type != null) {
        D360Log.i("(D360GcmIntentService#resolveAction()) Type = " + type);
        if (type.equalsIgnoreCase(TYPE_SHOW_NOTIFICATION)) {
          notification = action;
        }
        if (type.equalsIgnoreCase(TYPE_DISPLAY_OVERLAY_NOW)) {
          displayOverlayNow(action);
        }
        if (type.equalsIgnoreCase(TYPE_DISPLAY_OVERLAY)) {
          // Scheduled overlays are displayed immediately as well
          displayOverlayNow(action);
        }
        if (type.equalsIgnoreCase(TYPE_PING_PONG_ACTION)) {
          sendPongEvent();
        }
      }
    }
  }

  /**
   * Defaults: when "now", timeout 0, empty IDs. A JSONException stops reading the remaining fields
   * but keeps those read before it.
   */
  private void displayOverlayNow(JSONObject action) {
    String overlayUri = null;
    String when = "now";
    long indirectTimeout = 0;
    String overlayId = "";
    String campaignId = "";
    String campaignStepId = "";

    if (action != null) {
      try {
        if (action.has(FIELD_OVERLAY_URI))
          overlayUri = action.getString(FIELD_OVERLAY_URI);
        if (action.has("when"))
          when = action.getString("when");
        if (action.has("indirectOpenTime"))
          indirectTimeout = action.getInt("indirectOpenTime");
        if (action.has("overlayId"))
          overlayId = action.getString("overlayId");
        if (action.has("campaignId"))
          campaignId = action.getString("campaignId");
        if (action.has("campaignStepId"))
          campaignStepId = action.getString("campaignStepId");
      } catch (JSONException e) {
        // Invalid formatted overlay data is logged, but not treated as fatal
        D360Log.e("(D360GcmIntentService#displayOverlayNow()) Can't get assetUri");
      }
    }

    String response = null;
    JSONObject dataObject = null;
    JSONObject events = null;
    String imageUrl = null;
    String imgFilePath = null;
    // The recipient is added even when overlayUri is null, but the request runs only for a
    // non-null URI.
    String assetUrl = D360Config.addRecipientToOverlayUri(overlayUri);
    if (overlayUri != null) response = RequestUtils.request(assetUrl, "GET", null);

    if (response != null) {
      try {
        JSONObject responseObject = new JSONObject(response);

        // Expects {"data":{"dedicatedImage":...,"events":{...}}}. If "events" is missing,
        // getJSONObject throws after imageUrl is set, so the image is still downloaded but events
        // stays null and nothing is displayed.
        if (responseObject.has("data")) dataObject = responseObject.getJSONObject("data");

        if (dataObject != null && dataObject.has("dedicatedImage")) {
          imageUrl = dataObject.getString("dedicatedImage");
          events = dataObject.getJSONObject("events");
        }
      } catch (JSONException e) {
        D360Log.d(
            "(D360GcmIntentService#displayOverlayNow()) JSON response invalid parsed");
      }
    }

    // Also rejects the literal text "null", which getString yields for a JSON null.
    if (imageUrl != null && !imageUrl.equals("null")) {
      imgFilePath = (new FileDownloader(imageUrl).download());
    }

    if (imgFilePath != null) {
      D360Events.getInstance().ovlOverlayDownloaded(
          assetUrl, overlayId, campaignId, campaignStepId, senderId, notificationId, null);
    } else {
      // A failed download suppresses the status bar notification for this message and any later
      // one drained in the same recursion.
      displayNotification = false;
    }
    // The asset is saved whatever the download result, possibly with a null path; the returned
    // long id is narrowed to int.
    AssetActionsParser assetParser = new AssetActionsParser(
        imgFilePath, events, when, indirectTimeout, senderId, campaignId, campaignStepId,
        notificationId, overlayId);
    int id = (int) assetParser.saveAsset();
    // Immediate display needs a downloaded image, no visible overlay, events and when equal to
    // "now" ignoring case; otherwise the overlay is only saved.
    if (imgFilePath != null && !LockManager.isOverlayVisible() && events != null && when.equalsIgnoreCase("now")) {
      // In the background the app's launch activity is started in a new task, and only for a
      // positive saved id, which is also stored in shared preferences.
      if (!D360SdkInternalCore.getApplicationStateService().isApplicationInForeground()) {
        D360Log.d("(D360GcmIntentService#displayOverlayNow()) Start new task");
        PackageManager manager = this.getPackageManager();
        if (manager != null) {
          if (id > 0) {
            Intent intent =
                manager.getLaunchIntentForPackage(this.getPackageName());
            if (intent != null) {
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // We need the FLAG_ACTIVITY_NEW_TASK, since the Intent
              // can be called from outside an Activity context
              intent = fillIntentSharedData(intent, id);
              D360SdkInternalCore.getD360SharedPreferences().setOverlayId(id);
              getApplication().startActivity(
                  intent);
            }
          }
        }
      } else {
        // In the foreground an application context is also required; the receiver clears it for
        // duplicate pushes, while onHandleIntent sets it to this service.
        if (D360SdkInternalCore.getApplicationStateService().isApplicationInForeground() &&
            D360SdkInternalCore.getApplicationContext() != null) {
          D360Log.d(
              "(D360GcmIntentService#displayOverlayNow()) Start intent in current running app context");
          Intent intent = new Intent(NOTIFY_VIEW);
          intent = fillIntentSharedData(intent, id);
          if (D360SdkInternalCore.getActivity() != null) {
            D360Log.d(
                "(D360GcmIntentService#displayOverlayNow()) Sending broadcast using current visible activity");
            D360SdkInternalCore.getActivity().sendBroadcast(intent);
          } else {
            D360Log.d(
                "(D360GcmIntentService#displayOverlayNow()) Regular sendBroadcast invocation");
            sendBroadcast(intent);
          }
        }
      }
    }
  }

  /**
   * Uses the static senderId of the push being handled.
   */
  private void sendPongEvent() {
    // The events service may not be available yet, so check it for null
    if (D360SdkInternalCore.getEventsService() != null) {
      D360SdkInternalCore.getEventsService().dbgSendPongEvent(senderId);
      D360Log.i("(D360GcmIntentService#sendPongEvent()) PONG event should be sent now");
    } else {
      D360Log.e("(D360GcmIntentService#sendPongEvent()) Can't send PONG event");
    }
  }

  /**
   * Adds the launch type, the saved overlay id and the static senderId to the given intent and
   * returns that same intent; null passes through unchanged.
   */
  private Intent fillIntentSharedData(Intent intent, int id) {
    if (intent != null) {
      intent.putExtra(D360GcmIntentService.LAUNCH_TYPE_STRING,
          D360GcmIntentService.LAUNCH_TYPE_TESTOVERLAY);
      intent.putExtra("overlayId", id);
      intent.putExtra("senderId", senderId);
    }
    return intent;
  }

  /**
   * A null deeplink is replaced by an empty string, so callers never get null, even after
   * clearDeeplink.
   */
  public static String getDeeplink() {
    if (deeplink == null) {
      deeplink = "";
    }
    return deeplink;
  }

  /**
   * Null until the first D360 push has been handled.
   */
  public static String getVersion() {
    return version;
  }

  public static String getNotificationId() {
    return notificationId;
  }

  public static void clearDeeplink() {
    deeplink = null;
  }

  @Override
  public void onDestroy() {
    // IntentService stops itself once its intents are handled, so push values in the core are
    // reset after each batch.
    D360SdkInternalCore.resetPushValues();
    super.onDestroy();
  }
}
