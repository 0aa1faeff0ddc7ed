/*
 * Hosts the SDK's start, in-game and offerwall screens as fragments and hands a session and user
 * back to the calling activity as its result. onCreate restores settings after recreation, checks
 * the configured values, reloads the stored session and user, and on first start picks a screen
 * from the "startType" extra. Fragments are looked up by a tag built from their class, which lets
 * activity results and back presses reach the visible one. Other SDK classes call the static
 * handleFinishResponse methods, which end in returnSessionResult. Tracking events are queued,
 * saved to shared preferences on pause, and restored and sent on resume.
 */
package com.rennovia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.rennovia.sdk.api.PirayaApi;
import com.rennovia.sdk.fragmentmanager.PirayaFragmentManager;
import com.rennovia.sdk.fragments.AccountTransferFragment;
import com.rennovia.sdk.fragments.IPirayaFragment;
import com.rennovia.sdk.fragments.InGameFragment;
import com.rennovia.sdk.fragments.LoginFragment;
import com.rennovia.sdk.fragments.OfferwallFragment;
import com.rennovia.sdk.fragments.RegistrationFragment;
import com.rennovia.sdk.fragments.StartFragment;
import com.rennovia.sdk.helper.PirayaSessionHelper;
import com.rennovia.sdk.helper.SuperHelper;
import com.rennovia.sdk.helper.TrackingHelper;
import com.rennovia.sdk.helpshift.HelpshiftInitializer;
import com.rennovia.sdk.logging.CustomLog;
import com.rennovia.sdk.models.PirayaSessionModel;
import com.rennovia.sdk.models.PirayaUserModel;
import com.rennovia.sdk.responses.SessionResponse;
import com.rennovia.sdk.sdk.PirayaSDK;
import com.rennovia.sdk.sdk.SDKSettings;

/**
 * 
 * Hauptactivity der SDK. Überprüft die SDKEinstellungen bei Starten, startet den Start Screen, falls kein User vorhanden ist.
 * Funktionalität je nach startType
 * 
 */
public class PirayaActivity extends FragmentActivity {
    /**
     * Values of the "startType" intent extra read in onCreate; a missing extra counts as
     * START_TYPE_NORMAL.
     */
    public static final int START_TYPE_NORMAL = 1;
    public static final int START_TYPE_OFFERWALL = 3;
    public static final int START_TYPE_IN_GAME = 2;

    public static final int    REQUEST_OFFERWALL = 22;
    public static final int    REQUEST_INGAME    = 20;
    public static final int    REQUEST_SESSION   = 21;

    /**
     * Result code set by returnCancelResult; -10 differs from Activity.RESULT_OK (-1) and
     * RESULT_CANCELED (0), so a caller can tell it apart from both.
     */
    public static final int    CANCEL            = -10;

    /**
     * Extra keys under which returnSessionResult puts the session and user into the result intent.
     */
    public static final String RESULT_SESSION    = "result_session";
    public static final String RESULT_USER       = "result_user";

