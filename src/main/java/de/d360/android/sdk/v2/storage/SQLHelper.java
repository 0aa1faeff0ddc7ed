/*
 * Opens the SDK's SQLite database, which holds a requestQueue table and an assets table, and hands
 * out one shared writable handle. A single instance, built from the application context on the
 * first getInstance, keeps that handle. getDatabase opens it on demand and returns null when
 * opening fails, and closeDbConnection closes it so the next getDatabase opens a new one. Any
 * schema version change drops both tables and creates them again, so stored rows do not survive an
 * upgrade.
 */
package de.d360.android.sdk.v2.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

public class SQLHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade run on existing installs, which deletes every queued
     * request and asset.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "db360dialog.db";

    private SQLiteDatabase database = null;

    /**
     * Class initialisation runs on the first getInstance call, so the instance is built once and
     * lazily, and the core's application context must be set by then.
     */
    private static class InstanceHolder {
        public static final SQLHelper instance = new SQLHelper(D360SdkInternalCore.getApplicationContext());
    }

    public SQLHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static SQLHelper getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Times in requestQueue are stored as text, while assets.createdAt is an integer that
        // AssetQueueDataSource fills with seconds.
        String query = "CREATE TABLE requestQueue(" +
                "id integer primary key autoincrement, " +
                "uri text not null, " +
                "method text not null, " +
                "payload text, " +
                "status integer not null, " +
                "responseCode integer, " +
                "errorCount integer not null, " +
                "nextTryAfter text, " +
                "createdAt text not null, " +
                "updatedAt text not null " +
                "); ";

        db.execSQL(query);

        // The column order here differs from the projection AssetQueueDataSource queries with; its
        // cursor positions follow that projection, not this order.
        query = "CREATE TABLE assets(" +
                "id integer primary key autoincrement, " +
                "filePath text not null, " +
                "closeAction text, " +
                "closeValue text, " +
                "clickAction text, " +
                "clickValue text, " +
                "displayAt text not null, " +
                "indirectTimeout integer, " +
                "createdAt integer not null, " +
                "overlayId text, " +
                "campaignId text, " +
                "campaignStepId text, " +
                "senderId text, " +
                "notificationId text," +
                "announcerNotificationId text," +
                "fullCampaignStepId text" +
                "); ";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        D360Log.d("(SQLHelper#onUpgrade()) Updating D360 SDK DB from version " + oldVersion + " to " + newVersion);

        // IF EXISTS lets the rebuild run even when a table is absent.
        String query = "DROP TABLE IF EXISTS requestQueue";
        db.execSQL(query);

        query = "DROP TABLE IF EXISTS assets";
        db.execSQL(query);

        onCreate(db);
    }

    public void openDbConnection () {
        // Opens when no handle is held or the held one is closed; a failure is logged and leaves
        // the field as it was.
        if (database == null || !database.isOpen()) {
            String logMethodName = "(SQLHelper#openDbConnection()) ";
            try {
                database = this.getWritableDatabase();
            }
            catch (SQLiteException rtex) {
                D360Log.e(logMethodName + "SQLiteException: " + rtex.getMessage());
            }
            catch (RuntimeException rtex) {
                D360Log.e(logMethodName + "RuntimeException: " + rtex.getMessage());
            }
        }
    }

    public void closeDbConnection () {
        if (this.database != null && this.database.isOpen()) {
            // Closing the helper closes its open database, and clearing the field lets getDatabase
            // open a new one.
            this.close();
            this.database = null;
        }
    }

    public SQLiteDatabase getDatabase () {
        // Only a null field triggers opening here, so a held handle is returned as it is, even if
        // it was closed since.
        if (database == null) {
            openDbConnection();
            if (database == null) {
                D360Log.e("(SQLHelper#getDatabase()) Database instance is NULL!");
            }
        }

        return this.database;
    }
}
