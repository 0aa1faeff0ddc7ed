/*
 * One request per URI, run by D360AsyncTask for each non-null URI.
 */
package de.d360.android.sdk.v2.interfaces;

public interface D360AsyncTaskInterface {
	String makeRequest(String uri);
}
