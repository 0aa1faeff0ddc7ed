/*
 * Sends analytics events for errors, user actions, logins, registrations and guest-to-account
 * transformations to a tracking endpoint, and keeps failed ones for a later retry. Each public
 * track method wraps its input in a TrackingModel carrying the current user. A type-specific post
 * method then builds a JSON payload from that model plus device and SDK values and hands it to
 * postTrackingObject, which sends it on its own thread. A send that throws puts only the model
 * into the shared static queue, capped at 1000 entries. sendTrackingQueue replays the queue
 * through the same post methods, and saveQueueToDisk and restoreQueueFromDisk carry it across
 * restarts through SharedPreferences.
 */
package com.rennovia.sdk.helper;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rennovia.sdk.api.PirayaApi;
import com.rennovia.sdk.constants.ErrorConstants;
import com.rennovia.sdk.models.ErrorModel;
import com.rennovia.sdk.models.PirayaUserModel;
import com.rennovia.sdk.models.TrackingModel;
import com.rennovia.sdk.sdk.PirayaSDK;

import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

import java.util.ArrayList;

import org.json.JSONObject;

public class TrackingHelper {

	private static final String BASE_URL = "https://t.tracking.example/";
	private static final String GROUP_ACTION = "/action/";
	private static final String GROUP_ERROR = "/error/";
	private static final String GROUP_LOGIN = "/login/";
	private static final String GROUP_REGISTRATION = "/reg/";
	private static final String GROUP_TRANSFORMATION = "/transform/";

	private static TrackingHelper instance = null;

	/**
	 * Models whose send threw, waiting for sendTrackingQueue. Writers lock on
	 * TrackingHelper.class. restoreQueueFromDisk swaps in a new list, so code holding the old
	 * reference keeps working on a discarded list.
	 */
	public static ArrayList<TrackingModel> queue = new ArrayList<TrackingModel>();

	/**
	 * Created lazily on first call; the instance holds no state of its own, since every tracking
	 * method works on the static queue and on PirayaSDK values.
	 */
	public static TrackingHelper getInstance() {

		if(instance == null) {
			instance = new TrackingHelper();
		}

		return instance;
	}

	/**
	 * Writes a snapshot of the queue as JSON under the key TrackingModel.class.toString(), which
	 * restoreQueueFromDisk reads back. The class lock keeps post threads from adding to the list
	 * mid-copy. Gson or write exceptions are only printed, so a failed save leaves the previously
	 * stored copy. A null preferences object throws only when a queue exists.
	 */
	public static synchronized void saveQueueToDisk(SharedPreferences s) {

		if(queue != null) {

			if(s != null) {	

				try {
					Gson gson = new Gson();
					s.edit().putString(TrackingModel.class.toString(), gson.toJson(queue.clone())).commit();
				} catch(Exception ex) {
					ex.printStackTrace();
				}

			} else {
                                throw new NullPointerException("sharedPreferences can't be null");
			}

		}

	}

	public static void restoreQueueFromDisk(SharedPreferences s) {

		if(s != null) {	

			try {
                            Gson gson = new Gson();
                            // Replaces the in-memory queue, dropping anything queued since start.
                            // With no stored key the empty-string default parses to null, which
                            // the reset below turns into an empty list; a parse exception leaves
                            // the old queue in place.
                            queue = gson.fromJson(s.getString(TrackingModel.class.toString(), ""), new TypeToken<ArrayList<TrackingModel>>(){}.getType());
			} catch(Exception ex) {
                            ex.printStackTrace();
			} 

		}else {
                    throw new NullPointerException("sharedPreferences can't be null");
                }

		// Guarantees a non-null list for storeTrackingModel and the sender, which call size() and
		// add() without a null check.
		if(queue == null) {
			queue = new ArrayList<TrackingModel>();
		}
	}

	// Keeps at most 1000 queued models, dropping the oldest first. Post threads fail at the same
	// time, so the queue is changed under the class lock.
	private static synchronized void storeTrackingModel(TrackingModel model) {

		// A loop rather than one removal also trims a restored list that is over the cap. With
		// 1000 entries, index 0 goes, size drops to 999, and the add brings it back to 1000.
		while(queue.size() >= 1000) {
			queue.remove(0);
		}

		queue.add(model);

	}

	/**
	 * Errors with no mapped message are dropped, not queued. The user is captured now, so a later
	 * retry reports this user rather than whoever is signed in then.
	 */
	public void trackError(ErrorModel errorModel) {

		String message = getErrorTrackingMessage(errorModel);

		if(message != null) {

			PirayaUserModel user = PirayaSDK.getUser();

			final TrackingModel model = new TrackingModel(message, TrackingModel.MessageType.ERROR);
			model.setUser(user);

			postError(model);    
		}

	}

