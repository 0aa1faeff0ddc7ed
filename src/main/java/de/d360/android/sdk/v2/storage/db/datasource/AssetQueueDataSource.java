/*
 * Stores overlay assets waiting for display as rows of the assets table and reads them back as
 * AssetQueueModel objects. create inserts a row stamped with the current time in seconds. Before
 * that it deletes queued rows of the nextStart or triggerFromNotification kind, so a new row of
 * those kinds replaces the older ones. The lookups select by id or by displayAt, newest id first,
 * and turn the first cursor row into a model through cursorToQueueMessage. findOne also consumes
 * rows: reading a nextStart or triggerFromNotification row deletes every row of that kind. Each
 * public instance method is synchronized on the single shared instance and stores or finds nothing
 * when SQLHelper has no database.
 */
package de.d360.android.sdk.v2.storage.db.datasource;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;

import de.d360.android.sdk.v2.storage.SQLHelper;
import de.d360.android.sdk.v2.storage.db.model.AssetQueueModel;
import de.d360.android.sdk.v2.utils.D360Date;
import de.d360.android.sdk.v2.utils.D360Log;

import java.sql.Timestamp;
import java.util.Date;

public class AssetQueueDataSource {
	/**
	 * displayAt values. create and findOne compare them ignoring case, but the SQL where clauses
	 * below match them exactly.
	 */
	public static String OV_TRIGGER_NOW = "now";
	public static String OV_TRIGGER_NEXT_START = "nextStart";
	public static String OV_TRIGGER_TRIGGER_FROM_NOTIFICATION = "triggerFromNotification";

	/**
	 * Class initialisation on the first getInstance call builds the single instance.
	 */
	private static class InstanceHolder {
		private static final AssetQueueDataSource instance = new AssetQueueDataSource();
	}

	/**
	 * Projection used by every query here. cursorToQueueMessage reads columns by their position in
	 * this array (campaignId 9, campaignStepId 10, overlayId 11), so reordering it needs matching
	 * changes there.
	 */
	private String[] allColumns = {
			"id",
			"filePath",
			"closeAction",
			"closeValue",
			"clickAction",
			"clickValue",
			"displayAt",
			"indirectTimeout",
			"createdAt",
			"campaignId",
			"campaignStepId",
			"overlayId",
			"senderId",
			"notificationId",
			"announcerNotificationId",
			"fullCampaignStepId"
	};

	private AssetQueueDataSource() {
	}

	public static AssetQueueDataSource getInstance() {
		return InstanceHolder.instance;
	}

	public synchronized AssetQueueModel create(final String filePath, final String closeAction, final String closeValue, final String clickAction, final String clickValue, final String displayAt, final long indirectTimeout) {
		// Short form for assets without campaign or notification data: campaign, step, overlay and
		// sender ids are stored as empty strings, and the notification ids as null.
		return this.create(filePath, closeAction, closeValue, clickAction, clickValue, displayAt, indirectTimeout, null, null, null, null, null, null, null);
	}


