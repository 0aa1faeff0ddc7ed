package com.rennovia.sdk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.helpshift.HSAlertToRateAppListener;
import com.helpshift.Helpshift;
import com.rennovia.sdk.PirayaActivity;
import com.rennovia.sdk.api.PirayaApi;
import com.rennovia.sdk.api.PirayaJSONObjects;
import com.rennovia.sdk.collections.FacebookUserCollection;
import com.rennovia.sdk.helper.FacebookHelper;
import com.rennovia.sdk.helper.InviteFriendsHelper;
import com.rennovia.sdk.helper.PirayaOverlayHelper;
import com.rennovia.sdk.helper.PirayaSessionHelper;
import com.rennovia.sdk.helper.SuperHelper;
import com.rennovia.sdk.helper.TrackingHelper;
import com.rennovia.sdk.logging.CustomLog;
import com.rennovia.sdk.models.FacebookUserModel;
import com.rennovia.sdk.models.PirayaSessionModel;
import com.rennovia.sdk.models.PirayaUserModel;
import com.rennovia.sdk.models.SharedUserDataModel;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Static facade: settings, session, user and context are stored in static fields and shared across
 * the whole process.
 */
public class PirayaSDK
{
	
    // Current SDK version
	public static String SDK_VERSION = "1.6.0";
	
	
	private static PirayaSessionModel session = null; 
	private static PirayaUserModel user = null;
	private static SharedUserDataModel sharedUserDataModel = null;
	
	public static OnLogoutListener logoutListener;

	public interface OnLogoutListener
	{
        void onLogout();
    }
	
	/**
	 * Set only by startPiraya; getMacAddress and getAndroidID read it.
	 */
	private static Context context = null;
	
	private static String urlFacebook = null;
	private static String urlTwitter = null;
	private static String urlGoogle = null;
	private static String emailSupport = null;
	
	
	/** api-key from Piraya */
	private static String apiKey = null;
	
	/**
	 * Resource ids and the color stay 0 until init runs.
	 */
	private static int resStartBackground = 0;
	private static int resDefaultBackground = 0;
	private static int resLogo = 0;
	private static int startBackgroundColor = 0;
	private static String trackingUrl = "";
	private static String playStoreUrl = "";
	
	/** api-key for helpshift client */
	private static String apiKeyHelpshift = null;
	
	/** domain for helpshift client */
	private static String domainHelpshift = null;
	
	/** app-id for helpshift client */
	private static String appIdHelpshift = null;
	
	private static String PACKAGE_NAME;
	private static String APP_VERSION;
	private static HashMap helpshiftConfigMetaData;
	
	/** Settings struct for PirayaSDK */
	private static SDKSettings settings;
	
	
	/**
	 * Copies the settings into static fields and passes the Facebook app id to FacebookHelper.
	 * Until this runs, the string getters return null, except the tracking and Play Store URLs,
	 * which return empty strings.
	 */
	public static void init(SDKSettings settings) {
		apiKey = settings.apiKey;
		urlGoogle = settings.urlGoogle;
		emailSupport = settings.emailSupport;
		urlFacebook = settings.urlFacebook;
		urlTwitter = settings.urlTwitter;
		
		resStartBackground = settings.resStartBackground;
		resDefaultBackground = settings.resDefaultBackground;
		resLogo = settings.resLogo;
		startBackgroundColor = settings.startBackgroundColor;

		trackingUrl = settings.getTrackingUrl();
		playStoreUrl = settings.playStoreUrl;
		
		apiKeyHelpshift = settings.apiKeyHelpshift;
		domainHelpshift = settings.domainHelpshift;
		appIdHelpshift = settings.appIdHelpshift;
		
		PirayaSDK.settings = settings;
		
		FacebookHelper.setAppId(settings.facebookAppId);
	}
	
	/**
	 * Rebuilds the Helpshift metadata at once, so the next support conversation carries the new
	 * values.
	 */
	public static void setSharedUserData(SharedUserDataModel value) {
		sharedUserDataModel = value;
		initHelpshiftMetaData(sharedUserDataModel);
	}
	
