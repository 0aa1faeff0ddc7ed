/*
 * Builds the in-game menu and swaps its middle section to match the shared SDK user: guests get
 * claim buttons, registered users without a Facebook link get an attach button, and all others get
 * support only. The fixed Facebook, Twitter and logout buttons, plus most sub-layout buttons, go
 * through this fragment's onClick. The claim and attach buttons get a provider token from a
 * Facebook session or from the Google+ client that onCreateView builds. An async task posts that
 * token to "user/". On success the task updates the stored and in-memory user or session and calls
 * refreshContent to rebuild the middle section. Logout clears both providers and all saved session
 * state, empties the back stack and returns to the start fragment.
 */
package com.rennovia.sdk.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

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
import com.rennovia.sdk.helper.LogoutHelper;
import com.rennovia.sdk.helper.PirayaSessionHelper;
import com.rennovia.sdk.helper.SuperHelper;
import com.rennovia.sdk.helper.TrackingHelper;
import com.rennovia.sdk.logging.CustomLog;
import com.rennovia.sdk.models.PirayaSessionModel;
import com.rennovia.sdk.models.PirayaUserModel;
import com.rennovia.sdk.responses.ErrorResponse;
import com.rennovia.sdk.responses.SessionResponse;
import com.rennovia.sdk.sdk.PirayaSDK;

/**
 * Fragment that shows the ingame menu. This menu shows buttons to contact the developer, goto Facebook, Twitter and logout.
 * Guest users can also register with Facebook, Google+ or with email
 */
public class InGameFragment extends Fragment implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, View.OnClickListener {

	/** Used as request code for Google+ login **/
	private final static int RC_SIGN_IN = 9000;

	/** Google+ Client for connecting with the backend of Google **/
	private PlusClient mPlusClient;

	/** Loading layout, shows when something is loading **/
	private View llLoading;

