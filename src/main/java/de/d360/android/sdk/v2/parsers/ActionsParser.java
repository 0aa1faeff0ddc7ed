package de.d360.android.sdk.v2.parsers;

import android.content.Intent;

import de.d360.android.sdk.v2.sdk.thread.Manager;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>This is main pushNotification payloads (actions)  parser.
 * Each action will be passed to the correct parser.
 * After all action are parsed this parser will set all flags and notification's id to actions</b>
 */
public class ActionsParser extends AbstractActionParser {

   private JSONArray actions = null;
   /**
    * Overlays keep arrival order. The last one in the list gets the notification attached in
    * parseActions.
    */
   private ArrayList<AssetOverlayParser> overlays = new ArrayList<AssetOverlayParser>();
   /**
    * Only one session parser and one notification are kept, so a later action of the same kind
    * replaces an earlier one.
    */
   private ConfigSessionParser sessionParser = null;
   private AssetNotificationParser notification = null;
   // flag to distinguish actions received by push
   private boolean actionsReceivedByPush = false;

   private boolean sendPongEvent = false;

   public ActionsParser(final JSONArray actions) {
      if (actions != null) {
         D360Log.i("(ActionsParser#ActionsParser()) Received actions: " +
               actions.toString());
      }
      this.actions = actions;
   }

   public void setActionsReceivedByPush(final boolean actionsReceivedByPush) {
      this.actionsReceivedByPush = actionsReceivedByPush;
   }

   public boolean getActionsReceivedByPush() {
      return actionsReceivedByPush;
   }

   /**
    * Method will try to parse all actions. Method will try to route all actions to the correct parser.
    * After all actions will be routed all fields will be set to the actions, routed to the parsers
    */
   @Override
   public void parse() {

      final String logMethodName = "(ActionsParser#parseRestResponse()) ";

      if (actions != null) {
         // A broken entry is logged and skipped, and the remaining entries are still routed.
         for (int i = 0; i < actions.length(); i++) {
            try {
               JSONObject actionObject = actions.getJSONObject(i);

               if(actionObject != null) {
                  D360Log.i(logMethodName + "Getting action to route. Index: " + i + ", action: " +
                        actionObject.toString());
                  routeActionToParser(actionObject);
               }
            } catch (JSONException e) {
               D360Log.e(logMethodName + "There was broken action while parsing. Message: " +
                     e.getMessage());
            }
         }
         // This runs once, after every action is routed, so the overlay and notification decisions
         // see the whole array.
         parseActions();

      } else {
         // With a null array, overlay:error is broadcast, but only if the overlay activity is
         // running and a context exists.
         if (Manager.getInstance().isRunning("overlayActivity") &&
               D360SdkInternalCore.getApplicationContext() != null) {

            // When no action is displayed, a broadcast message will be sent.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("de.d360.android.sdk.v2.broadcast.D360InstallReceiver");
            broadcastIntent.putExtra("action", "overlay:error");
            D360SdkInternalCore.getApplicationContext().sendBroadcast(broadcastIntent);

         }
      }

   }

   /**
    * Method will determine the type of action and will try to route it to the correct parser
    *
    * @param actionObject json object with action's payload
    */
   private void routeActionToParser(final JSONObject actionObject) {
      final String logMethodName = "(ActionsParser#routeActionToParser()) ";

      if (actionObject != null) {
         String actionName = null;
         String actionType = null;

         try {

            /**
             * Try to get action name and type
             */
            if (actionObject.has("action")) {
               actionName = actionObject.getString("action");
            }

            if (actionObject.has("type")) {
               actionType = actionObject.getString("type");
            }

            D360Log.i(logMethodName + "Action name: " + actionName);
            D360Log.i(logMethodName + "Action type: " + actionType);

            /**
             * Action name or type specified that need to display overlay
             */
            if ((actionName != null && actionName.equalsIgnoreCase("displayOverlay")) ||
                  (actionType != null && actionType.equalsIgnoreCase("displayOverlay"))) {

               AssetOverlayParser actionObjectParser = new AssetOverlayParser(actionObject);
               D360Log.i(logMethodName + "Adding parsed asset action to overlays stack: " + actionObject.toString());
               overlays.add(actionObjectParser);
            }

            /**
             * Action name or type specified that need to update config params
             */
            if ((actionName != null && actionName.equalsIgnoreCase("updateClientConfig")) ||
                  (actionType != null && actionType.equalsIgnoreCase("updateClientConfig"))) {

               String configSection = null;

               if (actionObject.has("configSection")) {
                  configSection = actionObject.getString("configSection");
               }

               /**
                * Action name or type specified that need to update session configuration
                */
               if (configSection != null && configSection.equalsIgnoreCase("businessSession")) {
                  sessionParser = new ConfigSessionParser(actionObject);
                  D360Log.i(logMethodName + "Queue parsed config of business sessions to execute: " +
                        actionObject.toString());
               }
            }

            /**
             * Action name or type specified that need to display notification
             */
            if ((actionName != null && actionName.equalsIgnoreCase("showNotification")) ||
                  (actionType != null && actionType.equalsIgnoreCase("showNotification"))) {
               notification = new AssetNotificationParser(actionObject);
               D360Log.i(logMethodName + "Adding notification to execute: " + actionObject.toString());
            }

            if ((actionName != null && actionName.equalsIgnoreCase("sdkPing")) ||
                  (actionType != null && actionType.equalsIgnoreCase("sdkPing"))) {
               sendPongEvent = true;
               D360Log.i(logMethodName + "Trigger to send PONG event");
            }

         } catch (JSONException e) {
            // Only this action is dropped. The loop in parse() continues with the next one.
            D360Log.e(logMethodName + "Can't get action name or type from action's payload due to JSONException");
         }

      }
   }