	/**
	 * The mapped message goes under "code". With no user, guid and public_token are sent empty and
	 * guest is "0". Every put sits in one try, so if any getter or put throws, the keys after it
	 * are left out and the partial object is still posted.
	 */
	private static void postError(TrackingModel model) {

		PirayaUserModel user = model.getUser();
                
		String gameUserId = "";
		String pbcId = "";
		if(user != null) {
                    gameUserId = user.getUserId();
                    pbcId = user.getPublicId();
                }

                
		String isGuest = "0";
		if(user != null && user.isGuest() == true) {
			isGuest = "1";
		}

		String macAddress = PirayaSDK.getMacAddress();
                JSONObject params = new JSONObject();
		try {
                        // ts comes from the model, while the device and version fields are read
                        // from PirayaSDK each time this runs, including on a replay from the
                        // queue.
                        params.put("ts", model.getTime());
                        params.put("guid", gameUserId);
                        params.put("public_token", pbcId);
			params.put("360_id", D360SdkInternalCore.getD360SharedPreferences().getAppInstanceId());
                        params.put("code", model.getMessage());
                        params.put("os_ver", PirayaSDK.getOsVersion());
                        params.put("app_ver", PirayaSDK.getAppVersion());
                        params.put("sdk_ver", PirayaSDK.getSdkVersion());
                        params.put("device", PirayaSDK.getDevice());
                        params.put("aid", PirayaSDK.getAndroidID());
                        params.put("guest", isGuest);
                        
                        // mac is optional: when PirayaSDK has no address the key is left out
                        // rather than sent empty.
                        if(macAddress != null) {
                        	params.put("mac", macAddress);
                        }                        
                       
                        
		} catch (Exception ex) {
                        ex.printStackTrace();
		}

                
		
		postTrackingObject(model,params);
	}

        
	/**
	 * Unlike trackError, no mapping or filter applies; any action string is tracked.
	 */
	public void trackAction(String actionMessage) {

		PirayaUserModel user = PirayaSDK.getUser();

		final TrackingModel model = new TrackingModel(actionMessage, TrackingModel.MessageType.ACTION);
		model.setUser(user);

		postAction(model);	
	}

	/**
	 * Same fields as the error payload, but the message goes under u_action and no device key is
	 * sent.
	 */
	private static void postAction(TrackingModel model) {
            
		PirayaUserModel user = model.getUser();

		String gameUserId = "";
		String pbcId = "";
                
		if(user != null) {
                    gameUserId = user.getUserId();
                    pbcId = user.getPublicId();
		}

		String isGuest = "0";
		if(user != null && user.isGuest() == true) {
			isGuest = "1";
		}

		String macAddress = PirayaSDK.getMacAddress();
		JSONObject params = new JSONObject();
		try {
                        params.put("ts", model.getTime());
                        params.put("guid", gameUserId);
                        params.put("public_token", pbcId);
                        params.put("360_id", D360SdkInternalCore.getD360SharedPreferences().getAppInstanceId());
			params.put("u_action", model.getMessage());
                        params.put("os_ver", PirayaSDK.getOsVersion());
                        params.put("app_ver", PirayaSDK.getAppVersion());
                        params.put("sdk_ver", PirayaSDK.getSdkVersion());
                        params.put("aid", PirayaSDK.getAndroidID());
                        params.put("guest", isGuest);
                        
                        if(macAddress != null) {
                                params.put("mac", macAddress);
                        }                        
			
		} catch (Exception ex) {
                    ex.printStackTrace();
		}

		postTrackingObject(model, params);

            
	}

	/**
	 * Registration, login and transformation carry no message; the event kind is told apart only
	 * by the URL group that getUrl picks from the model type.
	 */
	public void trackRegistration(PirayaUserModel user) {             

		final TrackingModel model = new TrackingModel(null, TrackingModel.MessageType.REGISTRATION);
		model.setUser(user);

		postLoginOrRegistrationOrTransformation(model);
	}

	public void trackLogin(PirayaUserModel user) {     

		final TrackingModel model = new TrackingModel(null, TrackingModel.MessageType.LOGIN);
		model.setUser(user);

		postLoginOrRegistrationOrTransformation(model);
	}