	public static SharedUserDataModel getSharedUserDataModel() {
		return sharedUserDataModel;
	}
	
	
	/**
	 * Rebuilds the whole map from the current user and the given model. Without a user, guid is
	 * empty and fb and gplus are "0". A user connected only to Facebook gives fb "1" and gplus
	 * "0".
	 */
	private static void initHelpshiftMetaData(SharedUserDataModel sharedUserDataModel) {
		/* Compile anonymous username */
		String username = "";
		if(user != null) {
			username = user.getUserId();
		}
		
		/* Piraya connections */
		String fb_status = "0";
		String gp_status = "0";
		if(user != null && user.getConnections() != null) {
			fb_status = (user.getConnections().hasFacebook() ? "1" : "0");
			gp_status = (user.getConnections().hasGooglePlus() ? "1" : "0");
		}
		
		/* Add metadata */
		HashMap env = new HashMap();
		env.put("guid", username);
		env.put("fb", fb_status);
		env.put("gplus", gp_status);
		env.put("sdk_ver", getSdkVersion());
		
		// Game fields are added only when a model is set; otherwise the metadata holds just guid,
		// fb, gplus and sdk_ver.
		if(sharedUserDataModel != null) {
			env.put("characterID", sharedUserDataModel.getCharacterId());
			env.put("level", sharedUserDataModel.getLevel());
			env.put("serverID", sharedUserDataModel.getServerId());
			env.put("username", sharedUserDataModel.getUsername());
			env.put("language", sharedUserDataModel.getLanguage());
			env.put("paidUser", sharedUserDataModel.getPaidUser());
			
			// Only the exact string "1" counts as paid. Example: server "s1", language "en" and
			// paidUser "1" give the tags {"s1", "en", "paidUser"}.
			String paidUserTag = (sharedUserDataModel.getPaidUser().equals("1")) ? "paidUser" : "nonPaidUser";
			String tags[] = { sharedUserDataModel.getServerId(), sharedUserDataModel.getLanguage(), paidUserTag };
			env.put("hs-tags", tags);
		}
		
		
		/* Create Helpshift config object */
		helpshiftConfigMetaData = new HashMap();
		helpshiftConfigMetaData.put("hs-custom-metadata", env);
	}
	
	
	
	public static SDKSettings getSettings() {
		return settings;
	}
	
	
	/**
	 * Returns null if any step throws; otherwise the address in lower case. The lookup goes
	 * through the context stored by startPiraya.
	 */
	public static String getMacAddress() {
	    String macAddress = null; 
		try {
			WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			
			macAddress = wifiInfo.getMacAddress();
			macAddress = macAddress.toLowerCase();
		} catch (Exception e){ /* ignore */};
	    
	    return macAddress;
	}
	
	/**
	 * Returns an empty string if the lookup throws; it uses the context stored by startPiraya.
	 */
	public static String getAndroidID() {
		String xid = "";
		try {
			xid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e){ /* ignore */};
		
		return xid;
	}
	
	
	
	/**
	 * Returns resource id for start loading image
	 * @return start loading image resource id
	 */
	public static int getResStartBackground() {
		return resStartBackground;
	}


	/**
	 * Returns resource id for default loading image
	 * @return default loading image resource id
	 */
	public static int getResDefaultBackground() {
		return resDefaultBackground;
	}


	/**
	 * Returns resource id for the app logo
	 * @return logo resource id
	 */
	public static int getResLogo() {
		return resLogo;
	}


	/**
	 * Returns color in which the start loading image will be filled
	 * @return color
	 */
	public static int getStartBackgroundColor() {
		return startBackgroundColor;
	}

	/**
	 * Off by default; controls whether CustomLog.d prints.
	 */
	private static boolean isDebugMode = false;
	
	public static boolean getIsDebugMode() {
		return isDebugMode;
	}
	
	public static void setIsDebugMode(boolean value) {
		isDebugMode = value;
	}
	
	
	/**
	 * Sets piraya session
	 * @param context
	 * @param value
	 */
	public static void setSession(Context context, PirayaSessionModel value)
	{
		// The session is persisted only when both context and value are non-null. The in-memory
		// session is always replaced, so passing null clears it in memory without calling
		// saveSession.
		if(context != null && value != null) {
			PirayaSessionHelper.saveSession(context, value);
		}
		
		PirayaSDK.session = value;
	}
	
	
	/**
	 * Sets user data
	 * @param value
	 */
	public static void setUser(PirayaUserModel value)
	{
		// Rebuilds the Helpshift metadata so guid and the connection flags follow the new user.
		PirayaSDK.user = value;
		
		initHelpshiftMetaData(sharedUserDataModel);
	}


	public static void setLogoutListener(OnLogoutListener value) {
		PirayaSDK.logoutListener = value;
	}
	
	
	/**
	 * Returns the current session, restoring it if none is set
	 * @param context
	 */
	public static PirayaSessionModel getSession(Context context)
	{
		// Restores from storage only when nothing is in memory and a context is given. With a null
		// context, this returns the in-memory value, which may be null.
		if(session==null && context != null) {
			session = PirayaSessionHelper.restoreSession(context);
		}
		return session;
	}

	
	/**
	 * Returns user data
	 */
	public static PirayaUserModel getUser()
	{
		return user;
	}
	
	