   /**
    * Method will check all parsed objects and will set all flags and notification's id to them
    */
   private void parseActions() {
      int i = 0;
      boolean notificationAdded = false;

      // The notification's own assetId becomes this parser's notificationId and is then copied to
      // every overlay. The other ids come from whatever the caller set before parse().
      if (notification != null && notification.hasNotificationId()) {
         setNotificationId(notification.getNotificationId());

         if (hasNotificationId()) {
            notification.setNotificationId(getNotificationId());
         }

         if (hasAnnouncerNotificationId()) {
            notification.setAnnouncerNotificationId(getAnnouncerNotificationId());
         }

         if (hasCampaignId()) {
            notification.setCampaignId(getCampaignId());
         }

         if (hasSenderId()) {
            notification.setSenderId(getSenderId());
         }

         if (hasCampaignStepId()) {
            notification.setCampaignStepId(getCampaignStepId());
         }

      }

      // sets flags and notifications to overlays
      if (!overlays.isEmpty()) {

         int overlaysSize = overlays.size();

         for (AssetOverlayParser a : overlays) {
            i++;

            if (hasNotificationId()) {
               a.setNotificationId(getNotificationId());
            }

            if (hasAnnouncerNotificationId()) {
               a.setAnnouncerNotificationId(getAnnouncerNotificationId());
            }

            if (hasCampaignId()) {
               a.setCampaignId(getCampaignId());
            }

            if (hasSenderId()) {
               a.setSenderId(getSenderId());
            }

            if (hasCampaignStepId()) {
               a.setCampaignStepId(getCampaignStepId());
            }

            // Only the last overlay carries the notification. For example, with 3 overlays only
            // the third gets it, and the notification is not shown on its own.
            if (i == overlaysSize && notification != null) {
               a.setNotification(notification.getAction());
               notificationAdded = true;
            }

            a.parse();
         }

      } else {

         // No overlay was routed, so the same overlay:error broadcast is sent as for a null action
         // array.
         if (Manager.getInstance().isRunning("overlayActivity") &&
               D360SdkInternalCore.getApplicationContext() != null) {

            // When no action is displayed, a broadcast message will be sent.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("de.d360.android.sdk.v2.broadcast.D360InstallReceiver");
            broadcastIntent.putExtra("action", "overlay:error");
            D360SdkInternalCore.getApplicationContext().sendBroadcast(broadcastIntent);

         }
      }

      // The notification is shown directly only when no overlay took it.
      if (notification != null && !notificationAdded) {
         notification.parse();
      }

      if (sessionParser != null) {
         sessionParser.parse();
      }

      if (sendPongEvent) {

         PushPingParser sendPingPush = new PushPingParser();
         if (hasSenderId()) {
            sendPingPush.setSenderId(getSenderId());
         }
         sendPingPush.parse();

      }

      // The push-received event is sent only for push-delivered actions, using the notificationId
      // already taken from the notification.
      if (getActionsReceivedByPush()) {
         D360SdkInternalCore.getEventsService().pshPushReceived(
               getSenderId(),
               getCampaignId(),
               getCampaignStepId(),
               getNotificationId(),
               getAnnouncerNotificationId());
      }
   }

}
