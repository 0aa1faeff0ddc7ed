/*
 * Sends JSON request bodies to the backend by HTTP POST and wraps each reply in a ResponseObject.
 * sendRequest stamps each body with an "id" from a counter shared by all instances. It posts the
 * body to the base URL chosen by debug mode plus the given slug, inflates a gzip reply by hand and
 * parses the text as JSON. An unknown host becomes a synthetic error object. ResponseObject
 * classifies the result as error or data from its top-level keys, while sendSimplePost posts to a
 * full URL with the MD5 hex of the body in a header.
 */
package com.rennovia.sdk.api;

import android.util.Log;

import com.rennovia.sdk.logging.CustomLog;
import com.rennovia.sdk.sdk.PirayaSDK;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PirayaApi {

	/**
	 * Static, so ids rise across every instance from the first request in the process: 0, 1, 2 and
	 * so on.
	 */
	private static int counter = 0;

	/**
	 * Main method for sending POST request to the API.
	 */
	public ResponseObject sendRequest(JSONObject params, String urlSlag) {
		// Both checks throw before any network work, so a caller must supply a non-empty body and
		// slug.
		if (params == null || params.length() == 0) {
			throw new InvalidParameterException("It is not allowed to pass null or empty params.");
		}

		if (urlSlag == null || urlSlag.length() == 0) {
			throw new InvalidParameterException("It is not allowed to pass null or empty urlSlag.");
		}

		try {
			// Overwrites any id the caller set; the caller's params object is changed in place.
			params.put("id", counter);
			counter++;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		// Create a new HttpClient and Post Header
		String url = getApiUrl() + urlSlag;
		// A new client per call, shut down in the finally block, so no connection outlives the
		// request.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		CustomLog.d("URL: " + url);

		httppost.addHeader("Content-Type", "application/json; charset=utf-8");
		httppost.addHeader("Accept", "application/json");
		httppost.addHeader("Accept-Language", "en");
		httppost.addHeader("User-Agent", "Piraya 1.0");
		httppost.addHeader("Connection", "keep-alive");
		// Because this header is set by hand, the reply body is inflated below when the server
		// marks it as gzip.
		httppost.addHeader("Accept-Encoding", "gzip");

		// Params may carry credentials and tokens, so only the method is logged
		CustomLog.d("Params: " + params.optString("method"));

		JSONObject jsonObject = new JSONObject();

		try {
			//prepare data for post
			StringEntity entity = new StringEntity(params.toString(), "UTF-8");
			httppost.setEntity(entity);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			boolean isGzip = false;

			for (Header header : response.getAllHeaders()) {
				// Header names match in any case, as HTTP defines them.
				if (header.getName().equalsIgnoreCase("Content-Encoding") && header.getValue().contains("gzip")) {
					isGzip = true;
				}
			}

			String response_string;
			if (isGzip) {
				// The whole body is read into memory before it is inflated.
				GZIPInputStream gin = new GZIPInputStream(new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity())));
				StringBuilder total = new StringBuilder();
				InputStreamReader reader = new InputStreamReader(gin, "UTF-8");
				BufferedReader in = new BufferedReader(reader);
				String line;
				// readLine drops line breaks, so the body is rejoined without them.
				while ((line = in.readLine()) != null) {
					total.append(line);
				}
				response_string = total.toString();
			}
			else {
				response_string = EntityUtils.toString(response.getEntity(), "UTF-8");
			}

			// A plain 1 is the server's bare success answer, kept as result 1.
			jsonObject = response_string.trim().equals("1") ? new JSONObject().put("result", 1) : new JSONObject(response_string);
			CustomLog.d("Response (raw): " + response_string);
		}
		catch (UnknownHostException e) {
			// An unresolvable host yields an error object with code 0, subcode 0 and a message,
			// returned at once as TYPE_ERROR.
			try {
				JSONObject errorNoConnection = new JSONObject();
				JSONObject errorObject = new JSONObject();

				errorObject.put("code", 0);
				errorObject.put("subcode", 0);
				errorObject.put("message", "no internet connection");
				errorNoConnection.put("error", errorObject);

				return new ResponseObject(errorNoConnection);
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		catch (Exception e) {
			// Any other failure, including a reply that is not valid JSON, leaves jsonObject
			// empty, which ResponseObject reports as TYPE_ERROR.
			e.printStackTrace();
		}
		finally {
			httpclient.getConnectionManager().shutdown();
		}

		CustomLog.d("Response (JSON): " + jsonObject.toString());
		return new ResponseObject(jsonObject);
	}

	/**
	 * Public method for sending simple POST request to the API.
	 *
	 * @throws java.io.IOException
	 */
	public void sendSimplePost(String url, JSONObject jsonData) throws IOException {
		Log.e("`TAG", url);
		// Create a new HttpClient and Post Header
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);

		//prepare data for post
		StringEntity entity = new StringEntity(jsonData.toString(), "UTF-8");

		// T-HASH is the MD5 hex of exactly the string sent as the body.
		String hash = PirayaApi.makeMD5Hash(jsonData.toString());

		post.addHeader("Content-Type", "application/json; charset=utf-8");
		post.addHeader("Connection", "keep-alive");
		post.addHeader("Accept-Encoding", "gzip,deflate");
		post.addHeader("T-HASH", hash);

		post.setEntity(entity);

		try {
			// The response is not read; failures to send reach the caller as IOException.
			client.execute(post);
		}
		finally {
			client.getConnectionManager().shutdown();
		}
	}

	private String getApiUrl() {
		// Debug mode selects the staging base; the slug passed to sendRequest is appended to
		// either base.
		if (PirayaSDK.getIsDebugMode()) {
			return "https://stage-service.sdk-backend.example/api/v2/";
		}
		else {
			return "https://api.sdk-backend.example/api/v2/";
		}
	}

	/**
	 * Method for calculating hash
	 */
	public static final String makeMD5Hash(String string_token) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input hashes by that
			// encoding.
			digest.update(string_token.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xFF keeps negative bytes positive, and the loop pads one-digit
				// values, e.g. byte 0x0A gives "a" then "0a", so a 16-byte digest becomes 32 hex
				// characters.
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// Reached only when MD5 is unavailable.
		return "";
	}

	/**
	 * Checks "error" first, then "result", then the literal text "1" (sendRequest turns a plain 1
	 * into result 1).
	 */
	public class ResponseObject {
		/**
		 * TYPE_ERROR equals the int default of type, so a response matching no rule below is
		 * reported as an error.
		 */
		public final static int TYPE_ERROR = 0;
		public final static int TYPE_DATA = 1;
		public final static int TYPE_FAIL = 2;

		private JSONObject jsonObject;
		private int type;

		public ResponseObject(JSONObject jsonObject) {
			this.jsonObject = jsonObject;

			try {
				// JSONObject.get throws when the key is absent, so each try tests one key; an
				// "error" key wins even if "result" is also present.
				jsonObject.get("error");
				type = TYPE_ERROR;
			}
			catch (JSONException e) {
				try {
					jsonObject.get("result");
					type = TYPE_DATA;
				}
				catch (JSONException e1) {
					try {
						if (jsonObject.toString().trim().equals("1")) {
							type = TYPE_DATA;
						}
					}
					catch (Exception e3) {
						e3.printStackTrace();
						// TYPE_FAIL is set only if toString throws.
						type = TYPE_FAIL;
					}
				}
			}
		}

		public int getType() {
			return this.type;
		}

		public JSONObject getJson() {
			return this.jsonObject;
		}
	}
}
