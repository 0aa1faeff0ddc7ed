/*
 * Response wrapper whose result field holds the returned session data.
 */
package com.rennovia.sdk.responses;

import com.rennovia.sdk.models.SessionModel;

public class SessionResponse {
	
	public SessionModel result;

}
