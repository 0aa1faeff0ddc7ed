package de.d360.android.sdk.v2.storage.db.model;

/**
 * Model for connection between one entry in database and corresponding file from asset queue
 * 
 * 
 */
public class AssetQueueModel {

	/**
	 * If delay is type stored in database
	 */
	public static final String DISPLAY_NEXT_START = "nextStart";

	/**
	 * If direct overlay is type stored in database
	 */
	public static final String DISPLAY_DISPLAY_NOW = "now";

	/**
	 * ID from database
	 */
	private long id;

	/**
	 * Path to asset file
	 */
	private String filePath;

	/**
	 * Action to perform on closing overlay
	 */
	private String closeAction;

	/**
	 * Value linked to close action
	 */
	private String closeValue;
	/**
	 * Action to perform on click on overlay
	 */
	private String clickAction;
	/**
	 * Value linked to click action
	 */
	private String clickValue;
	/**
	 * Type of display overlay
	 */
	private String displayAt;

	/**
	 * If we display next executed activity not current - save this timeout
	 */
	private long indirectTimeout = 0;

	/**
	 * Date of creation of asset queue entry
	 */
	private long createdAt;

	/**
	 * Overlay id from the dashboard used for filtering by developer
	 */
	private String overlayId = "";
	
	/**
	 * From which campaign overlay coming from (used for statistic sending)
	 */
	private String campaignId = "";
	
	/**
	 * From which campaign step overlay coming from (used for statistic sending)
	 */
	private String campaignStepId = "";
	
	/**
	 * From for which sdk key overlay coming from (used for statistic sending)
	 */
	private String senderId = "";
	
	
	/**
	 * From which notification overlay coming from (used for statistic sending)
	 */
	private String notificationId = "";
	
	
	/**
	 * Announcer notification id to which it corresponds
	 */
	private String announcerNotificationId = "";
	
	/**
	 * Full campaign step id needed for statistic sending
	 */
	private String fullCampaignStepId = "";
	
	/**
	 * Method for retrieving ID
	 * 
	 * @return Id from database
	 */
	public long getId() {
		return id;
	}

	/**
	 * Method for setting ID
	 * 
	 * @param id Id from database
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Method for retrieving file path
	 * @return Asset file path
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * Method for setting asset file path
	 * @param filePath Asset file path
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Method for retrieving close action 
	 * @return Close action
	 */
	public String getCloseAction() {
		// The four-letter text "null" is treated as no value. The getter also writes null back, so
		// later reads skip the check and callers only ever have to test for a real null.
		if(closeAction != null && closeAction.equals("null")){
			closeAction = null;
		}
		return closeAction;
	}

	/**
	 * Method for setting close action
	 * @param closeAction New close action
	 */
	public void setCloseAction(String closeAction) {
		// Same rule as the getter: the text "null" is stored as a real null, so values set here
		// and values read back agree.
		this.closeAction = (closeAction != null && closeAction.equals("null")) ? null : closeAction ;
	}

	/**
	 * Method for getting close action value
	 * @return Value linked to some action
	 */
	public String getCloseValue() {
		// Same "null"-text rule as the close action, applied to its value.
		if(closeValue != null && closeValue.equals("null")){
			closeValue = null;
		}
		return closeValue;
	}

	/**
	 * Method for setting close action value
	 * @param closeValue New close action value
	 */
	public void setCloseValue(String closeValue) {
		// The text "null" becomes a real null, as in the other action setters.
		this.closeValue = (closeValue != null && closeValue.equals("null")) ? null : closeValue;
	}

	/**
	 * Method for retrieving click action
	 * @return Click action
	 */
	public String getClickAction() {
		// Same "null"-text rule as the close action; the field is normalised on first read.
		if(clickAction != null && clickAction.equals("null")){
			clickAction = null;
		}
		return clickAction;
	}

	/**
	 * Method for setting click action
	 * @param clickAction New click action
	 */
	public void setClickAction(String clickAction) {
		// The text "null" becomes a real null, as in the other action setters.
		this.clickAction = (clickAction != null && clickAction.equals("null")) ? null : clickAction;
	}

	/**
	 * Method for retrieving click action value
	 * @return Value linked to click action
	 */
	public String getClickValue() {
		// Same "null"-text rule; the field is normalised on first read.
		if(clickValue != null && clickValue.equals("null")){
			clickValue = null;
		}
		return clickValue;
	}

	/**
	 * Method for setting value linked to click action
	 * @param clickValue New value linked to click action
	 */
	public void setClickValue(String clickValue) {
		// The text "null" becomes a real null, as in the other action setters.
		this.clickValue = (clickValue != null && clickValue.equals("null")) ? null : clickValue;
	}

	/**
	 * Get display type for asset queue entry
	 * 
	 * @return Display type
	 */
	public String getDisplayAt() {
		// Any string is accepted here. DISPLAY_NEXT_START and DISPLAY_DISPLAY_NOW are the values
		// this class defines.
		return this.displayAt;
	}

