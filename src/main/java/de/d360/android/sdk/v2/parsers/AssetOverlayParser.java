/*
 * Hands one displayOverlay action to D360RequestService. parse() builds a service intent with
 * action "overlay:downloadImage", the payload JSON as a string and each non-empty id as a separate
 * extra, then starts the service. A notification JSON set beforehand is added as another extra.
 * Nothing happens without an action or an application context.
 */
package de.d360.android.sdk.v2.parsers;

import android.content.Intent;

import de.d360.android.sdk.v2.net.D360RequestService;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetOverlayParser extends AbstractActionParser {

   private JSONObject action = null;
   /**
    * ActionsParser sets this only on the last overlay, so it stays null on all the others.
    */
   private JSONObject notification = null;

   public AssetOverlayParser(JSONObject action) {
      this.action = action;
   }

   /**
    * Method which will set notification json to overlay
    *
    * @param notification notification json
    */
   public void setNotification(JSONObject notification) {
      // A null argument keeps any notification that was already set.
      if(notification != null) {
         this.notification = notification;
      }
   }

   /**
    * Method which will start sdk's service and will pass overlay json to it
    */
   public void parse() {
      final String logMethodName = "(AssetOverlayParser#parse()) ";

      if(action != null) {
         if(D360SdkInternalCore.getApplicationContext() != null) {

            /**
             * Attach overlay payload to sdk's service and start it
             */
            Intent i = new Intent(D360SdkInternalCore.getApplicationContext(), D360RequestService.class);
            i.setAction("overlay:downloadImage");
            // The step id travels in the payload, where the service's overlay parser reads it.
            if(hasCampaignStepId()) {
               try {
                  // put() changes the stored action object itself, so the step id stays in that
                  // JSON after this call.
                  action.put("campaignStepId", getCampaignStepId());
               } catch (JSONException e) {
                  D360Log.e(logMethodName + "Can't add campaignStepId");
               }
            }
            // The payload is serialised after the step id was added, so the string includes it.
            i.putExtra("payload", action.toString());
            if(hasCampaignId())
               i.putExtra("campaignId", getCampaignId());
            if(hasSenderId())
               i.putExtra("senderId", getSenderId());
            if(hasAnnouncerNotificationId())
               i.putExtra("announcerNotificationId", getAnnouncerNotificationId());
            if(hasNotificationId())
               i.putExtra("notificationId", getNotificationId());
            if(notification != null) {
               D360Log.i(logMethodName + "Attaching notification to overlay: " + notification.toString());
               i.putExtra("notificationAction", notification.toString());
            }
            D360Log.i(logMethodName + "Overlay parsed: campaignId: " + getCampaignId() + ", senderId: " +
                  getSenderId() + ", announcerNotificationId: " + getAnnouncerNotificationId() + ", notificationID: " +
                  getNotificationId());

            // getExtras() is non-null here because the payload extra was just added.
            D360Log.i(logMethodName + "Starting D360RequestService with action: " + i.getAction() + " and payload: " +
                  i.getExtras().getString("payload"));
            D360SdkInternalCore.getApplicationContext().startService(i);
         }
      }
   }
}
