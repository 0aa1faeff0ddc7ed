/*
 * Response wrapper whose error field holds the returned error details.
 */
package com.rennovia.sdk.responses;

import com.rennovia.sdk.models.ErrorModel;

public class ErrorResponse {
	
	public ErrorModel error;

}