	/**
	 * Returns the api-key from Piraya
	 * @return api-key
	 */
	public static String getApiKey()
	{
		return apiKey;
	}
	
	/**
	 * Returns the same field as getUrlGoogle.
	 */
	public static String getGooglePlusUrl() {
		return urlGoogle;
	}
	
	public static String getUrlFacebook() {
		return urlFacebook;
	}
	
	public static String getUrlTwitter() {
		return urlTwitter;
	}
	
	public static String getUrlGoogle() {
		return urlGoogle;
	}
	
	public static String getEmailSupport() {
		return emailSupport;
	}
	
	public static String getFacebookAppId() {
		return FacebookHelper.getAppId();
	}
	
	/**
	 * Returns the api-key for Helpshift from Piraya
	 * @return api-key for Helpshift
	 */
	public static String getApiKeyHelpshift()
	{
		return apiKeyHelpshift;
	}
	
	/**
	 * Returns the domain for Helpshift from Piraya
	 * @return domain for Helpshift
	 */
	public static String getDomainHelpshift()
	{
		return domainHelpshift;
	}
	
	/**
	 * Returns the app-id for Helpshift from Piraya
	 * @return app-id for Helpshift
	 */
	public static String getAppIdHelpshift()
	{
		return appIdHelpshift;
	}
	
	
	/**
	 * Shows the Piraya SDK landing page
	 * @param activity
	 */
	public static void startPiraya(Activity activity) {
		// Package name, app version and context are stored here before launch; getPackageName,
		// getAppVersion and the device lookups depend on them.
		PACKAGE_NAME = activity.getPackageName();
		APP_VERSION = SuperHelper.getAppVersionName(activity);
		
		context = activity.getApplicationContext();
		
		Intent intent = new Intent(activity, PirayaActivity.class);
		// Each screen has its own request code, so results can be told apart by it.
		intent.putExtra("startType", PirayaActivity.START_TYPE_NORMAL);
		activity.startActivityForResult(intent, PirayaActivity.REQUEST_SESSION);
	}
	

	/**
	 * Shows the Piraya SDK in-game screen
	 * @param activity
	 */
	public static void startInGameScreen(Activity activity) {
		Intent intent = new Intent(activity, PirayaActivity.class);
		intent.putExtra("startType", PirayaActivity.START_TYPE_IN_GAME);
		activity.startActivityForResult(intent, PirayaActivity.REQUEST_INGAME);
	}
	
	/**
	 * Shows the Piraya SDK offerwall screen
	 * @param activity
	 */
	public static void startOfferwallScreen(Activity activity) {
		Intent intent = new Intent(activity, PirayaActivity.class);
		intent.putExtra("startType", PirayaActivity.START_TYPE_OFFERWALL);
		activity.startActivityForResult(intent, PirayaActivity.REQUEST_OFFERWALL);
	}
	
	
	
	/**
	 * Shows a dialog for inviting friends.
	 * 
	 * @param activity
	 * @param title the title of the dialog, must not be null
	 * @param message the invite message, must not be null
	 * @param emailSubject subject for invites sent via E-Mail, can be null
	 * @param titleColor The color in which the text of the title will be displayed
	 * @param headerColor The color in which the text of the header-rows will be displayed
	 */
    public static void startInviteFriendsDialog(Activity activity, String title, String message, String emailSubject, int titleColor, int headerColor) {

    	// The null checks run before any dialog work; emailSubject alone may be null.
    	if(activity == null)
    		throw new NullPointerException("Context cannot be null");
    	if(title == null) 
    		throw new NullPointerException("Title cannot be null");
    	if(message == null)
    		throw new NullPointerException("Message cannot be null");
    		
    	InviteFriendsHelper.showInviteFriendsDialog(activity, title, message, emailSubject, titleColor, headerColor);

    }
	
	
	/**
	 * Starts dialog which allows a user to send invitations to Facebook friends.
	 * @param activity
	 * @param message
	 */
	public static void startFacebookInviteDialog(Activity activity, String message) {
		FacebookHelper.displayFriendInvite(activity, message);
	}
	
	/**
	 * Function for starting PirayaOverlayDialog.
	 * @param activity
	 * @param server_id
	 * @param event
	 */
	public static void startPirayaOverlayDialog(Activity activity, String server_id, String event) {
		PirayaOverlayHelper.showOverlay(activity, server_id, event);
	}
	
