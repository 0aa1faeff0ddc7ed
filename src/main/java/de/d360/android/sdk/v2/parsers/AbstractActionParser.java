/*
 * Holds the five ids shared by the action parsers (campaign, campaign step, sender, announcer
 * notification and notification), with plain getters and setters and has-checks that count both
 * null and empty strings as absent. Subclasses do their work in parse(). ActionsParser copies ids
 * from itself into the parsers it routes to through these accessors, guarded by the has-checks,
 * before calling their parse().
 */
package de.d360.android.sdk.v2.parsers;

import de.d360.android.sdk.v2.utils.D360String;

/**
 * <b>This is abstract parser which holds main fields shared between pushNotification's payloads (actions).
 * Child classes should extend this abstract class</b>
 */
public abstract class AbstractActionParser {
   /**
    * All ids start null, so every has-method returns false until a non-empty value is set.
    */
   protected String campaignId = null;
   protected String campaignStepId = null;
   protected String senderId = null;
   protected String announcerNotificationId = null;
   protected String notificationId = null;

   /**
    * Each subclass does its own work here, and the base class never calls it.
    */
   public abstract void parse();

   public String getCampaignId() {
      return campaignId;
   }

   public void setCampaignId(String campaignId) {
      this.campaignId = campaignId;
   }
   
   public void setCampaignStepId(String campaignStepId) {
		this.campaignStepId = campaignStepId;
	}
   
   public String getCampaignStepId() {
		return campaignStepId;
	}

   public String getSenderId() {
      return senderId;
   }

   public void setSenderId(String senderId) {
      this.senderId = senderId;
   }

   public String getAnnouncerNotificationId() {
      return announcerNotificationId;
   }

   public void setAnnouncerNotificationId(String announcerNotificationId) {
      this.announcerNotificationId = announcerNotificationId;
   }

   public String getNotificationId() {
      return notificationId;
   }

   public void setNotificationId(String notificationId) {
      this.notificationId = notificationId;
   }

   /**
    * Only checks the field's value, so an id set to "" counts as missing, the same as null.
    */
   public boolean hasCampaignId() {
      return D360String.isNotNullOrEmpty(campaignId);
   }

   public boolean hasSenderId() {
      return D360String.isNotNullOrEmpty(senderId);
   }

   public boolean hasAnnouncerNotificationId() {
      return D360String.isNotNullOrEmpty(announcerNotificationId);
   }

   public boolean hasNotificationId() {
      return D360String.isNotNullOrEmpty(notificationId);
   }
   
   public boolean hasCampaignStepId() {
	   return D360String.isNotNullOrEmpty(campaignStepId);
}

}