	/**
	 * Override the onCreateView method and set up the Google+ client
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A missing session is only logged. The menu is still built, and later actions read the
		// session again.
		if(PirayaSDK.getSession(getActivity()) == null){
			Log.e("PirayaSDK", "No Session!");
		}
		// Initialize the Google Plus SDK
		mPlusClient = new PlusClient.Builder(getActivity(), this, this)
		.setActions("http://schemas.google.com/AddActivity", "http://schemas.google.com/BuyActivity")
		.setScopes("https://www.googleapis.com/auth/plus.login")
		.build();
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.piraya_fragment_ingame, container, false);

		// These buttons live in the fixed part of the layout, so they are wired once here and are
		// not rebuilt when refreshContent swaps the middle section.
		Button btnLogout = (Button) view.findViewById(R.id.btnInGameLogout);
		initLogoutButton(btnLogout);

		ImageButton btnFacebook = (ImageButton) view.findViewById(R.id.btnInGameFacebook);
		initFacebookButton(btnFacebook);

		ImageButton btnTwitter = (ImageButton) view.findViewById(R.id.btnInGameTwitter);
		initTwitterButton(btnTwitter);

		// One loading view is shared by all three async tasks. Each task shows it in onPreExecute
		// and hides it in onPostExecute.
		llLoading = view.findViewById(R.id.llLoadingIngame);
		
		// The freshly inflated view is passed in because getView() returns null until onCreateView
		// has returned.
		refreshContent(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		//For Google+
		mPlusClient.unregisterConnectionCallbacks(this);
		mPlusClient.unregisterConnectionFailedListener(this);

		super.onStop();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Starting a resolution needs a live Activity. When the fragment is detached, the failure
		// is logged and dropped.
		if (getActivity() == null) {
			CustomLog.e("Attempting to resolve ConnectionResult with inactive Activity!");
			return;
		}

		// A failure with no resolution is not handled further, so the Google claim ends with no
		// visible feedback.
		if (result.hasResolution()) {
			try {
				// This opens Google's sign-in or consent screen. A successful result comes back
				// through onActivityResult with RC_SIGN_IN, which reconnects the client.
				result.startResolutionForResult(getActivity(), RC_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				// If the resolution intent cannot be sent, the client reconnects, and the new
				// attempt reports through onConnectionFailed or onConnected again.
				mPlusClient.disconnect();
				mPlusClient.connect();
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// The token fetch runs on a worker thread in doInBackground. onPostExecute runs on the UI
		// thread and only then starts the registration task, so the two network calls run strictly
		// one after the other.
		new AsyncTask<String,String,String>(){
			@Override
			protected String doInBackground(String... params) {
				return GoogleHelper.getGoogleAccessToken(getActivity(), mPlusClient);
			}
			@Override
			public void onPostExecute(String token){
				new AsyncRegisterWithGoogle().execute(token);
			}
		}.execute();
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		// Only a successful sign-in result reconnects. Disconnecting first lets connect() start
		// fresh, so onConnected fires and the token flow begins.
		if (responseCode == Activity.RESULT_OK && requestCode == RC_SIGN_IN) {
			mPlusClient.disconnect();
			mPlusClient.connect(); // connect and get access_token
		}

		/**
		 * For Facebook
		 */
		Session session = Session.getActiveSession();
		// Every activity result is also handed to the active Facebook session without filtering by
		// request code. Facebook login, started by the claim and attach buttons, returns through
		// this same callback.
		if (session != null) {
			session.onActivityResult(getActivity(), requestCode, responseCode, intent);
		}
	}

	@Override
	public void onClick(View view) {
		// Only views that registered this fragment as their listener arrive here. The Facebook
		// claim and attach buttons use their own anonymous listeners. The support button leads to
		// contactSupport, which shows FAQs.
		if (view.getId() == R.id.btnInGameTwitter) {
			this.openTwitterProfile();
		} else if (view.getId() == R.id.btnInGameFacebook) {
			this.openFacebookPage();
		} else if (view.getId() == R.id.btnInGameSupport) {
			this.contactSupport();
		} else if (view.getId() == R.id.btnInGameLogout) {
			this.onLogoutButtonClicked();
		} else if (view.getId() == R.id.btnInGameTransfer) {
			this.registerWithEmail();
		} else if (view.getId() == R.id.btnGoogleClaim) {
			this.claimWithGoogle();
		}
	}

	/**
	 * The section is chosen from the in-memory SDK user. For example, a guest gets GUEST. A
	 * registered user without a Facebook connection gets FB_CONNECT. A registered user with
	 * Facebook gets SUPPORT. A null user is logged, and the current section stays as it is.
	 */
	private void refreshContent(View rootView){
		PirayaUserModel user = PirayaSDK.getUser();

		if(user == null){
			CustomLog.e("InGameFragment: refreshContent, user is null");
			return;
		}

		if(user.isGuest()){
			Log.d("PirayaSDK", "user is guest");
			showContent(ContentType.GUEST, rootView);
		}else{
			if(!user.getConnections().hasFacebook()){
				Log.d("PirayaSDK", "user is not yet connected to facebook");
				showContent(ContentType.FB_CONNECT, rootView);
			}else{
				Log.d("PirayaSDK", "user is fully registered");
				showContent(ContentType.SUPPORT, rootView);
			}
		}
	}

	private void showContent(ContentType contentType, View rootView){
		ViewGroup container = (ViewGroup) rootView.findViewById(R.id.ingameContent);
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// refreshContent runs again after an attach or a transform succeeds. Without clearing, the
		// new sub-layout would be added next to the old one.
		container.removeAllViews();

		switch(contentType){
		case GUEST:
			createGuestView(inflater, container);
			break;
		case FB_CONNECT:
			createFbConnectView(inflater, container);
			break;
		case SUPPORT:
			createSupportView(inflater, container);
			break;
		default:
			break;
		}
	}

	private void createGuestView(LayoutInflater inflater, ViewGroup parent){
		// With attachToRoot true, inflate returns the parent container. The lookups below
		// therefore search the whole container, which was just emptied and holds only this layout.
		View guestLayout =inflater.inflate(R.layout.piraya_fragment_ingame_guest, parent, true);

		Button btnClaimFacebook = (Button) guestLayout.findViewById(R.id.btnFacebookClaim);
		initFacebookClaimButton(btnClaimFacebook);

		Button btnClaimGoogle = (Button) guestLayout.findViewById(R.id.btnGoogleClaim);
		initGooglePlusClaimButton(btnClaimGoogle);

		Button btnTransfer = (Button) guestLayout.findViewById(R.id.btnInGameTransfer);
		initEmailRegisterButton(btnTransfer);
	}

	private void createFbConnectView(LayoutInflater inflater, ViewGroup parent){
		View fbConnectLayout = inflater.inflate(R.layout.piraya_fragment_ingame_fbconnect, parent, true);

		Button btnAttachFacebook = (Button) fbConnectLayout.findViewById(R.id.btnAttacheFacebook);
		initAttachFacebookButton(btnAttachFacebook);

		Button btnSupport = (Button) fbConnectLayout.findViewById(R.id.btnInGameSupport);
		initSupportButton(btnSupport);
	}

	private void createSupportView(LayoutInflater inflater, ViewGroup parent){
		View supportLayout = inflater.inflate(R.layout.piraya_fragment_ingame_support, parent, true);

		Button btnSupport = (Button) supportLayout.findViewById(R.id.btnInGameSupport);
		initSupportButton(btnSupport);
	}

	private void initLogoutButton(Button btnLogout){
		btnLogout.setOnClickListener(this);
	}

	private void initFacebookButton(ImageButton btnFacebook){
		btnFacebook.setOnClickListener(this);

		String urlFacebook = PirayaSDK.getUrlFacebook();

		// The listener is set before the check, but a GONE button cannot be clicked, so
		// openFacebookPage only runs for a URL that passed this check.
		if (!SuperHelper.isUrlValid(urlFacebook)) { //Hide the button if the url is not valid
			btnFacebook.setVisibility(View.GONE);
		}
	}

	private void initTwitterButton(ImageButton btnTwitter){
		btnTwitter.setOnClickListener(this);

		String urlTwitter = PirayaSDK.getUrlTwitter();

		if(!SuperHelper.isUrlValid(urlTwitter)){ //Hide the button if the url is not valid
			btnTwitter.setVisibility(View.GONE);
		}
	}

	private void initSupportButton(Button btnSupport){
		String emailSupport = PirayaSDK.getEmailSupport();

		btnSupport.setOnClickListener(this);
		// Only a null address hides the button. The click itself goes through onClick to
		// contactSupport.
		if(emailSupport == null){ //Hide the button if the emailsupport is not set
			btnSupport.setVisibility(View.GONE);
		}
	}

	private void initFacebookClaimButton(Button btnFacebook){
		btnFacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TrackingHelper.getInstance().trackAction("usr_sdk_fbsignin");

				// The token from the opened session goes to AsyncRegisterWithFacebook, which turns
				// the guest account into a Facebook account and replaces the session.
				FacebookHelper.openActiveSession(
						getActivity(),
						true,
						new FacebookHelper.OnOpenActiveSessionListener() {
							@Override
							public void onConnected(final String accessToken) {
								new AsyncRegisterWithFacebook().execute(accessToken);
							}
						});
			}
		});
	}

	private void initGooglePlusClaimButton(Button btnGoogle){
		btnGoogle.setOnClickListener(this);
	}

	private void initEmailRegisterButton(Button btnTransfer){
		btnTransfer.setOnClickListener(this);
	}

	private void initAttachFacebookButton(Button btnAttachFb){
		btnAttachFb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TrackingHelper.getInstance().trackAction("usr_sdk_fbconnect");
				// The Facebook login is the same as the claim flow. Here, though, the token goes
				// to AsyncAttacheFacebook, which links Facebook to the registered account and
				// keeps the current session.
				FacebookHelper.openActiveSession(
						getActivity(),
						true,
						new FacebookHelper.OnOpenActiveSessionListener() {
							@Override
							public void onConnected(String accessToken) {
								new AsyncAttacheFacebook().execute(accessToken);
							}
						});
			}
		}); 
	}

	/**
	 * Open the facebook page associated with the app in the browser.
	 */
	private void openFacebookPage() {
		TrackingHelper.getInstance().trackAction("usr_sdk_fbpage");

		String urlFacebook = PirayaSDK.getUrlFacebook();
		// This is the same URL that initFacebookButton validated before leaving the button
		// visible.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlFacebook));

		startActivity(intent);     
	}

	/**
	 * Open the twitter page of the user associated with them app in the fragment
	 */
	private void openTwitterProfile(){
		TrackingHelper.getInstance().trackAction("usr_sdk_twitter");

		String urlTwitter = PirayaSDK.getUrlTwitter();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlTwitter));

		startActivity(intent);
	}

	private void writeSupportEmail(){
		TrackingHelper.getInstance().trackAction("usr_sdk_supp");
		String subject = getString(R.string.support_mail_subject);

		String emailtext = getString(R.string.support_mail_body);

		SuperHelper.startEmailIntent(getActivity(), PirayaSDK.getEmailSupport(), subject, emailtext);
	}

	private void contactSupport(){
		PirayaSDK.showSupportFAQs(getActivity());
	}

	/**
	 * Method to handle the logout button (show a dialog to warn the user that they will loose access to the account when logging out as a guest user)
	 */
	private void onLogoutButtonClicked() {		
		PirayaUserModel user = PirayaSDK.getUser();

		TrackingHelper.getInstance().trackAction("usr_sdk_logout");

		// A null user is treated like a registered one and logged out at once. Only guests first
		// see the warning dialog.
		if (user == null || !user.isGuest()) {
			logout();
		} else {
			showTransferGuestAccountDialog();
		}
	}

	private void logout(){
		// The host must be a PirayaActivity, because the cast and its public fields are used
		// directly. The order is: set the flag, clear both providers, clear the in-memory then
		// stored session, reset navigation, and notify the listener last.
		PirayaActivity activity = (PirayaActivity) getActivity();
		activity.loggedout = true;
		LogoutHelper.logoutGooglePlusConnection(mPlusClient);
		LogoutHelper.logoutFacebookSession();
		PirayaSDK.setSession(getActivity(), null);
		PirayaSDK.setUser(null);
		PirayaSessionHelper.deleteSession(activity.sharedPreferences);
		// A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, so Back cannot
		// return to this menu after logout.
		activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		PirayaFragmentManager.startStartFragment(activity);
		TrackingHelper.getInstance().trackAction("usr_sdk_logout_true");

		if(PirayaSDK.logoutListener != null){
			PirayaSDK.logoutListener.onLogout();
		}
	}


	/**
	 * Move to the account transfer fragment, where transferring a guest-account to an email/password account is possible
	 */
	private void registerWithEmail() {
		PirayaUserModel user = PirayaSDK.getUser();

		// Only the tracking depends on the guest check. Navigation to the transfer screen happens
		// for any user.
		if (user != null && user.isGuest()) {
			TrackingHelper.getInstance().trackAction("usr_sdk_email");
		}

		// The current session's access token is passed along so the transfer screen can act on
		// this account.
		PirayaFragmentManager.startAccountTransferFragment(getActivity(), PirayaSDK.getSession(getActivity()).getAccessToken());
	}

	private void claimWithGoogle() {
		PirayaUserModel user = PirayaSDK.getUser();

		if (user.isGuest()) {
			TrackingHelper.getInstance().trackAction("usr_sdk_gplsignin");
		}

		// connect() starts the Google flow. The outcome arrives in onConnected, which fetches the
		// token, or in onConnectionFailed, which may show sign-in.
		mPlusClient.connect();
	}

	/**
	 * Handle a successful attaching of a Facebook account to this user:
	 * mark the user as connected to Facebook, store it and refresh the content
	 */
	private void handleAttachFacebook(){
		PirayaUserModel user = PirayaSDK.getUser();
		// Only the local flag is changed; the user is not fetched again from the server. Saving it
		// to storage and to the SDK makes the next refreshContent choose SUPPORT.
		user.getConnections().setHasFacebook();
		PirayaSessionHelper.saveUser(getActivity(), user);
		PirayaSDK.setUser(user);
		refreshContent(getView());
	}

	/**
	 * Handle the response that is returned when the guest user is converted to a Facebook or Google+ account
	 * @param response
	 */
	private void handleAccountTransform(PirayaApi.ResponseObject response){
		// The returned token and user id form a new session that replaces the guest one. Both
		// session and user are written to storage and then to the SDK. The returned user is no
		// longer a guest, so refreshContent then picks FB_CONNECT or SUPPORT from its connections.
		SessionResponse sessionResponse = new Gson().fromJson(response.getJson().toString(), SessionResponse.class);
		PirayaSessionModel session = new PirayaSessionModel(sessionResponse.result.accessToken, sessionResponse.result.userId);
		PirayaUserModel user = sessionResponse.result.userData;
		PirayaSessionHelper.saveSession(getActivity(), session);
		PirayaSessionHelper.saveUser(getActivity(), user);
		PirayaSDK.setUser(user);
		PirayaSDK.setSession(getActivity(), session);//store in Session
		TrackingHelper.getInstance().trackTransformation(user);
		refreshContent(getView());
	}

	/**
	 * Show a dialog that states that logging out will result in losing an account
	 */
	private void showTransferGuestAccountDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.are_you_sure);
		alertDialogBuilder
		.setMessage(R.string.you_will_lose_all_your_progress_we_recommend_registering_your_guest_account_before_continuing)
		.setCancelable(false)
		.setPositiveButton(R.string.logout,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				TrackingHelper.getInstance().trackAction("usr_sdk_logout_yes");
				logout();
			}
		})
		.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				TrackingHelper.getInstance().trackAction("usr_sdk_logout_no");
				dialog.cancel();
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * AsyncTask for attaching a facebook account to this user.
	 *
	 * URL: https://[server]/user/
	 */
	private class AsyncAttacheFacebook extends AsyncTask<String, Void, PirayaApi.ResponseObject> {
		
		@Override
        protected void onPreExecute() {
			// This runs on the UI thread before doInBackground, so the loading view is visible for
			// the whole request.
			llLoading.setVisibility(View.VISIBLE);
        }
		
		@Override
		protected PirayaApi.ResponseObject doInBackground(String... params) {
			String facebookAccessToken = params[0];
			// The attach body is built from the Facebook token and posted to "user/" on the worker
			// thread.
			return new PirayaApi().sendRequest(PirayaJSONObjects.getAttacheFacebookObject(getActivity(), facebookAccessToken), "user/");
		}

		@Override
		protected void onPostExecute(PirayaApi.ResponseObject response) {
			super.onPostExecute(response);
			llLoading.setVisibility(View.GONE);
			// TYPE_ERROR carries an ErrorResponse body that is shown in a dialog. TYPE_DATA means
			// the attach succeeded. Any other type only hides the loading view.
			switch (response.getType()) {
			case PirayaApi.ResponseObject.TYPE_ERROR:
				ErrorResponse responseObject = new Gson().fromJson(response.getJson().toString(), ErrorResponse.class);
				SuperHelper.showErrorDialog(getActivity(), responseObject);
				break;
			case PirayaApi.ResponseObject.TYPE_DATA:
				handleAttachFacebook();
				break;
			default:
				//do nothing
				break;
			}
		}
	}

	/**
	 * AsyncTask to register the user who is logged in as a Guest User, with google
	 * 
	 * URL: https://[server]/user/
	 */
	private class AsyncRegisterWithGoogle extends AsyncTask<String, Void, PirayaApi.ResponseObject> {
		@Override
        protected void onPreExecute() {
			llLoading.setVisibility(View.VISIBLE);
        }
		
		@Override
		protected PirayaApi.ResponseObject doInBackground(String... params) {
			String googleAccessToken = params[0];
			// The request body is built from the Google token and posted to "user/". The result is
			// handled the same way as the Facebook transform.
			return new PirayaApi().sendRequest(PirayaJSONObjects.getTransformGoogle(getActivity(), googleAccessToken), "user/");
		}

		@Override
		protected void onPostExecute(PirayaApi.ResponseObject response) {
			super.onPostExecute(response);
			llLoading.setVisibility(View.GONE);
			switch (response.getType()) {
			case PirayaApi.ResponseObject.TYPE_ERROR:
				ErrorResponse responseObject = new Gson().fromJson(response.getJson().toString(), ErrorResponse.class);
				SuperHelper.showErrorDialog(getActivity(), responseObject);
				break;
			case PirayaApi.ResponseObject.TYPE_DATA:
				// Google and Facebook registration share this handler, because both return a new
				// session for the converted account.
				handleAccountTransform(response);
				break;
			default:
				//do nothing
				break;
			}
		}
	}

	/**
	 * AsyncTask to register the user who is logged in as a Guest User, with Facebook
	 * 
	 * URL: https://[server]/user/
	 */
	private class AsyncRegisterWithFacebook extends AsyncTask<String, Void, PirayaApi.ResponseObject> {
		
		@Override
        protected void onPreExecute() {
			llLoading.setVisibility(View.VISIBLE);
        }
		
		@Override
		protected PirayaApi.ResponseObject doInBackground(String... params) {
			String facebookAccessToken = params[0];
			// The request body is built from the Facebook token and posted to "user/" to convert
			// the guest account.
			return new PirayaApi().sendRequest(PirayaJSONObjects.getTransformFacebook(getActivity(), facebookAccessToken), "user/");
		}

		@Override
		protected void onPostExecute(PirayaApi.ResponseObject response) {
			super.onPostExecute(response);
			llLoading.setVisibility(View.GONE);
			switch (response.getType()) {
			case PirayaApi.ResponseObject.TYPE_ERROR:
				ErrorResponse responseObject = new Gson().fromJson(response.getJson().toString(), ErrorResponse.class);
				SuperHelper.showErrorDialog(getActivity(), responseObject);
				break;
			case PirayaApi.ResponseObject.TYPE_DATA:
				// On success, the guest session is replaced with the session returned for the new
				// Facebook account.
				handleAccountTransform(response);
				break;
			default:
				//do nothing
				break;
			}
		}
	}
	
	/**
	 * These are the three possible middle sections of the menu, one per user state that
	 * refreshContent tells apart.
	 */
	private enum ContentType{
		GUEST, FB_CONNECT, SUPPORT;
	}
}
