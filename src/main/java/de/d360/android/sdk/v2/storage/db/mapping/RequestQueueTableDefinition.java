/*
 * Holds the requestQueue table and column names and its CREATE TABLE statement;
 * QueueMessageDataSource uses these constants for every insert, query, update and delete.
 */
package de.d360.android.sdk.v2.storage.db.mapping;

public class RequestQueueTableDefinition {

    public static final String TABLE_NAME = "requestQueue";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_METHOD = "method";
    public static final String COLUMN_PAYLOAD = "payload";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_RESPONSE_CODE = "responseCode";
    public static final String COLUMN_ERROR_COUNT = "errorCount";
    public static final String COLUMN_NEXT_TRY_AFTER = "nextTryAfter";
    public static final String COLUMN_CREATED_AT = "createdAt";
    public static final String COLUMN_UPDATED_AT = "updatedAt";

    /**
     * Columns are created in the same order as QueueMessageDataSource's projection. uri, method,
     * status, errorCount, createdAt and updatedAt are not null, so an insert that lacks any of
     * them fails. nextTryAfter is nullable text, and all dates are stored as formatted strings.
     */
    public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + "(" +
            COLUMN_ID               + " integer primary key autoincrement, " +
            COLUMN_URI              + " text not null, "                     +
            COLUMN_METHOD           + " text not null, "                     +
            COLUMN_PAYLOAD          + " text, "                              +
            COLUMN_STATUS           + " integer not null, "                  +
            COLUMN_RESPONSE_CODE    + " integer, "                           +
            COLUMN_ERROR_COUNT      + " integer not null, "                  +
            COLUMN_NEXT_TRY_AFTER   + " text, "                              +
            COLUMN_CREATED_AT       + " text not null, "                     +
            COLUMN_UPDATED_AT       + " text not null " +
            "); ";
}