	/**
	 * Set new display type
	 * 
	 * @param displayAt new display type
	 */
	public void setDisplayAt(String displayAt) {
		this.displayAt = displayAt;
	}

	/**
	 * Method for setting timeout for indirect display
	 * 
	 * @param indirectTimeout Timeout value for overlay display
	 */
	public void setIndirectTimeout(long indirectTimeout) {
		this.indirectTimeout = indirectTimeout;
	}

	/**
	 * Method for retrieving indirect timeout
	 * 
	 * @return Indirect timeout value
	 */
	public long getIndirectTimeout() {
		// Stays 0 unless set.
		return this.indirectTimeout;
	}

	/**
	 * Get creation date of asset queue entry
	 * 
	 * @return Creation date as timestamp
	 */
	public long getCreatedAt() {
		return this.createdAt;
	}

	/**
	 * Set date of asset queue entry creation
	 * 
	 * @param createdAt Timestamp of creation
	 */
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}
	
	/**
	 * Method for getting overlay id
	 * @return Overlay id to display
	 */
	public String getOverlayId() {
		return this.overlayId;
	}
	
	/**
	 * Method for setting overlay id
	 * @param id New overlay id
	 */
	public void setOverlayId(String id) {
		// A null argument is ignored and the previous value is kept. Because the field starts as
		// an empty string, getOverlayId never returns null.
		if (id != null) {
			this.overlayId = id;
		}
	}

	/**
	 * @return the senderId
	 */
	public String getSenderId() {
		return senderId;
	}

	/**
	 * @param senderId the senderId to set
	 */
	public void setSenderId(String senderId) {
		// Null is ignored, so getSenderId never returns null; it starts as an empty string.
		if (senderId != null) {
			this.senderId = senderId;
		}
	}

	/**
	 * @return the campaignId
	 */
	public String getCampaignId() {
		return campaignId;
	}

	/**
	 * @param campaignId the campaignId to set
	 */
	public void setCampaignId(String campaignId) {
		// Null is ignored, so getCampaignId never returns null.
		if (campaignId != null) {
			this.campaignId = campaignId;
		}
	}

	/**
	 * @return the campaignStepId
	 */
	public String getCampaignStepId() {
		return campaignStepId;
	}

	/**
	 * @param campaignStepId the campaignStepId to set
	 */
	public void setCampaignStepId(String campaignStepId) {
		// Null is ignored, so getCampaignStepId never returns null.
		if (campaignStepId != null) {
			this.campaignStepId = campaignStepId;
		}
	}

	/**
	 * @return the notificationId
	 */
	public String getNotificationId() {
		return notificationId;
	}

	/**
	 * @param notificationId the notificationId to set
	 */
	public void setNotificationId(String notificationId) {
		// Null is ignored, so getNotificationId never returns null.
		if (notificationId != null) {
			this.notificationId = notificationId;
		}
	}

	/**
	 * @return the announcerNotificationId
	 */
	public String getAnnouncerNotificationId() {
		return announcerNotificationId;
	}

	/**
	 * @param announcerNotificationId the announcerNotificationId to set
	 */
	public void setAnnouncerNotificationId(String announcerNotificationId) {
		// Null is ignored, so getAnnouncerNotificationId never returns null.
		if (announcerNotificationId != null) {
			this.announcerNotificationId = announcerNotificationId;
		}
	}

	/**
	 * @return the fullCampaignStepId
	 */
	public String getFullCampaignStepId() {
		return fullCampaignStepId;
	}

	/**
	 * @param fullCampaignStepId the fullCampaignStepId to set
	 */
	public void setFullCampaignStepId(String fullCampaignStepId) {
		// Null is ignored, so getFullCampaignStepId never returns null.
		if (fullCampaignStepId != null) {
			this.fullCampaignStepId = fullCampaignStepId;
		}
	}
	
	/**
	 * Method for preparing string representation of object
	 * 
	 * @return All fields of the entry, starting with ID - 'id', file path - 'filePath'
	 */
	@Override
	public String toString() {
		// This builds the string through the getters, so calling toString also normalises any
		// "null" text in the action and value fields.
		return "id: " + this.getId() + ", filePath: " + this.getFilePath() + 
				", closeAction: " + this.getCloseAction() + ", closeValue: " + this.getCloseValue() + 
				", clickAction: " + this.getClickAction() + ", clickValue: " + this.getClickValue() + 
				", displayAt: " + this.getDisplayAt() + ", indirectTimeout: " + this.getIndirectTimeout() + 
				", overlayId: " + this.getOverlayId() +", senderId: " + this.getSenderId() + 
				", campaignId: " + this.getCampaignId() + ", campaignStepId: " + this.getCampaignStepId() + 
				", notificationId: " + this.getNotificationId() + ", announcerNotificationId: " + this.getAnnouncerNotificationId() + 
				", fullCampaignStepId: " + this.getFullCampaignStepId();
	}
}