	public synchronized AssetQueueModel create(final String filePath, final String closeAction, final String closeValue, final String clickAction, final String clickValue, final String displayAt,
	                                           final long indirectTimeout, final String overlayId, final String campaignId, final String campaignStepId, final String senderId, final String notificationId,
	                                           final String announcerNotificationId, final String fullCampaignStepId) {

		ContentValues values = new ContentValues();

		AssetQueueModel asset = null;
		// The copies through Date and Timestamp keep the same milliseconds, so createdAt is the
		// current time in whole seconds; for example, 1234567 ms gives 1234.
		Date date = D360Date.getCurrentDate();
		Date tmpDate = new Date(date.getTime());
		Timestamp timestamp = new Timestamp(tmpDate.getTime());
		long createdAt = timestamp.getTime() / 1000;

		// Null campaign, step, overlay and sender ids become empty strings, while the notification
		// ids below are stored as null.
		String tempCampaignId = "";
		String tempCampaignStepId = "";
		String tempOverlayId = "";
		String tempSenderId = "";

		if (campaignId == null) {
			tempCampaignId = "";
		}
		else {
			tempCampaignId = campaignId;
		}

		if (campaignStepId == null) {
			tempCampaignStepId = "";
		}
		else {
			tempCampaignStepId = campaignStepId;
		}

		if (overlayId == null) {
			tempOverlayId = "";
		}
		else {
			tempOverlayId = overlayId;
		}

		if (senderId == null) {
			tempSenderId = "";
		}
		else {
			tempSenderId = senderId;
		}

		values.put("filePath", filePath);
		values.put("closeAction", closeAction);
		values.put("closeValue", closeValue);
		values.put("clickAction", clickAction);
		values.put("clickValue", clickValue);
		values.put("displayAt", displayAt);
		values.put("indirectTimeout", indirectTimeout);
		values.put("createdAt", createdAt);
		values.put("overlayId", tempOverlayId);
		values.put("campaignId", tempCampaignId);
		values.put("campaignStepId", tempCampaignStepId);
		values.put("senderId", tempSenderId);
		values.put("notificationId", notificationId);
		values.put("announcerNotificationId", announcerNotificationId);
		values.put("fullCampaignStepId", fullCampaignStepId);

		// if user wants to display the next overlay, delete all of the queued up next_start overlays
		if (OV_TRIGGER_NEXT_START.equalsIgnoreCase(displayAt)) {
			this.deleteAllNextStart();
		}

		// if user wants to display the trigger from notification, delete all of them because only the last one shall be displayed
		if (OV_TRIGGER_TRIGGER_FROM_NOTIFICATION.equalsIgnoreCase(displayAt)) {
			this.deleteAllTriggerFromNotification();
		}

		D360Log.i("(AssetQueueDataSource#create()) Values: " + values.toString());
		// Without a database nothing is stored, as in the other methods.
		long assetQueueId = SQLHelper.getInstance().getDatabase() != null ? SQLHelper.getInstance().getDatabase().insert("assets", null, values) : 0;

		// insert returns -1 on failure and the fallback is 0, so only a real row id passes this
		// test.
		if (0 < assetQueueId) {
			// Reads the row back so the returned model carries the new id and the values as
			// stored.
			Cursor cursor = SQLHelper.getInstance().getDatabase().query("assets", this.allColumns, "id=" + assetQueueId, null, null, null, null);
			cursor.moveToFirst();
			asset = cursorToQueueMessage(cursor);
			cursor.close();
		}

		return asset;
	}

	/**
	 * Removes an asset from the local sqlite database.
	 *
	 * @param assetQueueModel
	 *
	 * @return number of affected rows
	 */
	public synchronized int delete(final AssetQueueModel assetQueueModel) {
		// A null model or an id of 0 or less deletes nothing and returns 0.
		int affectedRows = 0;
		long id = 0;
		if (assetQueueModel != null) {
			id = assetQueueModel.getId();
		}
		if (0 < id) {
			if (SQLHelper.getInstance().getDatabase() != null) {
				affectedRows = SQLHelper.getInstance().getDatabase().delete("assets", "id = " + id, null);
			}
		}

		return affectedRows;
	}

	/**
	 * Returns the number of removed rows, which is 0 when there is no database.
	 */
	public synchronized int deleteAllDisplayNow() {
		int affectedRows = 0;
		if (SQLHelper.getInstance().getDatabase() != null) {
			affectedRows = SQLHelper.getInstance().getDatabase().delete("assets", "displayAt = '" + OV_TRIGGER_NOW + "'", null);
		}
		D360Log.i("(AssetQueueDataSource#deleteAllDisplayNow()) Deleting " + affectedRows + " objects");

		return affectedRows;
	}

	public synchronized int deleteAllTriggerFromNotification() {
		int affectedRows = 0;
		if (SQLHelper.getInstance().getDatabase() != null) {
			affectedRows = SQLHelper.getInstance().getDatabase().delete("assets", "displayAt = '" + OV_TRIGGER_TRIGGER_FROM_NOTIFICATION + "'", null);
		}
		D360Log.i("(AssetQueueDataSource#deleteAllTriggerFromNotification()) Deleting " + affectedRows + " objects");

		return affectedRows;
	}

	public synchronized int deleteAllNextStart() {
		int affectedRows = 0;
		if (SQLHelper.getInstance().getDatabase() != null) {
			affectedRows = SQLHelper.getInstance().getDatabase().delete("assets", "displayAt = '" + OV_TRIGGER_NEXT_START + "'", null);
		}
		D360Log.i("(AssetQueueDataSource#deleteAllNextStart()) Deleting " + affectedRows + " objects");

		return affectedRows;
	}