	/**
	 * Check if stored Facebook connection values are sufficient to perform facebook invite.
	 * 
	 * @return true if possible. 
	 */
	public static boolean canShowFacebookInviteDialog() {
		boolean hasConnections = false;
		try {
			// A missing user or connections object throws NullPointerException here, which is
			// caught and yields false.
			hasConnections = user.getConnections().hasFacebook();
		} catch (NullPointerException e) { /* No user object or connections object, return false */ }
		
		return hasConnections;
	}
	
	
	/**
	 * Starts Helpshift support
	 * @param activity
	 */
	public static void showSupportConversation(Activity activity) {
		TrackingHelper.getInstance().trackAction("usr_shw_support_conv");
		
		// The metadata is present only after setUser or setSharedUserData has run; before that,
		// the conversation opens without it.
		if(helpshiftConfigMetaData != null) {
			Helpshift.showConversation(activity, helpshiftConfigMetaData);
		} else {
			Helpshift.showConversation(activity);
		}
	}
	
	
	/**
	 * Starts Helpshift FAQ screen
	 * @param activity
	 */
	public static void showSupportFAQs(Activity activity) {
		TrackingHelper.getInstance().trackAction("usr_shw_support_faq");
		Helpshift.showFAQs(activity);
	}
	
	
	public static void showRateAppDialog() {
		Helpshift.showAlertToRateApp(playStoreUrl, new HSAlertToRateAppListener() {

	        @Override
	        public void onAction(Helpshift.HS_RATE_ALERT action) {
	            // Every rate-alert action goes to the default branch and is only logged, in debug
	            // mode.
	            switch(action) {
	            default:
	              CustomLog.d("showRateAppDialog: " + action.toString());
	            }
	        }
	    });
	}
	
	
	/**
	 * Returns name of current package / app
	 */
	public static String getPackageName() {
		// Empty string until startPiraya has run.
		return PACKAGE_NAME != null ? PACKAGE_NAME : "";
	}

	
	/**
	 * Returns version name of current package / app
	 */
	public static String getAppVersion() {
		// Empty string until startPiraya has run.
		return APP_VERSION != null ? APP_VERSION : "";
	}
	
	
	/**
	 * Returns version of current Android Operating System
	 */
	public static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	
	/**
	 * Returns version of current Piraya SDK
	 */
	public static String getSdkVersion() {
		return SDK_VERSION != null ? SDK_VERSION: "";
	}
	
	
	
	public static String getDevice() {
		return android.os.Build.MODEL;
	}
	
	
	public static String getLocale() {
		return Locale.getDefault().toString();
	}
	
	
	public static String getTrackingUrl() {
		return trackingUrl;
	}


	private static class AsyncGetFacebookAccessToken extends AsyncTask<String, String, PirayaApi.ResponseObject>  {
		
		OnFacebookAccessTokenFetchedListener listener;

		public AsyncGetFacebookAccessToken(OnFacebookAccessTokenFetchedListener listener) {
			super();
			this.listener = listener;
		}


		@Override
	    protected PirayaApi.ResponseObject doInBackground(final String... args) {
			PirayaApi.ResponseObject result = null;
	    	
	    	// Any exception during the request is printed and results in a null result.
	    	try {
	    		PirayaApi pirayaApi = new PirayaApi();
				result = pirayaApi.sendRequest(PirayaJSONObjects.getGetFacebookAccessTokenObject(), "user/");
			} catch (Exception e) {
				e.printStackTrace();
			}
	        return result;
		}
		
		
		@Override
	    protected void onPostExecute(final PirayaApi.ResponseObject result) {
	        super.onPostExecute(result);
	        // The token is the answer's result; an error or a failed request gives null.
	        String token = null;
	        if(result != null && result.getType() == PirayaApi.ResponseObject.TYPE_DATA) {
	        	token = result.getJson().optString("result", null);
	        }
	        listener.onFinished(token);
		}
	}

	
	
	private static class AsyncGetFacebookFriends extends AsyncTask<String, String, PirayaApi.ResponseObject> {
		
		OnFacebookFriendsFetchedListener listener;
		
		public AsyncGetFacebookFriends(OnFacebookFriendsFetchedListener listener) {
			super();
			
			this.listener = listener;
		}


