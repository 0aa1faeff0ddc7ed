/*
 * Persists HTTP request queue entries in the requestQueue SQLite table and maps rows back into
 * QueueMessageModel objects. Callers reach one shared instance through getInstance(). Every public
 * method is synchronized on that instance and works through SQLHelper's database; when
 * getDatabase() returns null, a method skips the database work and returns null, 0 or an empty
 * list. Rows are created with status 1, rewritten by updateQueueMessage and picked for sending by
 * findAllSendable and getNextQueueMessage. They are removed one at a time or, for status 3, in
 * bulk by clearSentQueueMessages. Every read goes through cursorToQueueMessage, which depends on
 * the column order in allColumns.
 */
package de.d360.android.sdk.v2.storage.db.datasource;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;

import de.d360.android.sdk.v2.storage.SQLHelper;
import de.d360.android.sdk.v2.storage.db.mapping.RequestQueueTableDefinition;
import de.d360.android.sdk.v2.storage.db.model.QueueMessageModel;
import de.d360.android.sdk.v2.utils.D360Date;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360String;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class QueueMessageDataSource {
	/**
	 * Projection used by every query. cursorToQueueMessage reads index 0 as the id through index 9
	 * as updatedAt, so inserting or reordering an entry here shifts every field it reads.
	 */
	private String[] allColumns = { RequestQueueTableDefinition.COLUMN_ID,
			RequestQueueTableDefinition.COLUMN_URI,
			RequestQueueTableDefinition.COLUMN_METHOD,
			RequestQueueTableDefinition.COLUMN_PAYLOAD,
			RequestQueueTableDefinition.COLUMN_STATUS,
			RequestQueueTableDefinition.COLUMN_RESPONSE_CODE,
			RequestQueueTableDefinition.COLUMN_ERROR_COUNT,
			RequestQueueTableDefinition.COLUMN_NEXT_TRY_AFTER,
			RequestQueueTableDefinition.COLUMN_CREATED_AT,
			RequestQueueTableDefinition.COLUMN_UPDATED_AT };

	/**
	 * The holder class is only initialized on first use, so the JVM's class initialization creates
	 * the instance lazily and once. The null check only logs and still returns the field.
	 */
	public static QueueMessageDataSource getInstance() {
		if (InstanceHolder.instance == null) {
			D360Log.e("(QueueMessageDataSource#getInstance()) Empty data source");
		}

		return InstanceHolder.instance;
	}

	public synchronized QueueMessageModel createQueueMessage(String uri,
			String method, String payload) {
		ContentValues values = new ContentValues();

		D360Log.i("(QueueMessageDataSource#createQueueMessage()) Creating from payload: "
				+ payload);

		QueueMessageModel queueMessage = null;
		// Both uri and method must be non-empty because the table declares them not null;
		// otherwise nothing is inserted and null is returned.
		if (D360String.isNotNullOrEmpty(uri)
				&& D360String.isNotNullOrEmpty(method)) {
			values.put(RequestQueueTableDefinition.COLUMN_URI, uri);
			values.put(RequestQueueTableDefinition.COLUMN_METHOD, method);
			// A null payload is stored as an empty string, so the row reads back with "" rather
			// than null.
			if (payload != null) {
				values.put(RequestQueueTableDefinition.COLUMN_PAYLOAD, payload);
			} else {
				values.put(RequestQueueTableDefinition.COLUMN_PAYLOAD, "");
			}
			// New rows start with status 1, which findAllSendable does not exclude, and leave
			// nextTryAfter unset, so the row is eligible for sending at once.
			values.put(RequestQueueTableDefinition.COLUMN_STATUS, 1);
			values.put(RequestQueueTableDefinition.COLUMN_RESPONSE_CODE, 0);
			values.put(RequestQueueTableDefinition.COLUMN_ERROR_COUNT, 0);
			values.put(RequestQueueTableDefinition.COLUMN_CREATED_AT,
					D360Date.getCurrentDateString());
			values.put(RequestQueueTableDefinition.COLUMN_UPDATED_AT,
					D360Date.getCurrentDateString());

			if (SQLHelper.getInstance().getDatabase() != null) {
				long insertId = SQLHelper
						.getInstance()
						.getDatabase()
						.insert(RequestQueueTableDefinition.TABLE_NAME, null,
								values);

				// Re-reading the row by its generated id returns a model with the
				// database-assigned id and the stored date strings. If insert failed it returns
				// -1, the query finds no row, and cursorToQueueMessage yields null.
				Cursor cursor = SQLHelper
						.getInstance()
						.getDatabase()
						.query(RequestQueueTableDefinition.TABLE_NAME,
								allColumns, RequestQueueTableDefinition.COLUMN_ID
										+ "=" + insertId, null, null, null,
								null);
				cursor.moveToFirst();
				queueMessage = cursorToQueueMessage(cursor);
				cursor.close();
			}

			if (queueMessage != null) {
				D360Log.i("(QueueMessageDataSource#createQueueMessage()) Created queue message!");
			}

		} else {
			D360Log.e("URI or METHOD is NULL. Can't create request");
		}

		return queueMessage;
	}

	public synchronized int deleteQueueMessage(QueueMessageModel queueMessage) {
		long id = 0;
		int deleted = 0;

		// With a null model the id stays 0, so the delete only matches a row whose id is 0; the
		// returned count is the number of rows removed.
		if (queueMessage != null) {
			id = queueMessage.getId();
		}

		if (SQLHelper.getInstance().getDatabase() != null) {
			deleted = SQLHelper.getInstance().getDatabase()
					.delete(RequestQueueTableDefinition.TABLE_NAME, RequestQueueTableDefinition.COLUMN_ID
							+ "=" + id, null);
		}

		return deleted;
	}

	public synchronized QueueMessageModel updateQueueMessage(
			QueueMessageModel queueMessage) {
		if (queueMessage != null) {
			DateFormat dateFormat = D360Date.getDefaultDateFormat();
			Date updatedAt = D360Date.getCurrentDate();
			String updatedAtString = dateFormat.format(updatedAt);

			// The caller's model is changed in place, and the same instance is returned whether or
			// not a row matched its id.
			queueMessage.setUpdatedAt(updatedAt);

			ContentValues values = new ContentValues();
			values.put(RequestQueueTableDefinition.COLUMN_URI, queueMessage.getUri());
			values.put(RequestQueueTableDefinition.COLUMN_METHOD, queueMessage.getMethod());
			// When the payload is null it is left out of the values, which keeps the row's
			// existing payload instead of clearing it.
			if (queueMessage.getPayload() != null) {
				values.put(RequestQueueTableDefinition.COLUMN_PAYLOAD, queueMessage.getPayload());
			}
			values.put(RequestQueueTableDefinition.COLUMN_STATUS, queueMessage.getStatus());
			values.put(RequestQueueTableDefinition.COLUMN_RESPONSE_CODE, queueMessage.getResponseCode());
			values.put(RequestQueueTableDefinition.COLUMN_ERROR_COUNT, queueMessage.getErrorCount());

			String nextTryAfterString;
			Date nextTryAfter = queueMessage.getNextTryAfter();
			// A null retry time is written as an empty string. cursorToQueueMessage turns that
			// back into a null Date, so the row counts as immediately sendable.
			if (nextTryAfter != null) {
				nextTryAfterString = dateFormat.format(nextTryAfter);
			} else {
				nextTryAfterString = "";
			}
			values.put(RequestQueueTableDefinition.COLUMN_NEXT_TRY_AFTER, nextTryAfterString);
			values.put(RequestQueueTableDefinition.COLUMN_UPDATED_AT, updatedAtString);

			if (SQLHelper.getInstance().getDatabase() != null) {
				SQLHelper
						.getInstance()
						.getDatabase()
						.update(RequestQueueTableDefinition.TABLE_NAME, values,
								RequestQueueTableDefinition.COLUMN_ID + "="
										+ queueMessage.getId(), null);
			}
		}

		return queueMessage;
	}

	/**
	 * Because findAllSendable orders by ascending id, this returns the oldest eligible row, or
	 * null when none is eligible.
	 */
	public synchronized QueueMessageModel getNextQueueMessage() {
		ArrayList<QueueMessageModel> queueMessages = findAllSendable();

		QueueMessageModel queueMessage = null;
		if (queueMessages.size() > 0) {
			queueMessage = queueMessages.get(0);
		}

		return queueMessage;
	}

	public synchronized ArrayList<QueueMessageModel> findAllSendable() {
		Date currentDate = D360Date.getCurrentDate();

		// Rows with status 2, 3 or 5 are filtered in SQL. The retry time is checked below in Java,
		// after the stored text has been parsed into a Date.
		String orderBy = RequestQueueTableDefinition.COLUMN_ID + " ASC";
		String where = RequestQueueTableDefinition.COLUMN_STATUS + "<>3 AND "
				+ RequestQueueTableDefinition.COLUMN_STATUS + "<>2 AND "
				+ RequestQueueTableDefinition.COLUMN_STATUS + "<>5";

		ArrayList<QueueMessageModel> queueArray = new ArrayList<QueueMessageModel>();

		Cursor cursor = null;
		if (SQLHelper.getInstance().getDatabase() != null) {
			cursor = SQLHelper
					.getInstance()
					.getDatabase()
					.query(RequestQueueTableDefinition.TABLE_NAME, allColumns, where, null, null,
							null, orderBy);
		}

		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				QueueMessageModel queue = cursorToQueueMessage(cursor);
				if (queue != null) {
					Date nextTryAfter = queue.getNextTryAfter();
					// The before check is strict: with currentDate 12:00:00, a nextTryAfter of
					// 11:59:59 is kept, while one of exactly 12:00:00 or later waits for a later
					// call. Null times pass, and a row that fails to map is skipped.
					if ((nextTryAfter != null) && nextTryAfter.before(currentDate)) {
						queueArray.add(queue);
					} else if (nextTryAfter == null) {
						queueArray.add(queue);
					}
				}

				cursor.moveToNext();
			}

			cursor.close();
		}

		return queueArray;
	}

	public synchronized QueueMessageModel findOne(long id) {
		String where = RequestQueueTableDefinition.COLUMN_ID + "=" + id;

		Cursor cursor;
		QueueMessageModel queue = null;

		if (SQLHelper.getInstance().getDatabase() != null) {
			cursor = SQLHelper
					.getInstance()
					.getDatabase()
					.query(RequestQueueTableDefinition.TABLE_NAME, allColumns, where, null, null,
							null, null);

			// Returns null when no row has the id, because the cursor stays before the first row
			// and cursorToQueueMessage catches the resulting index exception.
			cursor.moveToFirst();
			queue = cursorToQueueMessage(cursor);

			cursor.close();
		}

		return queue;
	}

	/**
	 * Reads one row by position, matching allColumns, and converts the three stored date strings
	 * into Dates; a null or empty string becomes a null Date. If the cursor is not positioned on a
	 * row, the read throws and null is returned instead of a partial model.
	 */
	private QueueMessageModel cursorToQueueMessage(Cursor cursor) {
		QueueMessageModel queueMessage = null;
		int id = 0;
		String uri = null;
		String method = null;
		String payload = null;
		int status = 0;
		int responseCode = 0;
		int errorCount = 0;
		String nextTryAfter = null;
		String createdAt = null;
		String updatedAt = null;
		boolean returnQueueModel = true;

		if (cursor != null) {
			try {
				id = cursor.getInt(0);
				uri = cursor
						.getString(1);
				method = cursor
						.getString(2);
				payload = cursor
						.getString(3);
				status = cursor
						.getInt(4);
				responseCode = cursor
						.getInt(5);
				errorCount = cursor
						.getInt(6);
				nextTryAfter = cursor
						.getString(7);
				createdAt = cursor
						.getString(8);
				updatedAt = cursor
						.getString(9);
			} catch (CursorIndexOutOfBoundsException e) {
				returnQueueModel = false;
				D360Log.e("(QueueMessageDataSource#cursorToQueueMessage()) Invalid cursor received: "
						+ "[ID: "
						+ id
						+ "] "
						+ "[URI: "
						+ (uri == null ? "null" : uri)
						+ "] "
						+ "[PAYLOAD: "
						+ (payload == null ? "null" : payload) + "] ");
			}
		} else {
			D360Log.e("(QueueMessageDataSource#cursorToQueueMessage()) Cursor is null");
		}

		if (returnQueueModel) {
			Date nextTryAfterDate = null;
			Date createdAtDate = null;
			Date updatedAtDate = null;

			if ((nextTryAfter != null) && (!nextTryAfter.equals(""))) {
				nextTryAfterDate = D360Date.getDateFromString(nextTryAfter);
			}
			if ((createdAt != null) && (!createdAt.equals(""))) {
				createdAtDate = D360Date.getDateFromString(createdAt);
			}
			if ((updatedAt != null) && (!updatedAt.equals(""))) {
				updatedAtDate = D360Date.getDateFromString(updatedAt);
			}

			if (returnQueueModel) {
				queueMessage = new QueueMessageModel();
				queueMessage.setId(id);
				queueMessage.setUri(uri);
				queueMessage.setMethod(method);
				queueMessage.setPayload(payload);
				queueMessage.setStatus(status);
				queueMessage.setResponseCode(responseCode);
				queueMessage.setErrorCount(errorCount);
				queueMessage.setNextTryAfter(nextTryAfterDate);
				queueMessage.setCreatedAt(createdAtDate);
				queueMessage.setUpdatedAt(updatedAtDate);
			}
		}

		if (queueMessage != null) {
			D360Log.i("(QueueMessageDataSource#cursorToQueueMessage()) Queue Message from cursor: "
					+ queueMessage);
		} else {
			D360Log.i("(QueueMessageDataSource#cursorToQueueMessage()) Queue Message is NULL");
		}

		return queueMessage;
	}

	public synchronized int clearSentQueueMessages() {
		// Unlike the other methods, this one opens the connection itself before deleting. It then
		// removes every row with status 3 and returns how many were deleted.
		SQLHelper.getInstance().openDbConnection();

		int response = 0;
		if (SQLHelper.getInstance().getDatabase() != null) {
			response = SQLHelper
					.getInstance()
					.getDatabase()
					.delete(RequestQueueTableDefinition.TABLE_NAME, RequestQueueTableDefinition.COLUMN_STATUS
							+ "=3", null);
		}

		return response;
	}

	private static class InstanceHolder {
		private static final QueueMessageDataSource instance = new QueueMessageDataSource();
	}
}
