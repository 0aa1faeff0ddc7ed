/*
 * Session payload held in SessionResponse's result, including the user's data.
 */
package com.rennovia.sdk.models;

public class SessionModel {
	
	public String accessToken;
	public int isGuest;
	public long userId;
	public PirayaUserModel userData;
	

}