	public void trackTransformation(PirayaUserModel user) {

		final TrackingModel model = new TrackingModel(null, TrackingModel.MessageType.TRANSFORMATION);
		model.setUser(user);

		postLoginOrRegistrationOrTransformation(model);
	}

        /**
         * Shared builder for the three account events. It adds locale and, when a user is given,
         * its Facebook and Google+ ids to the common fields.
         */
        private static void postLoginOrRegistrationOrTransformation(TrackingModel model) {
		PirayaUserModel user = model.getUser();

		String gameUserId = "";
                String pbcId = "";
		if(user != null) {
                    gameUserId = user.getUserId();
                    pbcId = user.getPublicId();
                }

		String isGuest = "0";
		if(user != null && user.isGuest() == true) {
			isGuest = "1";
		}

		String macAddress = PirayaSDK.getMacAddress();
                JSONObject params = new JSONObject();
		try {
                        params.put("ts", model.getTime());
			params.put("guid", gameUserId);
                        params.put("public_token", pbcId);
			params.put("360_id", D360SdkInternalCore.getD360SharedPreferences().getAppInstanceId());
                        params.put("os_ver", PirayaSDK.getOsVersion());
                        params.put("app_ver", PirayaSDK.getAppVersion());
                        params.put("sdk_ver", PirayaSDK.getSdkVersion());
                        params.put("device", PirayaSDK.getDevice());
                        params.put("locale", PirayaSDK.getLocale());
                        params.put("aid", PirayaSDK.getAndroidID());
                        params.put("guest", isGuest);
                        
                        if(macAddress != null) {
                                params.put("mac", macAddress);
                        }
                        
                        if(user != null) {
	                        // fb_id is put before gpl_id, so an exception while reading the
	                        // Facebook data also leaves gpl_id out; the shared try still lets the
	                        // post go ahead.
	                        String fbid = user.getFacebookData().getId();
	                        params.put("fb_id", fbid);
	                        
	                        String gplid = user.getGPlusData().getId();
	                        params.put("gpl_id", gplid);
                        }
                        
                        
		} catch (Exception ex) {
                        ex.printStackTrace();
		}

		postTrackingObject(model, params);
	}

