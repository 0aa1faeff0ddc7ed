/*
 * Shows the start screen where the player can play as a guest, log in or register by email, or
 * sign in with Facebook or Google+. Every button lands in onClick, which dispatches to one private
 * method per path. The guest, Facebook and Google paths each run an AsyncTask that posts to the
 * "auth/" endpoint, shows the pbLoading overlay while it runs, and then either passes a data
 * response to PirayaActivity.handleFinishResponse or shows an error dialog. The Google path runs
 * connect, then possibly onConnectionFailed and onActivityResult, then onConnected and
 * doGoogleLogin. onActivityResult also feeds every result to the active Facebook session, which
 * its login needs in order to finish.
 */
package com.rennovia.sdk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.gson.Gson;
import com.rennovia.sdk.PirayaActivity;
import com.rennovia.sdk.R;
import com.rennovia.sdk.api.PirayaApi;
import com.rennovia.sdk.api.PirayaJSONObjects;
import com.rennovia.sdk.fragmentmanager.PirayaFragmentManager;
import com.rennovia.sdk.helper.FacebookHelper;
import com.rennovia.sdk.helper.GoogleHelper;
import com.rennovia.sdk.helper.SuperHelper;
import com.rennovia.sdk.helper.TrackingHelper;
import com.rennovia.sdk.models.PirayaSessionModel;
import com.rennovia.sdk.models.PirayaUserModel;
import com.rennovia.sdk.responses.ErrorResponse;
import com.rennovia.sdk.sdk.PirayaSDK;

import org.json.JSONObject;

