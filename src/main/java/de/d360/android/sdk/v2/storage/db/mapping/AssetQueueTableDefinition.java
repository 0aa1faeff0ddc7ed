/*
 * Holds the table and column names of the assets SQLite table, together with the CREATE TABLE
 * statement that builds the table from those same constants.
 */
package de.d360.android.sdk.v2.storage.db.mapping;

public class AssetQueueTableDefinition {

    public static final String TABLE_NAME = "assets";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_FILE_PATH = "filePath";
    public static final String COLUMN_CLOSE_ACTION = "closeAction";
    public static final String COLUMN_CLOSE_VALUE = "closeValue";
    public static final String COLUMN_CLICK_ACTION = "clickAction";
    public static final String COLUMN_CLICK_VALUE = "clickValue";
    public static final String COLUMN_DISPLAY_AT = "displayAt";
    public static final String COLUMN_INDIRECT_TIMEOUT = "indirectTimeout";
    public static final String COLUMN_CREATED_AT = "createdAt";
    public static final String COLUMN_OVERLAY_ID = "overlayId";
    public static final String COLUMN_CAMPAIGN_ID = "campaignId";
    public static final String COLUMN_CAMPAIGN_STEP_ID = "campaignStepId";
    public static final String COLUMN_FULL_CAMPAIGN_STEP_ID = "fullCampaignStepId";
    public static final String COLUMN_NOTIFICATION_ID = "notificationId";
    public static final String COLUMN_SENDER_ID = "senderId";
    /**
     * The constant's name and the stored column name differ: the column is stored as
     * announcerNotificationId.
     */
    public static  final String COLUMN_ANNOUNCER_ID = "announcerNotificationId";

    /**
     * The column order here differs from the order of the constants: senderId comes before
     * notificationId and fullCampaignStepId is last. Any code that reads columns by position must
     * therefore follow this statement or name its columns. filePath, displayAt and createdAt are
     * not null, and id is assigned by autoincrement. createdAt is an integer here, whereas the
     * request queue stores its dates as text.
     */
    public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + "(" +
            COLUMN_ID               + " integer primary key autoincrement, " +
            COLUMN_FILE_PATH        + " text not null, "                     +
            COLUMN_CLOSE_ACTION     + " text, "                              +
            COLUMN_CLOSE_VALUE      + " text, "                              +
            COLUMN_CLICK_ACTION     + " text, "                              +
            COLUMN_CLICK_VALUE      + " text, "                              +
            COLUMN_DISPLAY_AT       + " text not null, "                     +
            COLUMN_INDIRECT_TIMEOUT + " integer, "                           +
            COLUMN_CREATED_AT       + " integer not null, "                  +
            COLUMN_OVERLAY_ID       + " text, "                              +
            COLUMN_CAMPAIGN_ID      + " text, "                              +
            COLUMN_CAMPAIGN_STEP_ID + " text, "                              +
            COLUMN_SENDER_ID        + " text, "                              +
            COLUMN_NOTIFICATION_ID  + " text,"                               +
            COLUMN_ANNOUNCER_ID + " text," +
            COLUMN_FULL_CAMPAIGN_STEP_ID + " text" +
            "); ";
}
