/*
 * Static helpers around the Facebook SDK Session: set the app id, open the active session with a
 * fixed permission list, log out, and show a friend request dialog. The static isConnected flag is
 * the shared state, changed only by sessionStateChanged and logout. The status callback in
 * openActiveSession updates that flag before reading it, so the listener runs only while the state
 * is OPENED or OPENED_TOKEN_UPDATED. displayFriendInvite reads the same flag to decide whether a
 * session must be opened before the dialog.
 */
package com.rennovia.sdk.helper;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;
import com.rennovia.sdk.constants.ErrorConstants;
import com.rennovia.sdk.logging.CustomLog;
import com.rennovia.sdk.models.ErrorModel;

import java.util.Arrays;

public class FacebookHelper {
	
	/**
	 * True only after an OPENED or OPENED_TOKEN_UPDATED state change; every other state and logout
	 * reset it to false.
	 */
	private static boolean isConnected = false;
	
	public static void setAppId(String _appId) {
		Settings.setApplicationId(_appId);
	}
	
	public static String getAppId() {
		return Settings.getApplicationId();
	}
	
	/**
	 * Reads the active session directly, so a session must already exist when this or
	 * getSessionState is called.
	 */
	public static String getAccessToken() {
		return Session.getActiveSession().getAccessToken();
	}
	
	public static SessionState getSessionState() {
		return Session.getActiveSession().getState();
	}
	
	public static boolean isConnected() {
		return isConnected;
	}
	
	/**
	 * Closes the session, clears its stored token and unsets the active session; with no active
	 * session it does nothing.
	 */
	public static void logout() {
		if(Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
			Session.setActiveSession(null);
			isConnected = false;
		}
	}
	
	/**
	 * Opens an active session for fb (will prompt the user for log in if necessary).
	 * @param activity
	 * @param showUI
	 */
	public static void openActiveSession(Activity activity, boolean showUI, OnOpenActiveSessionListener sessionListener) {
		if(activity == null) {
			throw new NullPointerException("Context cannot be null");
		}

		if(sessionListener == null) {
			throw new NullPointerException("OnOpenActiveSessionListener cannot be null");
		}
		
		// Requests the public_profile, user_friends and email permissions; showUI decides whether
		// a login prompt may be shown.
		Session.openActiveSession(
			activity,
			showUI,
			Arrays.asList("public_profile", "user_friends", "email"),
			new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					// Updating state first is what lets the isConnected check below see the state
					// of this very callback.
					FacebookHelper.sessionStateChanged(session, state, exception);
					
					// if exception occured
					if(exception != null) {
						// An exception is tracked as a Facebook error with a fixed subcode and
						// logged, but the callback still continues to the connected check.
						ErrorModel error = new ErrorModel();
						error.code = ErrorConstants.FACEBOOK_ERROR;
						error.subcode = ErrorConstants.Facebook.ERROR_FETCHING_USER_DATA_BY_ACCESS_TOKEN;
						TrackingHelper.getInstance().trackError(error);
						CustomLog.e(exception.getMessage());
					}
					
					// The listener fires on every callback whose state leaves isConnected true, so
					// an OPENED call followed by OPENED_TOKEN_UPDATED invokes it twice.
					if(isConnected) {
			            sessionListener.onConnected(session.getAccessToken());
			        }
				}
			});
	}
	
	public static void displayFriendInvite(final Activity activity, final String message) {
		if(activity == null) {
			throw new NullPointerException("Context cannot be null");
		}
		
		if(message == null) {
			throw new NullPointerException("Message cannot be null");
		}
		
		// When not connected, a session is opened with showUI false, so no login prompt appears,
		// and the dialog is shown only after it connects.
		if(!isConnected) {
			// open active session
			openActiveSession(activity, false, new OnOpenActiveSessionListener() {
				
				@Override
				public void onConnected(String accessToken) {
					TrackingHelper.getInstance().trackAction("usr_inv_fb_friend");
					showInviteFriendDialog(activity, message);
				}
			});
		} else {
			showInviteFriendDialog(activity, message);
		}
	}
	
	private static void showInviteFriendDialog(Activity activity, String message) {
		WebDialog.RequestsDialogBuilder dialogBuilder = new WebDialog.RequestsDialogBuilder(activity, Session.getActiveSession())
				.setMessage(message)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override	
					public void onComplete(Bundle values, FacebookException error) {
						// Cancellation is tracked as a cancel and other errors are not tracked; a
						// success carrying a "request" id counts as an invite, and one without it
						// counts as a cancel.
						if(error != null) {
							if(error instanceof FacebookOperationCanceledException) {
								TrackingHelper.getInstance().trackAction("usr_cancel_inv_friend");
							}
						} else {
							final String requestId = values.getString("request");
							if(requestId != null) {
								TrackingHelper.getInstance().trackAction("usr_inv_fb_friend");
							} else {
								TrackingHelper.getInstance().trackAction("usr_cancel_inv_friend");
							}
						}
					}
				});
		WebDialog requestsDialog = dialogBuilder.build();
		requestsDialog.show();
	}
	
	private static void sessionStateChanged(Session session, SessionState sessionState, Exception exception) {
		CustomLog.l("sessionStateChanged: " + sessionState.toString());
		
        // Only OPENED and OPENED_TOKEN_UPDATED count as connected; every other state, the default
        // included, sets the flag to false.
        switch(sessionState) {
        	case CLOSED: 
        		isConnected = false;
        		break;
        	case CLOSED_LOGIN_FAILED: 
        		isConnected = false;
        		break;
        	case CREATED: 
        		isConnected = false;
        		break;
        	case CREATED_TOKEN_LOADED: 
        		isConnected = false;
        		break;
        	case OPENED: 
        		isConnected = true;
        		break;
        	case OPENED_TOKEN_UPDATED: 
        		isConnected = true;
        		break;
        	case OPENING: 
        		isConnected = false;
        		break;
        	default: 
        		isConnected = false;
        		break;
        }
	}
	
	/**
	 * Callback for the openActiveSession.
	 */
	public static interface OnOpenActiveSessionListener {
		public void onConnected(String accessToken);
	}
}
