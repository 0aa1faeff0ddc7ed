package de.d360.android.sdk.v2.storage.db.model;

import de.d360.android.sdk.v2.sdk.D360Config;
import de.d360.android.sdk.v2.utils.D360Date;
import de.d360.android.sdk.v2.utils.D360Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for queue data (messages)
 */
public class QueueMessageModel {
	
	/**
	 * Representation for a new message that was not sent
	 */
	public static final int STATUS_QUEUED = 1;
	
	/**
	 * Representation for a message that is just being sent
	 */
	public static final int STATUS_SENDING = 2;
	
	/**
	 * Representation for a message that was sent successfully to the API
	 */
	public static final int STATUS_SENT = 3;
	
	/**
	 * Representation for a message that could not be sent
	 */
	public static final int STATUS_ERROR = 4;
	
	/**
	 * Representation for a message that should not be sent, e.g. already expired
	 */
	public static final int STATUS_NOT_SENDABLE = 5;
	
	/**
	 * The maximal count of errors that must occur until a queue message won't be sent anymore
	 */
	public static final int MAX_ERROR_COUNT = 15;
	
	/**
	 * The id of the queue db entry
	 */
	private long id = 0;

	/**
	 * The uri this message shall be sent to
	 */
	private String uri = "";

	/**
	 * The http method for sending this message
	 */
	private String method = "";

	/**
	 * The payload for this message
	 */
	private String payload = "";

	/**
	 * The status of this message see STATUS_QUEUED, STATUS_SENDING, STATUS_SENT and STATUS_ERROR
	 */
	private int status = 0;

	/**
	 * The last response code for sending this message
	 */
	private int responseCode = 0;

	/**
	 * The error count for sending this message
	 */
	private int errorCount = 0;

	/**
	 * The date after that the next try of sending this message is allowed
	 */
	private Date nextTryAfter = null;

	/**
	 * The date for the creation of this message / db entry
	 */
	private Date createdAt = null;

	/**
	 * The date for the last update of this message / db entry
	 */
	private Date updatedAt = null;

    /**
     * Getter for the queue id of this message
     *
     * @return
     */
    public long getId() {
        return this.id;
    }

    /**
     * Setter for the queue id of this message
     *
     * @param id
     */
    public void setId(long id) {
        this.id = id;
    }

	/**
	 * Getter for the uri
	 *
	 * @return
	 */
	public String getUri() {
		return this.uri;
	}

	/**
	 * Setter for the uri
	 *
	 * @param uri
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * Getter for the http method
	 *
	 * @return
	 */
	public String getMethod() {
		return this.method;
	}

	/**
	 * Setter for the http method
	 *
	 * @param method
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * Parses one JSON object and returns null if it does not parse. The error count is added only
	 * to an existing "meta" object and only when errorCount > 0. For example, {"meta":{}} with
	 * errorCount 2 becomes {"meta":{"errorCnt":2}}. A payload without "meta" is returned
	 * re-serialised but otherwise unchanged.
	 */
	private String prepareSinglePayload(String singlePayload){
		JSONObject jsonPayload = null;
		try {
			jsonPayload = new JSONObject(singlePayload);
		} catch (Exception e) {
			D360Log.e("(QueueMessageModel#prepareSinglePayload()) Problem with payload: " + singlePayload);
		}
		
		if (jsonPayload != null) {
			JSONObject meta = null;
			try {
				if (jsonPayload.has("meta")) {
					meta = jsonPayload.getJSONObject("meta");
				}
				
				if (meta != null && errorCount > 0) {
					meta.put("errorCnt", errorCount);
					jsonPayload.put("meta", meta);
				}
			} catch (JSONException e) {
				D360Log.e("(QueueMessageModel#getPayload()) JSONException in creating payload");
			} catch (NullPointerException e) {
				D360Log.e("(QueueMessageModel#getPayload()) NullPointerException in creating payload");
			}
		}
		return jsonPayload != null ? jsonPayload.toString() : null;
	}
	
