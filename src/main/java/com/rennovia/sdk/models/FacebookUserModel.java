/*
 * Holds one friend's id and name, set once by the constructor and only read afterwards.
 */
package com.rennovia.sdk.models;

/**
 * A Facebook friend: id and name.
 */
public class FacebookUserModel {

	private String id;
	private String name;

	public FacebookUserModel(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
