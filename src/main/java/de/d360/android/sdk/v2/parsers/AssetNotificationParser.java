/*
 * Turns a showNotification action's JSON into an Android status-bar notification. It also keeps
 * the ids of the notification in static fields so that a later user cancel can be reported. The
 * constructor reads the asset id and step ids at once. parse() copies the inherited ids into the
 * statics, reads subject, message, action, value, sender and big-icon URL, and builds the
 * notification only when subject and message are non-empty and an application context exists.
 * Tapping the notification either launches the app, possibly with a deep link, or opens a URL, and
 * the intent carries the ids as extras.
 */
package de.d360.android.sdk.v2.parsers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import de.d360.android.sdk.v2.net.FileDownloader;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;
import de.d360.android.sdk.v2.utils.D360String;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetNotificationParser extends AbstractActionParser {

   /**
    * Every notification is posted under this single id, so a new one replaces the one still shown
    * instead of adding another.
    */
   public final static int NOTIFICATION_ID = 101;

   //constants for params
   public final static String ACTION_OPEN_DEEPLINK = "openDeeplink";
   public final static String ACTION_OPEN_URL = "openUrl";
   public final static String ACTION_KEY_NOTIFICATION_CANCEL = "notification:cancel";

   public final static String LAUNCH_TYPE_PUSH_NOTIFICATION = "pushNotification";

   private JSONObject action = null;

   /**
    * These are static so that cancelNotificationHandler(), which has no instance, can read them.
    * They hold the values from the most recent preParse() or parse() of any instance.
    */
   protected static String assetCampaignStepId = null;
   protected static String assetFullCampaignStepId = null;
   protected static String assetNotificationId = null;
   protected static String assetCampaignId = null;
   protected static String assetSenderId = null;
   protected static String assetAnnouncerNotificationId = null;

   private boolean sendPushReceivedEvent = false;
   /**
    * Image URL read from "customBigIcon" and downloaded to use as the large icon.
    */
   protected String customBigIcon = null;
   protected boolean asyncTaskCompleted = false;

   public AssetNotificationParser(JSONObject action) {
      this.action = action;

      // Runs at construction so the notification id is already known when ActionsParser calls
      // hasNotificationId() right after creating this parser.
      preParse();
   }

   protected void preParse() {
      final String logMethodName = "(AssetNotificationParser#preParse())";

      // The step ids are this notification's own, never those of an earlier one.
      assetCampaignStepId = assetFullCampaignStepId = null;
      if (action != null) {
         try {
            JSONObject json = action;
            
            // getString throws if "assetId" is absent, and that also skips the step ids below,
            // which stay null from the reset above.
            setNotificationId(json.getString("assetId"));
            if (json.has("campaignStepId")) assetCampaignStepId = json.getString("campaignStepId");
            if (json.has("fullCampaignStepId")) assetFullCampaignStepId = json.getString("fullCampaignStepId");
            
         } catch (JSONException jsonException) {
            D360Log.e(logMethodName + "Invalid JSON structure");
         }
      }
   }

   public void parse() {
      final String logMethodName = "(AssetNotificationParser#parse()) ";

      String subject = null;
      String message = null;
      String assetAction = null;
      String assetValue = null;

      // remember ids for the cancel handler
      assetNotificationId = getNotificationId();
      // These copies are taken before the JSON below is read; a senderId from the payload updates
      // assetSenderId there.
      assetCampaignId = getCampaignId();
      assetSenderId = getSenderId();
      assetAnnouncerNotificationId = getAnnouncerNotificationId();
      // A step id set from outside overrides the one preParse() read from the payload. Otherwise
      // the payload value stays.
      if (hasCampaignStepId()) assetCampaignStepId = getCampaignStepId();

      if (action != null) {

         try {
            JSONObject json = action;

            if (json.has("subject")) {
               subject = json.getString("subject");
            }

            if (json.has("message")) {
               message = json.getString("message");
            }

            // An empty action string counts as no action, so neither a deep link nor a URL is
            // opened.
            if (json.has("action") &&
                  !json.getString("action").equals("")) {
               assetAction = json.getString("action");
               D360Log.i(logMethodName + "assetAction: " + assetAction);
            }

            if (json.has("value")) {
               assetValue = json.getString("value");
               D360Log.i(logMethodName + "assetValue: " + assetValue);
            }

            // The payload's senderId overrides the one set from outside and is the value the
            // intent extra below carries.
            if (json.has("senderId")) {
               setSenderId(json.getString("senderId"));
               assetSenderId = getSenderId();
               D360Log.i(logMethodName + "senderId: " + getSenderId());
            }

            // The payload's asset id wins over any id set from outside. assetNotificationId was
            // already copied above and keeps the earlier value.
            if (json.has("assetId")) {
               setNotificationId(json.getString("assetId"));
               D360Log.i(logMethodName + "Notification ID: " + getNotificationId());
            }

            if (json.has("customBigIcon")) {
               customBigIcon = json.getString("customBigIcon");
               D360Log.i(logMethodName + "CustomBigIcon url: " + json.getString("customBigIcon"));
            }

         } catch (JSONException jsonException) {
            // Fields read before the bad key are kept, so the notification is still built if
            // subject and message were both read.
            D360Log.d(
                  logMethodName + "Invalid JSON provided: " + action.toString());
         }

      }

      // Nothing is shown unless both texts are non-empty and a context is available.
      if (D360String.isNotNullOrEmpty(subject) &&
            D360String.isNotNullOrEmpty(message) &&
            D360SdkInternalCore.getApplicationContext() != null) {

         NotificationManager notificationManager = (NotificationManager) D360SdkInternalCore.getApplicationContext()
               .getSystemService(Context.NOTIFICATION_SERVICE);
         boolean overrideDeepLink = false;
         boolean openUrl = false;

         /**
          * Check for special deep link action
          */
         if (assetAction != null &&
               assetAction.equalsIgnoreCase(ACTION_OPEN_DEEPLINK) &&
               assetValue != null && !assetValue.equals("")) {

            // For action "openDeeplink" with a non-empty value, the link is stored in preferences
            // and later added as an intent extra, while the app's own launch intent is still used.
            overrideDeepLink = true;
            D360SdkInternalCore.getD360SharedPreferences().setDeeplink(assetValue);
         }

         if (assetAction != null &&
               assetAction.equalsIgnoreCase(ACTION_OPEN_URL) &&
               assetValue != null && !assetValue.equals("")) {

            openUrl = true;
         }

         PackageManager pm = D360SdkInternalCore.getApplicationContext().getPackageManager();
         Intent intent = null;

         // A URL action builds a VIEW intent for the value. Any other case uses the app's launch
         // intent, and if that is null no notification is posted.
         if (pm != null && !openUrl) {
            intent = pm.getLaunchIntentForPackage(D360SdkInternalCore.getApplicationContext().getPackageName());
         } else if (openUrl) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(assetValue));
         }

         if (intent != null && notificationManager != null) {

            intent.putExtra("LAUNCH_TYPE", LAUNCH_TYPE_PUSH_NOTIFICATION);
            if (overrideDeepLink) {
               intent.putExtra(ACTION_OPEN_DEEPLINK, assetValue);
            }
            intent.putExtra("LAUNCH_TYPE", LAUNCH_TYPE_PUSH_NOTIFICATION);

            if (hasSenderId()) {
               intent.putExtra("senderId", getSenderId());
            }

            if (hasNotificationId()) {
               intent.putExtra("notificationId", getNotificationId());
            }

            if (hasCampaignId()) {
               intent.putExtra("campaignId", getCampaignId());
            }
            
            // Step ids come from the statics rather than from instance fields, so they are the
            // ones set by the latest preParse() or parse().
            if (assetCampaignStepId != null) {
            	intent.putExtra("campaignStepId", assetCampaignStepId);
            }
            
            if (assetFullCampaignStepId != null) {
            	intent.putExtra("campaignFullStepId", assetFullCampaignStepId);
            }            

            // The small icon falls back to 0 when application info is missing.
            int iconId = 0;

            if(D360SdkInternalCore.getApplicationContext().getApplicationInfo() != null) {
               iconId = D360SdkInternalCore.getApplicationContext().getApplicationInfo().icon;
            }

            // Request code 0 with FLAG_CANCEL_CURRENT cancels any matching earlier pending intent,
            // so tapping the new notification delivers only the new extras.
            PendingIntent contentIntent = PendingIntent.getActivity(D360SdkInternalCore.getApplicationContext(), 0,
                  intent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder notificationBuilder =
                  new NotificationCompat.Builder(D360SdkInternalCore.getApplicationContext())
                        .setSmallIcon(iconId)
                        .setContentTitle(subject)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message);

            notificationBuilder.setContentIntent(contentIntent);
            String outputFilePath = null;
            Bitmap customBigIconBitmap = null;

            // The icon is fetched only on API 11 and up, and only for URLs longer than 10
            // characters.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && customBigIcon != null &&
                  customBigIcon.length() > 10) {
               FileDownloader downloader = new FileDownloader(customBigIcon);
               outputFilePath = downloader.download();
            }

            if(outputFilePath != null) {
               File customBigIconFile = new File(outputFilePath);
               D360Log.i(logMethodName + "customBigIcon filesize: " + customBigIconFile.length());
               // Files over 512 KiB (524288 bytes) are not decoded, and the notification goes out
               // without a large icon.
               if(customBigIconFile.length() <= 512 * 1024) {
                  customBigIconBitmap = BitmapFactory.decodeFile(outputFilePath);
               }
            }

            if(customBigIconBitmap != null) {
               notificationBuilder.setLargeIcon(customBigIconBitmap);
            }

            // Tapping the notification also removes it.
            notificationBuilder.setAutoCancel(true);

            // all parameters set
            showNotification(notificationManager, notificationBuilder, sendPushReceivedEvent);

         }
      }
   }

   /**
    * The received event reports the static step id rather than getCampaignStepId().
    */
   protected void showNotification(NotificationManager notificationManager, NotificationCompat.Builder notificationBuilder, boolean sendPushReceivedEvent) {
      notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
      if (sendPushReceivedEvent) {
         D360SdkInternalCore.getEventsService().pshPushReceived(
               getSenderId(),
               getCampaignId(),
               assetCampaignStepId,
               getNotificationId(),
               getAnnouncerNotificationId());
      }
   }

   /**
    * Method will react for "notification was cancelled by user" event
    */
   public static void cancelNotificationHandler() {
      String logMethodName = "(AssetNotificationParser#cancelNotificationHandler()) ";

      try {

         // If the events service isn't ready but a context is, the core is initialised from that
         // context before the cancel is reported.
         if (D360SdkInternalCore.getEventsService() == null &&
               D360SdkInternalCore.getApplicationContext() != null) {

            D360SdkInternalCore.initFromService(D360SdkInternalCore.getApplicationContext());
         }

         // Reports the ids kept from the latest parse(). Any of them may be null if none was set
         // in this process.
         if (D360SdkInternalCore.getEventsService() != null) {
            D360SdkInternalCore.getEventsService().ntfNotificationCancelled(
                  assetNotificationId,
                  assetCampaignId,
                  assetCampaignStepId,
                  assetFullCampaignStepId,
                  assetSenderId,
                  assetAnnouncerNotificationId);
         }

      } catch (Exception e) {
         // Any failure is only logged, so the handler never throws to its caller.
         D360Log.e(logMethodName + "Exception catched. Message: " + e.getMessage());
      }
   }
   
   /**
    * ActionsParser uses this to attach the notification's JSON to the last overlay, and then skips
    * this parser's own parse().
    */
   public JSONObject getAction() {
      return action;
   }
}