	/**
	 * Getter for the payload
	 *
	 * @return
	 */
	public String getPayload() {
		// The stored string is never modified; errorCnt goes only into the returned copy. Repeated
		// calls therefore reflect the current errorCount without stacking. The payload is tried as
		// an object first, then as an array. A payload that is neither, or is null, yields null.
		JSONObject jsonObjectPayload = null;
		JSONArray jsonArrayPayload = null;
		String returnPayload = null;
		if (this.payload != null) {
			try {
				jsonObjectPayload = new JSONObject(this.payload);
			} catch (Exception e) {
				D360Log.i("(QueueMessageModel#getPayload()) Payload " + this.payload + " is not JSONObject");
			}
			
			if (jsonObjectPayload == null) {
				try {
					jsonArrayPayload = new JSONArray(this.payload);
				} catch (Exception ex) {
					D360Log.i("(QueueMessageModel#getPayload()) Payload " + this.payload + " is not JSONArray");
				}
			}
		}
		
		if (jsonObjectPayload != null) {
			returnPayload = prepareSinglePayload(this.payload);
		}
		
		if (jsonArrayPayload != null) {
			// The array is rebuilt element by element. If an element is not an object, the loop
			// stops there and the closing bracket is still appended after the elements done so
			// far, with no comma left behind them.
			returnPayload = "[";
			try {
				for (int i=0; i < jsonArrayPayload.length(); i++ ) {
					JSONObject singleJsonPayload = jsonArrayPayload.getJSONObject(i);
					if (i > 0) {
						returnPayload += ",";
					}
					returnPayload += prepareSinglePayload(singleJsonPayload.toString());
				}
			} catch (Exception ex) {
				D360Log.e("(QueueMessageModel#getPayload()) Get payload problem iterating JSONArray: " + this.payload);
			}
			returnPayload += "]";
		}
		
		return returnPayload;
	}

	/**
	 * Setter for the payload
	 *
	 * @param payload
	 */
	public void setPayload(String payload) {
		this.payload = payload;
	}

	/**
	 * Setter for the payload, so the object will be converted back to a string
	 *
	 * @param payload
	 */
	public void setPayload(JSONObject payload) {
		if (payload != null) {
			this.payload = payload.toString();
		}
	}
	/**
	 * Setter for the payload, so the array will be converted back to a string
	 *
	 * @param payload
	 */
	public void setPayload(JSONArray payload) {
		if (payload != null) {
			this.payload = payload.toString();
		}
	}

	/**
	 * Getter for the status
	 *
	 * @return
	 */
	public int getStatus() {
		return this.status;
	}

	/**
	 * Setter for the status
	 *
	 * @param status
	 */
	public void setStatus(int status) {
		// Setting STATUS_ERROR also schedules the next try from the current errorCount. If no date
		// can be computed, the previous nextTryAfter stays.
		this.status = status;
		if (QueueMessageModel.STATUS_ERROR == status) {
			Date nextTry = D360Date.getNextTryDate(this.getErrorCount());
			if (nextTry != null) {
				this.setNextTryAfter(nextTry);
			}
		}
	}

	/**
	 * Getter for the response code
	 *
	 * @return
	 */
	public int getResponseCode() {
		return this.responseCode;
	}

	/**
	 * Setter for the response code
	 *
	 * @param responseCode
	 */
	public void setResponseCode(int responseCode) {
		// 200 and 201 mark the message sent. Codes outside 0, 200, 201 and 400–599 (for example
		// 204 or 302) leave the status unchanged.
		this.responseCode = responseCode;
		if (201 == responseCode || 200 == responseCode) {
			this.setStatus(QueueMessageModel.STATUS_SENT);
		}

		if (0 == responseCode || (400 <= responseCode && 600 > responseCode)) {
			// The status is set before the count is incremented, so the backoff uses the count
			// from before this failure. The first failure (count 0) gets a base of 2^0 = 1 second.
			// setErrorCount can then override the status with NOT_SENDABLE.
			this.setStatus(QueueMessageModel.STATUS_ERROR);
			int rc = this.getErrorCount();
			rc++;
			this.setErrorCount(rc);
		}
	}


