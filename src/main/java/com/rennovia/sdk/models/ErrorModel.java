/*
 * Error payload wrapped by ErrorResponse: a message plus a code and a subcode.
 */
package com.rennovia.sdk.models;

public class ErrorModel {

	public String message;
	public int code;
	public int subcode;
}