	// Maps an error code/subcode pair to its tracking message, or null if it is not tracked
	private static String getErrorTrackingMessage(ErrorModel errorModel) {

		// Stays null unless both code and subcode match a case below. Any unmatched pair,
		// including a known code with an unknown subcode, returns null, and trackError then sends
		// nothing.
		String message = null;

		// Each string ends in a number grouped by the outer code: 1001–1501 for AUTH_ERROR,
		// 2001–2011 for INTERNAL_ERROR, 3001 for FACEBOOK_ERROR, 4001 for GOOGLE_ERROR and
		// 8002–8004 for OVERLAY_ERROR.
		switch (errorModel.code) {

		case ErrorConstants.AUTH_ERROR:

			switch (errorModel.subcode) {
			case ErrorConstants.Auth.INVALID_CONNECTOR:
				message = "invalid_connector_1001";
				break;
			case ErrorConstants.Auth.MISSING_CREDENTIALS:
				message = "missing_cred_1002";
				break;
			case ErrorConstants.Auth.INVALID_API_KEY:
				message = "invalid_gameapi_1003";
				break;
			case ErrorConstants.Auth.API_KEY_NOT_FOUND:
				message = "gameapi_nomatch_1004";
				break;
			case ErrorConstants.Auth.INVALID_EMAIL:
				message = "invalid_email_1005";
				break;
			case ErrorConstants.Auth.INVALID_PASSWORD:
				message = "invalid_pw_1006";
				break;
			case ErrorConstants.Auth.MISSING_ACCESS_TOKEN:
				message = "missing_fb_access_token_1007";
				break;
			case ErrorConstants.Auth.MISSING_GP_REFRESH_TOKEN:
				message = "missing_gpl_access_token_1008";
				break;
			case ErrorConstants.Auth.MISSING_SIGNED_REQUEST:
				message = "missing_signed_request_1009";
				break;

			case ErrorConstants.Auth.REGISTRATION_EMAIL_EXISTS:
				message = "reg_email_exist_1100";
				break;

			case ErrorConstants.Auth.LOGIN_ACCOUNT_NOT_FOUND:
				message = "login_email_not_exist_1200";
				break;
			case ErrorConstants.Auth.LOGIN_INVALID_PASSWORD:
				message = "login_false_pw_1201";
				break;

			case ErrorConstants.Auth.TRANSFORM_CURRENT_USER_IS_NOT_GUEST:
				message = "Transf_usr_no_guest_1300";
				break;
			case ErrorConstants.Auth.TRANSFORM_UNABLE_TO_LOAD_GAME_DATA:
				message = "Transf_unable_load_data_id_1301";
				break;
			case ErrorConstants.Auth.TRANSFORM_UNABLE_TO_CREATE_NEW_USER:
				message = "transf_unable_create_usr_auth_data_1302";
				break;
			case ErrorConstants.Auth.TRANSFORM_UNABLE_TO_LOAD_GUEST:
				message = "transf_unable_load_gusr_auth_data_1303";
				break;
			case ErrorConstants.Auth.TRANSFORM_UNABLE_TO_REMOVE_GUEST_ACCOUNT:
				message = "transf_unable_remove_gusr_1304";
				break;
			case ErrorConstants.Auth.TRANSFORM_UNABLE_AS_EMAIL_EXISTS:
				message = "transf_email_already_exists_1305";
				break;
			case ErrorConstants.Auth.TRANSFORM_FACEBOOK_IS_ALREADY_CONNECTED_FOR_THIS_GAME:
				message = "transf_fbacc_already_exists_1306";
				break;
			case ErrorConstants.Auth.TRANSFORM_GPLUS_IS_ALREADY_CONNECTED_FOR_THIS_GAME:
				message = "transf_gplacc_already_exists_1307";
				break;

			case ErrorConstants.Auth.PASSWORD_RESET_UNKNOWN_EMAIL:
				message = "pw_rset_unkn_email_1400";
				break;
			case ErrorConstants.Auth.PASSWORD_RESET_NO_GAME_RELATION:
				message = "pw_rset_pw_repeat_mm_1401";
				break;
			case ErrorConstants.Auth.PASSWORD_RESET_PASSWORDS_DONT_MATCH:
				message = "pw_rset_token_claimed_1402";
				break;
			case ErrorConstants.Auth.PASSWORD_RESET_UNKNOWN_TOKEN:
				message = "pw_rset_unkn_token_1403";
				break;

			case ErrorConstants.Auth.ATTACH_TO_USER_FACEBOOK_ACCOUNT_CONNECTED_TO_ANOTHER_USER:
				message = "usr_auth_fbacc_already_exists_1500";
				break;
			case ErrorConstants.Auth.ATTACH_TO_USER_USER_HAS_ALREADY_CONNECTED_FACEBOOK_ACCOUNT:
				message = "usr_auth_usrfb_already_exists_1501";
				break;

			default:
				break;

			}

			// Each outer break is needed; without it an AUTH_ERROR would fall into the
			// INTERNAL_ERROR switch and could overwrite its message.
			break;

		case ErrorConstants.INTERNAL_ERROR:

			switch (errorModel.subcode) {

			case ErrorConstants.Internal.DB_USER_CREATION_FAIL:
				message = "usr_not_created_in_db_2001";
				break;
			case ErrorConstants.Internal.DB_USER_GAME_RELATION_FAILED:
				message = "usr_game_rel_not_ceated_in_db_2002";
				break;
			case ErrorConstants.Internal.DB_USER_AUTH_RELATION_FAILED:
				message = "usr_auth_rel_not_created_in_db_2003";
				break;
			case ErrorConstants.Internal.PASSWORD_HASH_CREATION_FAILED:
				message = "usr_pw_hash_not_created_2004";
				break;
			case ErrorConstants.Internal.ACCESS_TOKEN_HAS_NO_DATA:
				message = "access_token_no_data_2005";
				break;
			case ErrorConstants.Internal.USER_MISSING_DATA:
				message = "usr_not_created_missing_data_2006";
				break;
			case ErrorConstants.Internal.DB_PASSWORD_RESET_CREATION_FAILED:
				message = "usr_pw_rset_not_created_2007";
				break;
			case ErrorConstants.Internal.PASSWORD_RESET_EMAIL_FAILED_TO_SEND:
				message = "pw_rset_mail_send_fail_2008";
				break;
			case ErrorConstants.Internal.DB_NEW_PASSWORD_CREATION_FAILED:
				message = "new_pw_not_saved_2009";
				break;
			case ErrorConstants.Internal.DB_UPDATE_USER_PASSWORD_RESET_FAILED:
				message = "usr_pw_rset_not_updated_in_db_2010";
				break;
			case ErrorConstants.Internal.USER_CONNECTION_DATA_INVALID_TYPE:
				message = "usr_con_data_not_fetched_w_inv_type_2011";
				break;
			default:
				break;
			}

			break;

		case ErrorConstants.FACEBOOK_ERROR:

			switch (errorModel.subcode) {
			case ErrorConstants.Facebook.ERROR_FETCHING_USER_DATA_BY_ACCESS_TOKEN:
				message = "fb_usr_data_access_token_error_3001";
				break;
			default:
				break;

			}

			break;
		case ErrorConstants.GOOGLE_ERROR:

			switch (errorModel.subcode) {
			case ErrorConstants.Google.ERROR_FETCHING_USER_DATA_BY_ACCESS_TOKEN:
				message = "gpl_usr_data_access_token_error_4001";
				break;

			default:
				break;
			}

			break;
			
		case ErrorConstants.OVERLAY_ERROR:

			switch (errorModel.subcode) {
			case ErrorConstants.Overlay.ERROR_FETCHING_OVERLAY_DATA:
				message = "error_fetching_overlay_data_8002";
				break;
			case ErrorConstants.Overlay.ERROR_CONFIRMATION_DATA:
				message = "error_confirmation_data_8003";
				break;
			case ErrorConstants.Overlay.ERROR_SIGNATURE_INVALID:
				message = "error_signature_invalid_8004";
				break;
			default:
				break;
			}
			break;
			
		default:
			break;
		}

		return message;
	}

