package de.d360.android.sdk.v2.net;

import android.os.AsyncTask;

import de.d360.android.sdk.v2.interfaces.D360AsyncTaskInterface;

/**
 * Async task running makeRequest for every given URI and joining the non-empty results with new lines
 */
public abstract class D360AsyncTask extends AsyncTask<String, Void, String> implements D360AsyncTaskInterface {
	@Override
	protected String doInBackground(String... uris) {
		String ret = "";
		for (String uri : uris) {
			String result = null;
			// Null URIs are skipped without calling makeRequest.
			if (uri != null) {
				result = this.makeRequest(uri);
			}

			// Empty results add no blank lines: results "a", "", "b" join to "a\nb".
			if (result != null && !result.equals("")) {
				if (!ret.equals("")) {
					ret += "\n";
				}
				ret += result;
			}
		}
		
		return ret;
	}
}