	/**
	 * Find a specific AssetQueueMessage instance by id
	 *
	 * @param assetQueueId long
	 *
	 * @return AssetQueueModel or null if not found
	 */
	public synchronized AssetQueueModel findOne(final long assetQueueId) {
		AssetQueueModel assetQueueModel = null;

		String whereClause = "id=" + assetQueueId;

		Cursor cursor = null;
		if (SQLHelper.getInstance().getDatabase() != null) {
			cursor = SQLHelper.getInstance().getDatabase().query("assets", this.allColumns, whereClause, null, null, null, null);
			// With no matching row moveToFirst fails, and the first column read in
			// cursorToQueueMessage throws, which makes it return null.
			cursor.moveToFirst();
			assetQueueModel = cursorToQueueMessage(cursor);
			cursor.close();
		}

		if (assetQueueModel != null) {
			// For example, findOne(5) on a nextStart row returns it and deletes it together with
			// every other nextStart row, so a second findOne(5) returns null.
			if (assetQueueModel.getDisplayAt() != null && !assetQueueModel.getDisplayAt().equals("")) {

				/*
				 * In case of a "nextStart" or "triggerFromNotification" asset, all queued assets
				 * of the same type are deleted.
				 */
				if (assetQueueModel.getDisplayAt().equalsIgnoreCase(OV_TRIGGER_NEXT_START)) {
					this.deleteAllNextStart();
				}

				if (assetQueueModel.getDisplayAt().equalsIgnoreCase(OV_TRIGGER_TRIGGER_FROM_NOTIFICATION)) {
					this.deleteAllTriggerFromNotification();
				}
			}
		}

		return assetQueueModel;
	}

	/**
	 * Get the last record by id of assets table
	 *
	 * @return AssetQueueModel or null if not found
	 */
	public synchronized AssetQueueModel getLastRecord() {

		// Descending id puts the most recently inserted row first; an empty table gives null.
		String sortOrder = "id DESC";
		AssetQueueModel assetQueueModel = null;

		Cursor cursor = null;
		if (SQLHelper.getInstance().getDatabase() != null) {
			cursor = SQLHelper.getInstance().getDatabase().query("assets", this.allColumns, null, null, null, null, sortOrder);
			cursor.moveToFirst();
			assetQueueModel = cursorToQueueMessage(cursor);
			cursor.close();
		}

		if (assetQueueModel != null) {
			D360Log.i("(AssetQueueDataSource#getLastRecord()) last asset: " + assetQueueModel.toString());
		}

		return assetQueueModel;
	}

	/**
	 * Get the last record by id of assets table with "displayAt -> now"
	 *
	 * @return AssetQueueModel or null if not found
	 */
	public synchronized AssetQueueModel getLastDisplayNowRecord() {

		String sortOrder = "id DESC";
		// Only rows whose displayAt is exactly "now" are searched; unlike findOne, reading here
		// deletes nothing.
		String whereClause = "displayAt = '" + OV_TRIGGER_NOW + "'";
		AssetQueueModel assetQueueModel = null;

		Cursor cursor = null;
		if (SQLHelper.getInstance().getDatabase() != null) {
			cursor = SQLHelper.getInstance().getDatabase().query("assets", this.allColumns, whereClause, null, null, null, sortOrder);
			cursor.moveToFirst();
			assetQueueModel = cursorToQueueMessage(cursor);
			cursor.close();
		}

		if (assetQueueModel != null) {
			D360Log.i("(AssetQueueDataSource#getLastRecord()) last '" + OV_TRIGGER_NOW + "' asset: " + assetQueueModel.toString());
		}

		return assetQueueModel;
	}

	/**
	 * Get the last record by id of assets table with "displayAt -> nextStart"
	 *
	 * @return AssetQueueModel or null if not found
	 */
	public synchronized AssetQueueModel getLastDisplayNextStartRecord() {

		String sortOrder = "id DESC";
		// Newest nextStart row; it stays queued, since only findOne and create remove these rows.
		String whereClause = "displayAt = '" + OV_TRIGGER_NEXT_START + "'";
		AssetQueueModel assetQueueModel = null;
		Cursor cursor = null;
		if (SQLHelper.getInstance().getDatabase() != null) {
			cursor = SQLHelper.getInstance().getDatabase().query("assets", this.allColumns, whereClause, null, null, null, sortOrder);
			cursor.moveToFirst();
			assetQueueModel = cursorToQueueMessage(cursor);
			cursor.close();
		}

		if (assetQueueModel != null) {
			D360Log.i("(AssetQueueDataSource#getLastRecord()) last '" + OV_TRIGGER_NEXT_START + "' asset: " + assetQueueModel.toString());
		}

		return assetQueueModel;
	}