	private static String getUrl(TrackingModel.MessageType type) {

		String url = null;

		switch (type) {
		case ACTION:
			url = BASE_URL + PirayaSDK.getTrackingUrl() + GROUP_ACTION;
			break;
		case ERROR:
			url = BASE_URL + PirayaSDK.getTrackingUrl() + GROUP_ERROR;
			break;
		case LOGIN:
			url = BASE_URL + PirayaSDK.getTrackingUrl() + GROUP_LOGIN;
			break;
		case REGISTRATION:
			url = BASE_URL + PirayaSDK.getTrackingUrl() + GROUP_REGISTRATION;
			break;
		case TRANSFORMATION:
			url = BASE_URL + PirayaSDK.getTrackingUrl() + GROUP_TRANSFORMATION;
			break;
		default:
			break;
		
		}

		return url;
	}

	// Posts in the background; on failure the model is queued for a later retry
	private static void postTrackingObject(final TrackingModel model, final JSONObject jsonData) {

		// One new thread per event, so track calls return at once and no result is reported back
		// to the caller.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					String url = getUrl(model.getType());

					PirayaApi api = new PirayaApi();
                                        
					api.sendSimplePost(url, jsonData);

				} catch (Exception ex) {
                                        ex.printStackTrace();            
					// Only the model is queued, not jsonData. A replay rebuilds the payload, so
					// PirayaSDK and D360 values are taken at the time of the retry.
					storeTrackingModel(model);
				}
			}
		});
		thread.start();
	}

        
        
	public static void sendTrackingQueue() {

            // The emptiness check reads the queue without the lock, so a model added just after it
            // waits for the next call.
            if (queue != null && queue.size() > 0) {

                new AsyncSendTrackingQueue().execute();                    
            }
	}

        
        
	/**
	 * Replays queued models on an AsyncTask background thread, using the same post methods as live
	 * events.
	 */
	public static class AsyncSendTrackingQueue extends AsyncTask<String, String, String> { 

		@Override
            	protected String doInBackground(String... arg0) {

            		ArrayList<TrackingModel> queueCopy;
            		synchronized (TrackingHelper.class) {
            			// Iterates a copy taken under the class lock, because failing post threads
            			// call storeTrackingModel on the live list during the loop.
            			queueCopy = (ArrayList<TrackingModel>) queue.clone();
            		}

                	for(TrackingModel trackingModel : queueCopy) {

				// LOGIN, REGISTRATION and TRANSFORMATION share one builder. A type with no case is
				// not sent but is still removed below.
				switch (trackingModel.getType()) {
				case ACTION:

					postAction(trackingModel);

					break;
				case ERROR:

					postError(trackingModel);
			
					break;
				case LOGIN:
				case REGISTRATION:
				case TRANSFORMATION:

					postLoginOrRegistrationOrTransformation(trackingModel);

					break;
				default:
					break;

				}

				// Each post only starts a send thread and returns, so the model is removed right
				// after dispatch, not after delivery. If that send throws, storeTrackingModel adds
				// it back; remove(Object) drops the first equal element.
				synchronized (TrackingHelper.class) {
					queue.remove(trackingModel);
				}

			}

			return null;
		}

		/**
		 * Adds nothing to the default; all queue updates happen in doInBackground.
		 */
		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
		}
	}

}