    private ImageView          mIvBackground;
    /**
     * When true, pressing back on the last fragment returns CANCEL instead of just finishing.
     */
    public boolean             loggedout         = false;
    /**
     * Private preferences file that holds the tracking queue between onPause and onResume.
     */
    public SharedPreferences   sharedPreferences;
    private HelpshiftInitializer helpshiftInit;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.piraya_activity_start);

        sharedPreferences = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);

        // A recreated activity restores the settings before anything reads them.
        if (savedInstanceState != null) {
            PirayaSDK.init((SDKSettings) savedInstanceState.getSerializable(SDKSettings.class.getName()));
        }

        // A missing API key calls finish(), which only schedules closing, so the rest of onCreate
        // still runs.
        checkDeveloperInitData();

        // Loads the session and user saved by returnSessionResult on an earlier run into
        // PirayaSDK, so the normal start branch below can skip the screens.
        restoreSessionData();


        mIvBackground = (ImageView) findViewById(R.id.ivStandardBackground);

        mIvBackground.setImageResource(PirayaSDK.getResDefaultBackground());
        // Sends any tracking events queued so far; onResume sends again after reloading the queue
        // from disk.
        TrackingHelper.sendTrackingQueue();

        // init Helpshift
		helpshiftInit = new HelpshiftInitializer();
		// Helpshift is set up with this activity on every create, recreations included.
		helpshiftInit.initHelpshift(this);

        // first start
        if (savedInstanceState == null) {

            PirayaSessionModel session = PirayaSDK.getSession(getApplicationContext());
            PirayaUserModel user = PirayaSDK.getUser();

            // Example: an intent without the extra gives 1, so a user with a stored session and
            // user gets the result at once and this activity finishes without showing a screen.
            int startType = getIntent().getIntExtra("startType", START_TYPE_NORMAL);

            switch (startType) {
                case START_TYPE_NORMAL:
                    if (session != null && user != null) {
                        returnSessionResult(session, user);
                    } else {
                        // Without both a stored session and user, the start fragment is shown
                        // instead.
                        PirayaFragmentManager.startStartFragment(this);
                    }
                    TrackingHelper.getInstance().trackAction("sdk_open");
                    break;

                case START_TYPE_IN_GAME:
                    // In-game and offerwall starts always show their screen, even when a session
                    // is stored.
                    PirayaFragmentManager.startInGameFragment(this);
                    TrackingHelper.getInstance().trackAction("usr_sdk_open");
                    break;

                case START_TYPE_OFFERWALL:
                    PirayaFragmentManager.startOfferwallFragment(this);
                    break;
                // An unknown startType leaves the activity without any fragment.
                default:
                    break;
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the settings under the same key onCreate reads, so a recreated activity calls
        // PirayaSDK.init with them before checkDeveloperInitData inspects them.
        savedInstanceState.putSerializable(SDKSettings.class.getName(), PirayaSDK.getSettings());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int responseCode, final Intent data) {

        super.onActivityResult(requestCode, responseCode, data);

        Fragment startFragment;
        Fragment ingameFragment;
        Fragment offerwallFragment;
        // Results are forwarded by hand to whichever of the three fragments is visible; a fragment
        // that is present but hidden gets nothing.
        startFragment = getSupportFragmentManager().findFragmentByTag(StartFragment.class.toString());
        if (startFragment != null && startFragment.isVisible()) {
            startFragment.onActivityResult(requestCode, responseCode, data);
        }
        ingameFragment = getSupportFragmentManager().findFragmentByTag(InGameFragment.class.toString());
        if (ingameFragment != null && ingameFragment.isVisible()) {
            ingameFragment.onActivityResult(requestCode, responseCode, data);
        }
        offerwallFragment = getSupportFragmentManager().findFragmentByTag(
                OfferwallFragment.class.toString());

        if (offerwallFragment != null && offerwallFragment.isVisible()) {
            offerwallFragment.onActivityResult(requestCode, responseCode, data);
        }

    }

    @Override
    public void onBackPressed() {
        // These four fragments get their own back handling first; the else-if chain notifies at
        // most one, in this order of priority.
        if (isFragmentVisible(RegistrationFragment.class)) {
            notifyAboutBackButton(RegistrationFragment.class);

        } else if (isFragmentVisible(LoginFragment.class)) {
            notifyAboutBackButton(LoginFragment.class);

        } else if (isFragmentVisible(AccountTransferFragment.class)) {
            notifyAboutBackButton(AccountTransferFragment.class);

        } else if (isFragmentVisible(OfferwallFragment.class)) {
            notifyAboutBackButton(OfferwallFragment.class);
        }

        // only one fragment is left on the stack
        if(getSupportFragmentManager().getBackStackEntryCount() == 1) {
            // With one entry left, either the cancel result or plain finish() is chosen;
            // super.onBackPressed still runs afterwards in both cases.
            if (loggedout) {
                returnCancelResult();
            } else {
                PirayaUserModel user = PirayaSDK.getUser();
                if(user!=null){
    				// The close is tracked only for a logged-in user.
    				TrackingHelper.getInstance().trackAction("usr_sdk_close");
    			}
                finish();
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {

        super.onPause();
        // Saving here keeps queued tracking events if the process is killed in the background;
        // onResume reads them back.
        TrackingHelper.saveQueueToDisk(sharedPreferences);

    }

    @Override
    public void onResume() {
        super.onResume();
        TrackingHelper.restoreQueueFromDisk(sharedPreferences);
        TrackingHelper.sendTrackingQueue();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dropping the drawable releases the background image before the view hierarchy is torn
        // down.
        mIvBackground.setImageDrawable(null);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /**  find Fragment with the specified class in the stack  */
    private Fragment findFragmentByClass(Class cls) {
        // cls.toString() yields "class " plus the fully qualified name, so only fragments added
        // under that exact tag are found; onActivityResult builds the same tags.
        String fragmentClassName = cls.toString();
        return getSupportFragmentManager().findFragmentByTag(fragmentClassName);
    }

    /** true if fragment of the specified class was found and is visible**/
    private boolean isFragmentVisible(Class cls) {
        Fragment fragment = findFragmentByClass(cls);
        return fragment != null && fragment.isVisible();
    }

    /** notifies the fragment of the specified class that the back button was pressed**/
    private void notifyAboutBackButton(Class cls) {
        // The cast requires the fragment to implement IPirayaFragment; onBackPressed calls this
        // only after isFragmentVisible found the fragment, so the lookup is non-null there.
        IPirayaFragment fragment = (IPirayaFragment)findFragmentByClass(cls);
        fragment.onBackButton();
    }

    /** just shows some warnings and some errors **/
    private void checkDeveloperInitData(){
        // Only a null API key ends the activity; every other check just logs, a warning for an
        // absent value and an error for one that is present but fails validation. Zero counts as
        // an unset resource id or color.
        if (PirayaSDK.getApiKey() == null) {
            CustomLog.e("APIKEY is missing, SDK gets closed.");
            finish();
        }
        if (PirayaSDK.getResStartBackground() == 0) {
            CustomLog.w("startbackground image is missing");
        }
        if (PirayaSDK.getResLogo() == 0) {
            CustomLog.w("game logo is missing");
        }
        if (PirayaSDK.getResDefaultBackground() == 0) {
            CustomLog.w("defaultbackground image is missing");
        }
        if (PirayaSDK.getStartBackgroundColor() == 0) {
            CustomLog.w("start transparent image is missing");
        }
        if (PirayaSDK.getUrlTwitter() == null) {
            CustomLog.w("twitter url is missing");
        }else if (!SuperHelper.isUrlValid(PirayaSDK.getUrlTwitter())) {
            CustomLog.e("twitter url is invalid");
        }
        if (PirayaSDK.getEmailSupport() == null) {
            CustomLog.w("support email is missing");
        }else if (!SuperHelper.isEmailValid(PirayaSDK.getEmailSupport())) {
            CustomLog.e("support email is invalid");
        }
        if (PirayaSDK.getUrlFacebook() == null) {
            CustomLog.w("facebook url is missing");
        } else if (!SuperHelper.isUrlValid(PirayaSDK.getUrlFacebook())) {
            CustomLog.e("facebook url is invalid");
        }
        if (PirayaSDK.getFacebookAppId() == null) {
            CustomLog.w("facebook app id is missing");
        }
    }

    /** restore session and user **/
    private void restoreSessionData() {
        // Runs on every create, so whatever PirayaSessionHelper has stored replaces the session
        // and user currently held in PirayaSDK.
        PirayaSDK.setSession(getApplication(), PirayaSessionHelper.restoreSession(getApplicationContext()));
        PirayaSDK.setUser(PirayaSessionHelper.restoreUser(getApplicationContext()));
    }

    /** used internal, but public for the use in other classes in the sdk **/
    public static boolean handleFinishResponse ( PirayaActivity activity, PirayaApi.ResponseObject responseObject)  {
        if(activity != null){
            try {
                // extract the data from json
                Gson gson = new Gson();
                // Expects JSON with a result object holding accessToken, userId and userData;
                // malformed JSON or a missing result throws, is caught below and gives false.
                SessionResponse oSessionResponse = gson.fromJson(responseObject.getJson().toString(), SessionResponse.class);
                PirayaSessionModel session = new PirayaSessionModel(oSessionResponse.result.accessToken, oSessionResponse.result.userId);
                PirayaUserModel  user = oSessionResponse.result.userData;
                // The overload below catches its own exceptions, so once parsing succeeds this
                // returns true even if setting the result fails.
                handleFinishResponse( activity, session, user);
                return true;

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Log.e("Debug","activity is null");
        }
        return false;
    }

    /** used internal, but public for the use in other classes in the sdk **/
    public static void handleFinishResponse( PirayaActivity activity, PirayaSessionModel session, PirayaUserModel user) {
        // A null activity is only logged; no result is set and nothing is tracked.
        if(activity != null){
            try {
                activity.returnSessionResult(session, user);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Log.e("Debug","activity is null");
        }
    }

    /** send all user relevant info to the host app, set the result and finish activity **/
    public void returnSessionResult(PirayaSessionModel session, PirayaUserModel user) {
        // Saves session and user first so that restoreSessionData finds them on the next start,
        // and keeps the session in memory for the calls made before then. A null user throws at
        // isNew().
        PirayaSDK.setSession(getApplicationContext(), session);
        PirayaSessionHelper.saveUser(getApplicationContext(), user);
        PirayaSDK.setUser(user);
        // Tracks a game action first, then either a registration or a login, depending on
        // user.isNew().
        TrackingHelper.getInstance().trackAction("usr_game_true");
        if(user.isNew()){
        	TrackingHelper.getInstance().trackRegistration(user);
        }else{
        	TrackingHelper.getInstance().trackLogin(user);
        }

        // finish() below delivers RESULT_OK with this intent, carrying the session and user under
        // RESULT_SESSION and RESULT_USER.
        Intent resultData = new Intent();
        resultData.putExtra(RESULT_SESSION, session);
        resultData.putExtra(RESULT_USER, user);
        setResult(Activity.RESULT_OK, resultData);
        finish();

    }

    public void returnCancelResult() {
        // No data intent is attached, so the caller gets only the CANCEL code.
        setResult(CANCEL);
        finish();
    }

}