	/**
	 * Getter for the error count
	 *
	 * @return
	 */
	public int getErrorCount() {
		return this.errorCount;
	}

	/**
	 * Setter for the error count
	 *
	 * @param errorCount
	 */
	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
		// From MAX_ERROR_COUNT (15) failures on, the message is no longer sendable. That status
		// does not touch nextTryAfter.
		if (errorCount >= QueueMessageModel.MAX_ERROR_COUNT) {
			this.setStatus(QueueMessageModel.STATUS_NOT_SENDABLE);
		}
	}

	/**
	 * Getter for the date after that the next try for sending is allowed
	 *
	 * @return
	 */
	public Date getNextTryAfter() {
		return this.nextTryAfter;
	}

	/**
	 * Setter for the current date after that the next try for sending is allowed
	 *
	 * @param nextTryAfter The current date
	 */
	public void setNextTryAfter(Date nextTryAfter) {
		this.nextTryAfter = nextTryAfter;
	}

	/**
	 * Getter for the creation date of this message / db entry
	 *
	 * @return
	 */
	public Date getCreatedAt() {
		// The stored date is re-read through the short default format. If its text does not parse
		// in that format, the stored value is kept as it is.
		DateFormat dateFormat = D360Date.getDefaultDateFormat();
        Date date;
		try {
			if (this.createdAt != null) {
                date = dateFormat.parse(this.createdAt.toString());
				this.createdAt = date;
			}
		} catch (ParseException pe) {
		}

		return this.createdAt;
	}

	/**
	 * Setter for the creation date of this message / db entry
	 *
	 * @param createdAt The creation date
	 */
	public void setCreatedAt(Date createdAt) {
		DateFormat dateFormat = D360Date.getDefaultDateFormat();
		Date date;
		try {
            // Null means "now", so createdAt is never null after this setter.
            if (createdAt == null) {
                createdAt = new Date();
            }
			date = dateFormat.parse(createdAt.toString());

		} catch (ParseException pe) {
			date = createdAt;
		}

		this.createdAt = date;
	}

	/**
	 * Getter for the date of the last update of this message / db entry
	 *
	 * @return
	 */
	public Date getUpdatedAt() {
		DateFormat dateFormat = D360Date.getDefaultDateFormat();
		Date date;
		try {
			if (this.updatedAt != null) {
				date = dateFormat.parse(this.updatedAt.toString());
				this.updatedAt = date;
			}
		} catch (ParseException pe) {
		}

		return this.updatedAt;
	}

	/**
	 * Setter for the date of the last update of this message / db entry
	 *
	 * @param updatedAt The update date
	 */
	public void setUpdatedAt(Date updatedAt) {
		DateFormat dateFormat = D360Date.getDefaultDateFormat();
		Date date;
		try {
			// Null means "now", so updatedAt is never null after this setter.
			if (null == updatedAt) {

				updatedAt = new Date();
			}
			date = dateFormat.parse(updatedAt.toString());
		} catch (ParseException pe) {
			date = updatedAt;
		}

		this.updatedAt = date;
	}

    /**
     * String representation of a queue message model object
     *
     * @return
     */
    public String toString() {
        // Shows the raw stored payload, without the errorCnt that getPayload adds.
        String p = this.id + ": " + this.method + ":" + this.uri + ": " + this.payload + " /nextTryAfter: " + this.nextTryAfter;

        return p;
    }

	/**
	 * Method for checking if this queue message is event
	 * @return true is event
	 */
	public boolean isEvent() {
		// Exact string match against the configured events URI.
		return this.getUri().equals(D360Config.getEventsUri());
	}
}
