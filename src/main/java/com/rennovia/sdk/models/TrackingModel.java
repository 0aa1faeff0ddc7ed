package com.rennovia.sdk.models;

/**
 * One tracking event: its message, its type, the user at the time and its creation time (sent as
 * "ts"). Plain fields, so that Gson can store and restore the queue.
 */
public class TrackingModel {

	public enum MessageType { ACTION, ERROR, LOGIN, REGISTRATION, TRANSFORMATION }

	private String message;
	private MessageType type;
	private PirayaUserModel user;
	private long time;

	public TrackingModel(String message, MessageType type) {
		this.message = message;
		this.type = type;
		this.time = System.currentTimeMillis() / 1000;
	}

	public PirayaUserModel getUser() {
		return user;
	}

	public void setUser(PirayaUserModel user) {
		this.user = user;
	}

	public long getTime() {
		return time;
	}

	public String getMessage() {
		return message;
	}

	public MessageType getType() {
		return type;
	}
}