public class StartFragment extends Fragment implements View.OnClickListener,
    GooglePlayServicesClient.OnConnectionFailedListener, GooglePlayServicesClient.ConnectionCallbacks{

	/**
	 * Built in onCreateView and shared by the Google callbacks and the token fetch in
	 * doGoogleLogin, so none of them may run before the view has been created.
	 */
	PlusClient mPlusClient;
	ImageView mIvBackground, mIvLogo;
	/**
	 * Request code for the sign-in resolution activity; onActivityResult reconnects only when this
	 * code comes back with RESULT_OK.
	 */
	private static final int RC_SIGN_IN = 0;
	
	/**
	 * Loading overlay: each login task shows it in onPreExecute and hides it first thing in
	 * onPostExecute.
	 */
	private LinearLayout pbLoading;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TrackingHelper.getInstance().trackAction("usr_welc_screen");
	    View fragmentView = inflater.inflate(R.layout.piraya_fragment_start, container, false);
	    
	    TextView textViewStartLogin = (TextView) fragmentView.findViewById(R.id.btnStartLogin);
	    textViewStartLogin.setOnClickListener(this);
	    
	    TextView textViewStartRegistration = (TextView) fragmentView.findViewById(R.id.btnStartRegistration);
	    textViewStartRegistration.setOnClickListener(this);
	    
	    Button buttonStartGuest = (Button) fragmentView.findViewById(R.id.btnStartGuest);
	    buttonStartGuest.setOnClickListener(this);
	    
	    Button buttonGoogleLogin = (Button) fragmentView.findViewById(R.id.btnGoogleLogin);
	    buttonGoogleLogin.setOnClickListener(this);
	    
	    Button buttonFacebookLogin = (Button) fragmentView.findViewById(R.id.btnFacebookLogin);
	    buttonFacebookLogin.setOnClickListener(this);
	    
	    // A value of 0 means no custom resource or color is configured, and the layout's defaults
	    // stay; the same check guards the background color and the logo below.
	    if(PirayaSDK.getResStartBackground() != 0) {
	    	mIvBackground = (ImageView) fragmentView.findViewById(R.id.ivBackground);
	    	mIvBackground.setImageResource(PirayaSDK.getResStartBackground());
	    }
	    
	    if(PirayaSDK.getStartBackgroundColor() != 0) {
	    	LinearLayout llContent = (LinearLayout) fragmentView.findViewById(R.id.llStartContentWrapper);
	    	int color = PirayaSDK.getStartBackgroundColor();
	    	llContent.setBackgroundColor(color);
	    }
	    
	    if(PirayaSDK.getResLogo() != 0) {
	    	mIvLogo = (ImageView) fragmentView.findViewById(R.id.ivLogo);
	    	mIvLogo.setImageResource(PirayaSDK.getResLogo());
	    }
	    
	    // Hidden at first; it becomes visible only while a login request is running.
	    pbLoading = (LinearLayout) fragmentView.findViewById(R.id.llStartLoading);
	    pbLoading.setVisibility(View.GONE);

		// Google+ Login
		mPlusClient = new PlusClient.Builder(this.getActivity(), this, this)
		.setActions("http://schemas.google.com/AddActivity", "http://schemas.google.com/BuyActivity")
		.setScopes("https://www.googleapis.com/auth/plus.login").build();
	    
	    // The PlusClient built above is not connected here; connect is only called from
	    // loginWithGooglePlus or after a successful sign-in resolution.
	    return fragmentView;
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// Clearing the drawables drops the image views' references to the images; the fields are
		// non-null only when a custom background or logo was set.
		if(mIvBackground != null) mIvBackground.setImageDrawable(null);
		if(mIvLogo != null) mIvLogo.setImageDrawable(null);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		super.onActivityResult(requestCode, responseCode, data);
		
		// The resolution flow succeeded, so disconnect followed by connect restarts the connection
		// attempt, which then reaches onConnected.
		if (responseCode == Activity.RESULT_OK && requestCode == RC_SIGN_IN) {
			mPlusClient.disconnect();
			mPlusClient.connect();
		}

    	// Forwarded whatever the request code is; this is how the Facebook login started in
    	// loginWithFacebook completes and reaches FacebookHelper's status callback.
    	if(Session.getActiveSession() != null) {
    		Session.getActiveSession().onActivityResult(this.getActivity(), requestCode, responseCode, data);
    	}
	}

	@Override
	public void onClick(View view) {
		// Dispatch by view id; a click on any other view is ignored.
		if(view.getId() == R.id.btnStartGuest) {
			this.playNow();
		} else if(view.getId() == R.id.btnStartLogin) {
			this.loginWithEmail();
		} else if(view.getId() == R.id.btnStartRegistration) {
			this.registerWithEmail();
		} else if(view.getId() == R.id.btnFacebookLogin) {
			this.loginWithFacebook();
		} else if(view.getId() == R.id.btnGoogleLogin) {
			this.loginWithGooglePlus();
		}
	}
    
    private void registerWithEmail() {
    	TrackingHelper.getInstance().trackAction("usr_welc_regs");
    	
    	PirayaSessionModel session = PirayaSDK.getSession(this.getActivity());
    	PirayaUserModel user = PirayaSDK.getUser();
    	// A guest who already has a session goes to account transfer with the current access
    	// token; with no session, no user, or a non-guest user, the regular registration screen
    	// opens.
    	if(session != null && user != null && user.isGuest()) {
    		// show account transfer fragment
    		PirayaFragmentManager.startAccountTransferFragment(this.getActivity(), session.getAccessToken());
    	} else {
    		// show regular registration fragment
    		PirayaFragmentManager.startRegistrationFragment(this.getActivity());
    	}
    }
    
    private void loginWithEmail() {
    	TrackingHelper.getInstance().trackAction("usr_welc_login");
    	PirayaFragmentManager.startLoginFragment(this.getActivity());
    }

    private void loginWithGooglePlus() {
    	TrackingHelper.getInstance().trackAction("usr_welc_gpl");
    	// If the user isn't signed in yet, Play services report onConnectionFailed with a
    	// resolution; otherwise onConnected runs and starts the backend login.
    	mPlusClient.connect();
    }
    
    private void loginWithFacebook() {
    	TrackingHelper.getInstance().trackAction("usr_welc_fb");
    	// showUI is true, so a Facebook login prompt may appear; the listener fires only once
    	// FacebookHelper marks the session connected, and its token is then posted to the backend.
    	FacebookHelper.openActiveSession(this.getActivity(), true, new FacebookHelper.OnOpenActiveSessionListener() {
			
    		@Override
          	public void onConnected(String accessToken) {
				new AsyncFacebookLogin().execute(accessToken);
			}
		});
    }
    
    private void playNow() {
    	PirayaActivity pirayaActivity = (PirayaActivity) getActivity();
    	PirayaSessionModel session = PirayaSDK.getSession(this.getActivity());
    	PirayaUserModel user = PirayaSDK.getUser();
    	
    	TrackingHelper.getInstance().trackAction("usr_welc_play");
    	// With a stored session and user, the screen finishes at once without a request; if either
    	// is missing, a new guest account is requested.
    	if(session != null && user != null) {
    		PirayaActivity.handleFinishResponse(pirayaActivity, session, user);
    	} else {
    		// start guest authentication
    		new AsyncGuestLogin().execute();
    	}
    }

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Without a resolution nothing happens and no error is shown; with one, the sign-in
		// activity starts under RC_SIGN_IN, and if sending its intent fails the client simply
		// reconnects.
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(this.getActivity(), RC_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				mPlusClient.disconnect();
				mPlusClient.connect();
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		this.doGoogleLogin();
	}

	@Override
	public void onDisconnected() { }
	
	/**
	 * Posts a Google access token to "auth/" and finishes the flow or shows the server's error.
	 */
	private class AsyncGooglePlusLogin extends AsyncTask<String, Void, PirayaApi.ResponseObject> {
		
		@Override
		protected void onPreExecute() {
			pbLoading.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected PirayaApi.ResponseObject doInBackground(String... params) {
			// params[0] is the access token and params[1] the refresh token; doGoogleLogin always
			// passes an empty string as the second.
			String token = params[0];
			String refreshToken = params[1];
			
			JSONObject params_json = PirayaJSONObjects.getGooglePlusLoginObject(token, refreshToken);
			
			PirayaApi piraya_api = new PirayaApi();
			return piraya_api.sendRequest(params_json, "auth/");
		}
		
		@Override
		protected void onPostExecute(PirayaApi.ResponseObject response) {
			super.onPostExecute(response);
			
			try {
				pbLoading.setVisibility(View.GONE);
				
				ErrorResponse res_err_response = null;

	        	// TYPE_ERROR bodies are parsed with Gson into an ErrorResponse and shown in a
	        	// dialog; TYPE_DATA is tracked and handed over; any other type only hides the
	        	// overlay.
	        	switch(response.getType()) {
	    		case PirayaApi.ResponseObject.TYPE_ERROR: // error
	    			res_err_response = new Gson().fromJson(response.getJson().toString(), ErrorResponse.class);
	    			SuperHelper.showErrorDialog(getActivity(), res_err_response);
	    			break;
	    		case PirayaApi.ResponseObject.TYPE_DATA: // finish
	    			TrackingHelper.getInstance().trackAction("usr_gpl_true");
	    			PirayaActivity.handleFinishResponse((PirayaActivity) getActivity(), response);
	    			break;
	    		default:
	    			break;
	    		}
			} catch(Exception e) {
				// Any exception while handling the response is printed and otherwise swallowed;
				// the overlay was already hidden on the first line of the try.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same request-and-handle flow as the Google task, but sends the Facebook token and tracks
	 * "usr_fb_true" on success.
	 */
	private class AsyncFacebookLogin extends AsyncTask<String, Void, PirayaApi.ResponseObject> {
		
		@Override
		protected void onPreExecute() {
			pbLoading.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected PirayaApi.ResponseObject doInBackground(String... params) {
			String token = params[0];
			JSONObject fb_login_obj = PirayaJSONObjects.getFacebookLoginObject(token);
			
			PirayaApi piraya_api = new PirayaApi();
			return piraya_api.sendRequest(fb_login_obj, "auth/");
		}
		
		@Override
		protected void onPostExecute(PirayaApi.ResponseObject response) {
			super.onPostExecute(response);
			
			try {
				pbLoading.setVisibility(View.GONE);
				
				ErrorResponse res_err_response = null;
				String res_json = null;
		    	
		    	switch(response.getType()) {
				case PirayaApi.ResponseObject.TYPE_ERROR: // error
					res_json = response.getJson().toString();
					res_err_response = new Gson().fromJson(res_json, ErrorResponse.class);
					SuperHelper.showErrorDialog(getActivity(), res_err_response);
					break;
				case PirayaApi.ResponseObject.TYPE_DATA: // finish
					TrackingHelper.getInstance().trackAction("usr_fb_true");
					PirayaActivity.handleFinishResponse((PirayaActivity) getActivity(), response);
					break;
				default:
					break;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Requests a new guest account; it takes no parameters and, unlike the other two tasks, tracks
	 * no success action.
	 */
	private class AsyncGuestLogin extends AsyncTask<String, Void, PirayaApi.ResponseObject> {
		
		@Override
		protected void onPreExecute() {
			pbLoading.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected PirayaApi.ResponseObject doInBackground(String... params) {
			JSONObject guest_login_obj = PirayaJSONObjects.getGuestLoginObject();
			
			PirayaApi piraya_api = new PirayaApi();
			return piraya_api.sendRequest(guest_login_obj, "auth/");
		}
		
		@Override
		protected void onPostExecute(PirayaApi.ResponseObject response) {
			super.onPostExecute(response);
			
			try {
				pbLoading.setVisibility(View.GONE);
				
				ErrorResponse res_err_response = null;
				String res_json = null;
		    	
		    	switch(response.getType()) {
				case PirayaApi.ResponseObject.TYPE_ERROR: // error
					res_json = response.getJson().toString();
					res_err_response = new Gson().fromJson(res_json, ErrorResponse.class);
					SuperHelper.showErrorDialog(getActivity(), res_err_response);
					break;
				case PirayaApi.ResponseObject.TYPE_DATA: // finish
					PirayaActivity.handleFinishResponse((PirayaActivity) getActivity(), response);
					break;
				default:
					break;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called from onConnected; the token is fetched in doInBackground off the main thread, and the
	 * backend login starts from onPostExecute on the main thread.
	 */
	public void doGoogleLogin() {
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				String accessToken = GoogleHelper.getGoogleAccessToken(getActivity(), mPlusClient);
				return accessToken;
			}
			
			@Override
			public void onPostExecute(String accessToken) {
				new AsyncGooglePlusLogin().execute(accessToken, "");
			}
			
		}.execute();
	}
}
