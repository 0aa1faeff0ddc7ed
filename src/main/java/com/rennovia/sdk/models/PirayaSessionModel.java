package com.rennovia.sdk.models;

import java.io.Serializable;

/**
 * Contains the data of the current Piraya session
 * 
 */
public class PirayaSessionModel implements Serializable
{
	private String userAuthToken;
	private long userId;
	
	/**
	 * The token is stored as given and may be null until getAccessToken first reads it.
	 */
	public PirayaSessionModel(String accessToken, long userId) {
		this.userAuthToken = accessToken;
		this.userId = userId;
	}



	/**
	 * Returns the access token of the current session. 
	 * @return the access token
	 */
	public String getAccessToken() {
		// Never returns null: a missing token is replaced by an empty string, which is then kept.
		if(userAuthToken == null)
			userAuthToken = "";
		return userAuthToken;
	}
	
	/**
	 * Returns the piraya user id of the current session. 
	 * @return piraya user id
	 */
	public long getUserId() {
		return userId;
	}


}