	/**
	 * Get the last record by id of assets table with "displayAt -> triggerFromNotification"
	 *
	 * @return AssetQueueModel or null if not found
	 */
	public synchronized AssetQueueModel getLastTriggerFromNotificationRecord() {

		String sortOrder = "id DESC";
		// Newest triggerFromNotification row, left in the table after reading.
		String whereClause = "displayAt = '" + OV_TRIGGER_TRIGGER_FROM_NOTIFICATION + "'";
		AssetQueueModel assetQueueModel = null;

		Cursor cursor = null;
		if (SQLHelper.getInstance().getDatabase() != null) {
			cursor = SQLHelper.getInstance().getDatabase().query("assets", this.allColumns, whereClause, null, null, null, sortOrder);
			cursor.moveToFirst();
			assetQueueModel = cursorToQueueMessage(cursor);
			cursor.close();
		}

		if (assetQueueModel != null) {
			D360Log.i("(AssetQueueDataSource#getLastRecord()) last '" + OV_TRIGGER_TRIGGER_FROM_NOTIFICATION + "' asset: " + assetQueueModel.toString());
		}

		return assetQueueModel;
	}

	/**
	 * Returns an AssetQueueMessage object which is build using the information taken from the cursor object
	 *
	 * @param cursor Cursor
	 *
	 * @return AssetQueueModel or null in case of a cursor error
	 */
	private AssetQueueModel cursorToQueueMessage(Cursor cursor) {
		// Reads the row the cursor stands on; the caller must move the cursor first and close it
		// afterwards.
		AssetQueueModel assetQueueModel = null;
		boolean returnModel = true;
		String logMethodName = "(AssetQueueDataSource#cursorToQueueMessage()) ";

		int id = 0;
		String filePath = null;
		String closeAction = null;
		String closeValue = null;
		String clickAction = null;
		String clickValue = null;
		String displayAt = null;
		long indirectTimeout = 0;
		long createdAt = 0;
		String overlayId = null;
		String campaignId = null;
		String campaignStepId = null;
		String senderId = null;
		String notificationId = null;
		String announcerNotificationId = null;
		String fullCampaignStepId = null;

		try {
			// A null cursor skips the reads and yields a model with id 0 and null fields, not
			// null.
			if (cursor != null) {
				id = cursor.getInt(0);
				filePath = cursor.getString(1);
				closeAction = cursor.getString(2);
				closeValue = cursor.getString(3);
				clickAction = cursor.getString(4);
				clickValue = cursor.getString(5);
				displayAt = cursor.getString(6);
				indirectTimeout = cursor.getLong(7);
				createdAt = cursor.getLong(8);
				// overlayId sits at position 11 of allColumns, after campaignId and
				// campaignStepId.
				overlayId = cursor.getString(11);
				campaignId = cursor.getString(9);
				campaignStepId = cursor.getString(10);
				senderId = cursor.getString(12);
				notificationId = cursor.getString(13);
				announcerNotificationId = cursor.getString(14);
				fullCampaignStepId = cursor.getString(15);
			}
		}
		catch (CursorIndexOutOfBoundsException coobex) {
			D360Log.e(logMethodName + "CursorOutOfBoundsException catched. Message: " + coobex.getMessage());
			returnModel = false;
		}
		catch (IllegalStateException isex) {
			D360Log.e(logMethodName + "IllegalStateException catched. Message: " + isex.getMessage());
			returnModel = false;
		}
		catch (Exception ex) {
			D360Log.e(logMethodName + "Exception catched. Message: " + ex.getMessage());
			returnModel = false;
		}

		if (returnModel) {
			assetQueueModel = new AssetQueueModel();
			assetQueueModel.setId(id);
			assetQueueModel.setFilePath(filePath);
			assetQueueModel.setCloseAction(closeAction);
			assetQueueModel.setCloseValue(closeValue);
			assetQueueModel.setClickAction(clickAction);
			assetQueueModel.setClickValue(clickValue);
			assetQueueModel.setDisplayAt(displayAt);
			assetQueueModel.setIndirectTimeout(indirectTimeout);
			assetQueueModel.setCreatedAt(createdAt);
			assetQueueModel.setOverlayId(overlayId);
			assetQueueModel.setCampaignId(campaignId);
			assetQueueModel.setCampaignStepId(campaignStepId);
			assetQueueModel.setSenderId(senderId);
			assetQueueModel.setNotificationId(notificationId);
			assetQueueModel.setAnnouncerNotificationId(announcerNotificationId);
			assetQueueModel.setFullCampaignStepId(fullCampaignStepId);
		}
		if (assetQueueModel == null) {
			D360Log.i(logMethodName + "Queue Message is NULL");
		}
		else {
			D360Log.i(logMethodName + "Queue: " + assetQueueModel.toString());
		}

		return assetQueueModel;
	}
}