		@Override
		protected PirayaApi.ResponseObject doInBackground(String... params) {
			PirayaApi.ResponseObject result = null;
			try {
				result = new PirayaApi().sendRequest(PirayaJSONObjects.getGetFacebookFriendsObject(context), "user/");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	   
	    @Override
	    protected void onPostExecute(final PirayaApi.ResponseObject result) {
	        super.onPostExecute(result);
	        // The friends in the answer go through the shared collection; an error gives an empty
	        // list.
	        ArrayList<String> ids = new ArrayList<String>();
	        if(result != null && result.getType() == PirayaApi.ResponseObject.TYPE_DATA) {
	        	JSONArray friends = result.getJson().optJSONArray("result");
	        	for(int i = 0; friends != null && i < friends.length(); i++) {
	        		GraphUser friend = GraphObject.Factory.create(friends.optJSONObject(i), GraphUser.class);
	        		FacebookUserCollection.getInstance().insert(friend);
	        		ids.add(friend.getId());
	        	}
	        }
	        listener.onFinished(FacebookUserCollection.getInstance().getUsersByIdsMany(ids));
	    }
	}
	
	
	private static class AsyncGetUserInfo extends AsyncTask<String, String, PirayaApi.ResponseObject>  {

		OnUserInfoFetchedListener listener;
		
		public AsyncGetUserInfo(OnUserInfoFetchedListener listener) {
			super();
			this.listener = listener;
		}
			
		@Override
	    protected PirayaApi.ResponseObject doInBackground(final String... args) {
			PirayaApi.ResponseObject result = null;
	    	
	    	try {
	    		// args[0] must be the Facebook token. A missing argument throws inside the try and
	    		// gives a null result.
	    		String fbAccessToken = args[0];
	    		
	    		PirayaApi pirayaApi = new PirayaApi();
				result = pirayaApi.sendRequest(PirayaJSONObjects.getGetUserInfoObject(fbAccessToken), "user/");
			} catch (Exception e) {
				e.printStackTrace();
			}
	        return result;
		}
		
		
		@Override
	    protected void onPostExecute(final PirayaApi.ResponseObject result) {
	        super.onPostExecute(result);
	        // The user is the answer's result; an error or a failed request gives null.
	        PirayaUserModel user = null;
	        if(result != null && result.getType() == PirayaApi.ResponseObject.TYPE_DATA) {
	        	user = new Gson().fromJson(result.getJson().optJSONObject("result").toString(), PirayaUserModel.class);
	        }
	        listener.onFinished(user);
		}
	}
	
	
	/**
	 * Requests the user's friends from facebook
	 */
	public static void getFacebookFriends(OnFacebookFriendsFetchedListener listener) {
		
		// Two steps: first obtain a token, then start the friends request with it.
		getFacebookAccessToken(new OnFacebookAccessTokenFetchedListener() {
			
			@Override
			public void onFinished(String token) {
				// We have a facebook access token,
				// so trigger AsyncTask to request user friends
				new AsyncGetFacebookFriends(listener).execute(token);
			}
		});
	}
	
	
	public static void getUserInfo(OnUserInfoFetchedListener listener) {
		
		// Same two steps as getFacebookFriends, but starts the user-info request instead.
		getFacebookAccessToken(new OnFacebookAccessTokenFetchedListener() {
			
			@Override
			public void onFinished(String token) {
				// We have a facebook access token,
				// so trigger AsyncTask to request user info
				new AsyncGetUserInfo(listener).execute(token);
			}
		});
	}
	
	
	
	/**
	 * Passes the Facebook access token of the active session to the listener,
	 * otherwise requests it from the Piraya server
	 */
	public static void getFacebookAccessToken(OnFacebookAccessTokenFetchedListener listener) {
		String token = null;
		
	    Session session = Session.getActiveSession();
	    // A token from the active Facebook session takes precedence over asking the server.
	    if(session != null) {
	    	token = session.getAccessToken();
	    } 
	    
	    // With a local token, the listener runs immediately on the calling thread. Otherwise a
	    // background request is started and this method returns at once.
	    if(token != null) {
	    	listener.onFinished(token);
	    } else {
	    	new AsyncGetFacebookAccessToken(listener).execute();
	    }
	    
	}


	
	/**
	 * Callback interface for getFacebookFriends
	 */
	public interface OnFacebookFriendsFetchedListener {
		public void onFinished(ArrayList<FacebookUserModel> facebookFriends);
	}


	/**
	 * 
	 * Callback interface for getFacebookAccessToken
	 *
	 */
	public interface OnFacebookAccessTokenFetchedListener {
		public void onFinished(String token);
	}
	
	
	/**
	 * Callback interface for getUserInfo
	 */
	public interface OnUserInfoFetchedListener {
		public void onFinished(PirayaUserModel user);
	}
	
	
}
