/*
 * Reads an asset's click and close event actions from a JSON events object and keeps them together
 * with the asset path, display time, timeout and campaign ids given to the constructor. The
 * constructor does all of the parsing. saveAsset() then writes everything as one row in the asset
 * queue table and returns that row's id.
 */
package de.d360.android.sdk.v2.parsers;

import de.d360.android.sdk.v2.storage.db.datasource.AssetQueueDataSource;
import de.d360.android.sdk.v2.storage.db.model.AssetQueueModel;
import de.d360.android.sdk.v2.utils.D360Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>Parse click and close events for assets</b>
 */
public class AssetActionsParser {

   private String clickAction = null;
   private String clickValue = null;
   private String closeAction = null;
   private String closeValue = null;
   private String senderId = null;
   private String campaignId = null;
   private String campaignStepId = null;
   private String notificationId = null;
   private String overlayId = null;
   private String displayAt = "now";
   private String assetPath = null;
   private long indirectTimeout = 0;

   public AssetActionsParser(String assetPath, JSONObject events, String displayAt, long indirectTimeout,
         String senderId, String campaignId, String campaignStepId, String notificationId, String overlayId) {

      this.assetPath = assetPath;
      this.displayAt = displayAt;
      this.indirectTimeout = indirectTimeout;
      this.senderId = senderId;
      this.campaignId = campaignId;
      this.campaignStepId = campaignStepId;
      this.notificationId = notificationId;
      this.overlayId = overlayId;

      // A null or empty displayAt falls back to "now", so the queued row always gets a display
      // time.
      if(this.displayAt == null || this.displayAt.equals("")) {
         this.displayAt = "now";
      }

      if(events != null) {
         try {

            // Click is read before close in one try block. A missing key throws, and every field
            // after it stays null. With no "click" object, for example, the close fields also stay
            // null even when "close" is present.
            JSONObject clickObject = events.getJSONObject("click");
            clickAction = clickObject.getString("action");
            clickValue = clickObject.getString("value");

            JSONObject closeObject = events.getJSONObject("close");
            closeAction = closeObject.getString("action");
            closeValue = closeObject.getString("value");

         } catch (JSONException e) {
            D360Log.d(
               "(AssetActionsParser#constructor()) Can't parseRestResponse click events for asset");
         }
      }
   }

   /**
    * Method which will save asset to the database
    *
    * @return id of the saved asset, or 0 if nothing was saved
    */
   public long saveAsset() {

      AssetQueueModel model = null;
      long id = 0;

      // Without an asset path no row is created, and the method returns 0.
      if(assetPath != null) {
         /**
         *  Insert models into queue table
         */
         model = AssetQueueDataSource.getInstance()
            .create(assetPath, closeAction, closeValue, clickAction, clickValue, displayAt, indirectTimeout,
               overlayId, campaignId, campaignStepId, senderId, notificationId, null, null);
      }

      // create() may return null, and then the id stays 0.
      if(model != null) {
         id = model.getId();
      }

      return id;
   }
}
