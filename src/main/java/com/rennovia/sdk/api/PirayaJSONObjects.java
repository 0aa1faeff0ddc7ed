/*
 * Builds JSON request bodies, one static factory per backend method name. Account and user
 * requests carry a "method" string and a "params" object. That object holds either the SDK api key
 * or a user access token, and often a "credentials" object of connector, key and, for some
 * connectors, secret and metas. Offerwall and overlay requests add "jsonrpc" "2.0" and nest their
 * fields under params.data. No builder sets an "id". Every factory prints and swallows
 * JSONException, or in some cases any Exception, and returns whatever was built before the
 * failure, so a caller always gets an object back.
 */
package com.rennovia.sdk.api;

import android.content.Context;

import com.rennovia.sdk.sdk.PirayaSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class PirayaJSONObjects {

	/**
	 * Email and password go in as credentials key and secret under connector "EP"; a null argument
	 * drops that key, since JSONObject.put with a null value removes the mapping.
	 */
	public static JSONObject getRegistrationJSONObject(String email, String password) {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("method", "Auth.Accounts.register");

			JSONObject params = new JSONObject();

			params.put("apiKey", PirayaSDK.getApiKey());

			JSONObject credentials = new JSONObject();

			credentials.put("connector", "EP");
			credentials.put("key", email);
			credentials.put("secret", password);

			params.put("credentials", credentials);

			jsonObject.put("params", params);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * Same body as registration except the method name: connector "EP" pairs the email as key with
	 * the password as secret.
	 */
	public static JSONObject getEmailPasswordLoginJSONObject(String email, String password) {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("method", "Auth.Accounts.login");

			JSONObject params = new JSONObject();

			params.put("apiKey", PirayaSDK.getApiKey());

			JSONObject credentials = new JSONObject();

			credentials.put("connector", "EP");
			credentials.put("key", email);
			credentials.put("secret", password);

			params.put("credentials", credentials);

			jsonObject.put("params", params);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * Sends an empty secret and an empty refreshToken inside metas, so both keys are present with
	 * blank values.
	 */
	public static JSONObject getFacebookLoginObject(String facebookToken) {
		JSONObject json = new JSONObject();

		try {
			json.put("method", "Auth.Accounts.login");

			JSONObject params = new JSONObject();

			params.put("apiKey", PirayaSDK.getApiKey());

			JSONObject credentials = new JSONObject();

			credentials.put("connector", "FB");
			credentials.put("key", facebookToken);
			credentials.put("secret", "");

			JSONObject metas = new JSONObject();

			metas.put("refreshToken", "");

			credentials.put("metas", metas);

			params.put("credentials", credentials);

			json.put("params", params);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Identifies the user by the current session's access token instead of the api key; the
	 * credentials carry no secret.
	 */
	public static JSONObject getTransformFacebook(Context context, String facebookToken) {
		JSONObject json = new JSONObject();

		try {
			json.put("method", "User.Accounts.transform");

			JSONObject params = new JSONObject();

			params.put("accessToken", PirayaSDK.getSession(context).getAccessToken());

			JSONObject credentials = new JSONObject();

			credentials.put("connector", "FB");
			credentials.put("key", facebookToken);

			params.put("credentials", credentials);

			json.put("params", params);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * page is sent as given, while the user id, locale, OS version and Android id are read from
	 * PirayaSDK when the object is built.
	 */
	public static JSONObject getOfferwallInitializationObject(int page) {
		JSONObject json = new JSONObject();

		try {
			json.put("jsonrpc", "2.0");
			json.put("method", "Offerwall.Offer.initialization");

			JSONObject data = new JSONObject();

			data.put("uid", PirayaSDK.getUser().getUserId());
			data.put("local", PirayaSDK.getLocale());
			data.put("os_version", PirayaSDK.getOsVersion());
			data.put("page", page);
			data.put("android_id", PirayaSDK.getAndroidID());

			JSONObject params = new JSONObject();

			params.put("data", data);
			json.put("params", params);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * server_id and event are copied as given; the game user id and locale come from PirayaSDK.
	 */
	public static JSONObject getOverlayInitializationObject(String server_id, String event) {
		JSONObject json = new JSONObject();

		try {
			json.put("jsonrpc", "2.0");
			json.put("method", "Overlay.Offer.initialization");

			JSONObject data = new JSONObject();

			data.put("locale", PirayaSDK.getLocale());
			data.put("game_user_id", PirayaSDK.getUser().getUserId());
			data.put("server_id", server_id);
			data.put("event", event);

			JSONObject params = new JSONObject();

			params.put("data", data);
			json.put("params", params);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Carries the token and signature as given, alongside the offer and server ids; none of the
	 * values are checked here.
	 */
	public static JSONObject getOverlayConfirmationObject(String token, String signature, String offer_id, String server_id) {
		JSONObject json = new JSONObject();

		try {
			json.put("jsonrpc", "2.0");
			json.put("method", "Overlay.Offer.confirmation");

			JSONObject data = new JSONObject();

			data.put("locale", PirayaSDK.getLocale());
			data.put("offer_id", offer_id);
			data.put("token", token);
			data.put("game_user_id", PirayaSDK.getUser().getUserId());
			data.put("signature", signature);
			data.put("server_id", server_id);

			JSONObject params = new JSONObject();

			params.put("data", data);
			json.put("params", params);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Same shape as getTransformFacebook, with connector "GP" and the Google token as key.
	 */
	public static JSONObject getTransformGoogle(Context context, String googleToken) {
		JSONObject json = new JSONObject();

		try {
			json.put("method", "User.Accounts.transform");

			JSONObject params = new JSONObject();

			params.put("accessToken", PirayaSDK.getSession(context).getAccessToken());

			JSONObject credentials = new JSONObject();

			credentials.put("connector", "GP");
			credentials.put("key", googleToken);

			params.put("credentials", credentials);

			json.put("params", params);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Unlike the Facebook login, there is no secret key, and metas carries the given refresh
	 * token.
	 */
	public static JSONObject getGooglePlusLoginObject(String googleToken, String refreshToken) {
		JSONObject json = new JSONObject();

		try {
			json.put("method", "Auth.Accounts.login");

			JSONObject params = new JSONObject();

			params.put("apiKey", PirayaSDK.getApiKey());

			JSONObject credentials = new JSONObject();

			credentials.put("connector", "GP");
			credentials.put("key", googleToken);

			JSONObject metas = new JSONObject();

			metas.put("refreshToken", refreshToken);

			credentials.put("metas", metas);

			params.put("credentials", credentials);

			json.put("params", params);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * The body holds only the api key, with no credentials object.
	 */
	public static JSONObject getGuestLoginObject() {
		JSONObject json = new JSONObject();

		try {
			json.put("method", "Auth.Accounts.guest");

			JSONObject params = new JSONObject();

			params.put("apiKey", PirayaSDK.getApiKey());

			json.put("params", params);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * The email sits at the params level next to the api key, not inside a credentials object.
	 */
	public static JSONObject getPasswordResetObject(String email) {
		JSONObject json = new JSONObject();

		try {
			json.put("method", "Auth.Accounts.requestPasswordReset");

			JSONObject params = new JSONObject();

			params.put("apiKey", PirayaSDK.getApiKey());
			params.put("email", email);

			json.put("params", params);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Takes the access token as an argument instead of reading the session, with "EP" credentials
	 * as in login; catching Exception means any failure returns the partly built object.
	 */
	public static JSONObject getTransferGuestAccountWithEmailAndPasswordObject(String accessToken, String email, String password) {
		JSONObject json = new JSONObject();

		try {
			json.put("method", "User.Accounts.transform");

			JSONObject params = new JSONObject();

			params.put("accessToken", accessToken);

			JSONObject credentials = new JSONObject();

			credentials.put("connector", "EP");
			credentials.put("key", email);
			credentials.put("secret", password);

			params.put("credentials", credentials);

			json.put("params", params);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * The argument is sent under the generic accessToken key together with the api key.
	 */
	public static JSONObject getGetUserInfoObject(String facebookAccessToken) {
		JSONObject json = new JSONObject();

		try {
			json.put("method", "User.Details.getData");

			JSONObject params = new JSONObject();

			params.put("accessToken", facebookAccessToken);
			params.put("apiKey", PirayaSDK.getApiKey());

			json.put("params", params);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Sends the session access token and the api key, with no other fields.
	 */
	public static JSONObject getGetFacebookFriendsObject(Context context) {
		JSONObject json = new JSONObject();

		try {
			json.put("method", "User.Details.getFacebookFriendsList");

			JSONObject params = new JSONObject();

			params.put("accessToken", PirayaSDK.getSession(context).getAccessToken());
			params.put("apiKey", PirayaSDK.getApiKey());

			json.put("params", params);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Only the api key is sent, so no user token accompanies this request.
	 */
	public static JSONObject getGetFacebookAccessTokenObject() {
		JSONObject json = new JSONObject();

		try {
			json.put("method", "User.Details.getFacebookAccessToken");

			JSONObject params = new JSONObject();

			params.put("apiKey", PirayaSDK.getApiKey());

			json.put("params", params);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Two tokens travel side by side: the session token as accessToken and the given one as
	 * facebookAccessToken.
	 */
	public static JSONObject getAttacheFacebookObject(Context context, String facebookAccessToken) {
		JSONObject json = new JSONObject();

		try {
			json.put("method", "User.Accounts.attachFacebook");

			JSONObject params = new JSONObject();

			params.put("accessToken", PirayaSDK.getSession(context).getAccessToken());
			params.put("facebookAccessToken", facebookAccessToken);

			json.put("params", params);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}
}
