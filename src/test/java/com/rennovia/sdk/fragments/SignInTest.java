/*
 * Covers the ways into the game from the Piraya start screen. Before each test, open clears the
 * backend's records and the SDK's user and session, then opens the screen through App.open. click
 * idles the looper after each press, and type only sets text. finishedUser waits for a RESULT_OK
 * finish and returns the user. trackedGroup and actionTracked read the tracking requests the
 * server recorded, and storedGuest creates a guest on the server and stores it in the SDK, as an
 * earlier visit would.
 */
package com.rennovia.sdk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.TokenCache;
import com.google.gson.Gson;

import com.rennovia.dinoonfire.App;
import com.rennovia.dinoonfire.Backend;
import com.rennovia.dinoonfire.Device;
import com.rennovia.sdk.PirayaActivity;
import com.rennovia.sdk.fragmentmanager.PirayaFragmentManager;
import com.rennovia.sdk.R;
import com.rennovia.sdk.models.PirayaSessionModel;
import com.rennovia.sdk.models.PirayaUserModel;
import com.rennovia.sdk.sdk.PirayaSDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/** The ways in on the Piraya start screen, through PirayaActivity as AdvanceDino opens it. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private PirayaActivity piraya;

    @Before
    public void open() throws Exception {
        Backend.reset();
        PirayaSDK.setUser(null);
        PirayaSDK.setSession(null, null);
        // Every test begins on the start screen as the game opens it, and tests can call App.open
        // again to see a stored session restored.
        piraya = App.open();
    }

    private void click(int id) {
        piraya.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The text is only set, with no idling, because the next click is what reads it.
     */
    private void type(int id, String text) {
        ((EditText) piraya.findViewById(id)).setText(text);
    }

    /** Waits for the activity to finish with RESULT_OK and hands the result to the game. */
    private PirayaUserModel finishedUser() throws Exception {
        // Sign-in passes through the server, so the finish comes only after its answer is handled;
        // waitFor idles the looper each round.
        Device.waitFor(() -> piraya.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(piraya).getResultCode());
        Intent data = shadowOf(piraya).getResultIntent();
        // A success result carries both the session and the user, and only the user is returned
        // for the checks.
        assertNotNull(data.getSerializableExtra(PirayaActivity.RESULT_SESSION));
        return (PirayaUserModel) data.getSerializableExtra(PirayaActivity.RESULT_USER);
    }

    private static String trackedGroup(String group) throws Exception {
        // Tracking requests go to /dof/<group>/, for example /dof/reg/ for a registration, and the
        // first request's raw body is the JSON that holds the guid.
        Device.waitFor(() -> !Backend.received("/dof/" + group + "/").isEmpty());
        return Backend.received("/dof/" + group + "/").get(0).getString("body");
    }

    @Test
    public void guestPlayReturnsTheSessionAndTheNextStartRestoresIt() throws Exception {
        click(R.id.btnStartGuest);
        PirayaUserModel guest = finishedUser();
        assertTrue(guest.isGuest());
        assertEquals(1, Backend.piraya("Auth.Accounts.guest").size());
        assertEquals(guest.getUserId(), new JSONObject(trackedGroup("reg")).getString("guid"));
        PirayaSessionModel stored = PirayaSDK.getSession(RuntimeEnvironment.getApplication());
        assertNotNull(stored.getAccessToken());

        // After the reset, opening again must finish at once with the stored user and send nothing
        // to /api/v2/, which shows the session came from storage.
        Backend.reset();
        PirayaActivity again = App.open();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        PirayaUserModel restored = (PirayaUserModel) shadowOf(again).getResultIntent().getSerializableExtra(PirayaActivity.RESULT_USER);
        assertEquals(guest.getUserId(), restored.getUserId());
        assertTrue(Backend.received("/api/v2/").isEmpty());
    }

    @Test
    public void emailLoginChecksItsFieldsAndShowsTheServersErrors() throws Exception {
        String userId = Backend.register("rex@dino.example", "roar123").getString("userId");
        click(R.id.btnStartLogin);
        // With both fields empty, the device rejects the attempt before any request, and the
        // message names the password.
        click(R.id.btnLoginContinue);
        assertEquals("No password: All fields are compulsory.", App.dialogMessage());

        type(R.id.etLoginEmail, "rex@dino.example");
        type(R.id.etLoginPassword, "wrong1");
        click(R.id.btnLoginContinue);
        // The login request count is cumulative, and waiting for it ensures the server's answer
        // arrived before the dialog is read.
        Device.waitFor(() -> Backend.piraya("Auth.Accounts.login").size() == 1);
        assertEquals("Login failed: The email or password is wrong.", App.dialogMessage());

        type(R.id.etLoginEmail, "nobody@dino.example");
        // Only the email changes here; the password field still holds wrong1.
        click(R.id.btnLoginContinue);
        Device.waitFor(() -> Backend.piraya("Auth.Accounts.login").size() == 2);
        assertEquals("Login failed: No account exists for this email address.", App.dialogMessage());

        type(R.id.etLoginEmail, "rex@dino.example");
        type(R.id.etLoginPassword, "roar123");
        click(R.id.btnLoginContinue);
        PirayaUserModel user = finishedUser();
        assertEquals(userId, user.getUserId());
        assertFalse(user.isGuest());
        // Index 2 is the third login request, the one that succeeded, and email login sends the
        // connector EP.
        JSONObject credentials = Backend.piraya("Auth.Accounts.login").get(2).getJSONObject("params").getJSONObject("credentials");
        assertEquals("EP", credentials.getString("connector"));
        assertEquals(user.getUserId(), new JSONObject(trackedGroup("login")).getString("guid"));
    }

    /** Signs a guest in on the server and makes it the SDK's stored guest. */
    private PirayaUserModel storedGuest() throws Exception {
        // Calls the backend RPC directly, so the guest exists on the server without going through
        // the start screen.
        JSONObject session = Backend.rpc("auth/", "Auth.Accounts.guest", new JSONObject());
        // Parses userData with Gson into the same model type the SDK stores.
        PirayaUserModel guest = new Gson().fromJson(session.getJSONObject("userData").toString(), PirayaUserModel.class);
        PirayaSDK.setSession(piraya, new PirayaSessionModel(session.getString("accessToken"), session.getLong("userId")));
        PirayaSDK.setUser(guest);
        return guest;
    }

    @Test
    public void loginWarnsAStoredGuestWhoCanTransferTheAccountToEmail() throws Exception {
        PirayaUserModel guest = storedGuest();
        Backend.register("taken@dino.example", "roar123");
        click(R.id.btnStartLogin);
        // With a stored guest, login first shows a warning instead of the login form.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Logging in with a different account will permanently delete all your progress from your guest account."
                + " We recommend registering your guest account before continuing.", shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Register guest account", ((TextView) piraya.findViewById(R.id.txtRegistrationHeadText)).getText().toString());

        type(R.id.etRegistrationEmail, "taken@dino.example");
        type(R.id.etRegistrationPassword, "roar123");
        type(R.id.etRegistrationPasswordRetype, "roar123");
        click(R.id.btnRegistrationContinue);
        // This form transforms the guest, so a taken address comes back as a linking error, not a
        // registration error.
        assertEquals("Linking failed: This email address is already registered.", App.dialogMessage());

        type(R.id.etRegistrationEmail, "trex@dino.example");
        click(R.id.btnRegistrationContinue);
        PirayaUserModel user = finishedUser();
        assertEquals(guest.getUserId(), user.getUserId());
        assertFalse(user.isGuest());
        // Index 1 is used because the rejected attempt with the taken address was also sent as a
        // transform.
        assertEquals("EP", Backend.piraya("User.Accounts.transform").get(1).getJSONObject("params")
                .getJSONObject("credentials").getString("connector"));
        assertEquals(guest.getUserId(), new JSONObject(trackedGroup("transform")).getString("guid"));
    }

    @Test
    public void passwordResetSendsTheMailOrRejectsTheAddress() throws Exception {
        Backend.register("rex@dino.example", "roar123");
        click(R.id.btnStartLogin);
        // A partial address typed into login is carried over into the reset form.
        type(R.id.etLoginEmail, "rex@dino");
        click(R.id.btnLoginResetPassword);
        assertEquals("rex@dino", ((EditText) piraya.findViewById(R.id.etForgotPasswordEmail)).getText().toString());
        click(R.id.btnForgotPasswordReset);
        assertEquals("Invalid email address: Please try again.", App.dialogMessage());
        // The device rejects the malformed address, so no reset request is sent.
        assertTrue(Backend.piraya("Auth.Accounts.requestPasswordReset").isEmpty());

        type(R.id.etForgotPasswordEmail, "rex@dino.example");
        click(R.id.btnForgotPasswordReset);
        assertEquals("Email has been sent: Please check your email for the reset link. Don't forget your spam folder!", App.dialogMessage());
        assertEquals("rex@dino.example", Backend.piraya("Auth.Accounts.requestPasswordReset").get(0).getJSONObject("params").getString("email"));

        // Opened again from a later login screen, the form takes that screen's address.
        PirayaFragmentManager.startLoginFragment(piraya);
        shadowOf(Looper.getMainLooper()).idle();
        type(R.id.etLoginEmail, "trex@dino.example");
        click(R.id.btnLoginResetPassword);
        assertEquals("trex@dino.example", ((EditText) piraya.findViewById(R.id.etForgotPasswordEmail)).getText().toString());
    }

    @Test
    public void registrationChecksItsFieldsThenRegistersANewUser() throws Exception {
        Backend.register("taken@dino.example", "roar123");
        click(R.id.btnStartRegistration);
        // Each row holds the email, password, retype and expected message, and keeps the other
        // fields valid so that it fails exactly one check.
        String[][] cases = {
            {"", "roar123", "roar123", "No email: All fields are compulsory."},
            {"rex@", "roar123", "roar123", "Invalid email: Please check the email provided."},
            {"rex@dino.example", "roar123", "roar12", "Password does not match: Please re-enter your password."},
            {"rex@dino.example", "roar", "roar", "Password is too short: Password must be at least 6 characters."},
            {"rex@dino.example", "roar.roar", "roar.roar", "Password contains invalid characters: Passwords may only contain letters,"
                + " numbers and the following characters:  1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%^&*+=-_?:;|"},
            {"taken@dino.example", "roar123", "roar123", "Registration failed: This email address is already in use."},
        };
        // All three fields are retyped each round, so no row inherits text from the one before it.
        for (String[] c : cases) {
            type(R.id.etRegistrationEmail, c[0]);
            type(R.id.etRegistrationPassword, c[1]);
            type(R.id.etRegistrationPasswordRetype, c[2]);
            click(R.id.btnRegistrationContinue);
            assertEquals(c[3], App.dialogMessage());
        }
        assertEquals("only the last case reaches the server", 2, Backend.piraya("Auth.Accounts.register").size());

        // The passwords from the last row stay, and only the email changes to a free one.
        type(R.id.etRegistrationEmail, "rex@dino.example");
        click(R.id.btnRegistrationContinue);
        PirayaUserModel user = finishedUser();
        // A fresh registration is marked as new, unlike a login.
        assertTrue(user.isNew());
        assertFalse(user.isGuest());
        assertEquals(user.getUserId(), new JSONObject(trackedGroup("reg")).getString("guid"));
    }

    @Test
    public void registerSendsAStoredGuestToAccountTransfer() throws Exception {
        storedGuest();
        click(R.id.btnStartRegistration);
        assertEquals("Register guest account", ((TextView) piraya.findViewById(R.id.txtRegistrationHeadText)).getText().toString());
    }

    @Test
    public void facebookLoginUsesTheCachedTokenOfTheSdk() throws Exception {
        // The token is cached before the click, because the Facebook login sends it as the
        // credential key.
        TokenCache.put(piraya, "fb-token-rex");

        click(R.id.btnFacebookLogin);
        PirayaUserModel user = finishedUser();
        assertTrue(user.getConnections().hasFacebook());
        JSONObject credentials = Backend.piraya("Auth.Accounts.login").get(0).getJSONObject("params").getJSONObject("credentials");
        assertEquals("FB", credentials.getString("connector"));
        assertEquals("fb-token-rex", credentials.getString("key"));
    }

    @Test
    public void googlePlusLoginSendsTheSignedInAccountsToken() throws Exception {
        click(R.id.btnGoogleLogin);
        PirayaUserModel user = finishedUser();
        assertTrue(user.getConnections().hasGooglePlus());
        JSONObject credentials = Backend.piraya("Auth.Accounts.login").get(0).getJSONObject("params").getJSONObject("credentials");
        assertEquals("GP", credentials.getString("connector"));
        // Only the token's prefix is checked.
        assertTrue(credentials.getString("key").startsWith("ya29."));
    }

    @Test
    public void backLeavesLoginForTheStartScreen() throws Exception {
        click(R.id.btnStartLogin);
        // Back leaves login for the start screen, which stays open.
        piraya.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(piraya.findViewById(R.id.btnStartGuest).isShown());
        assertFalse(piraya.isFinishing());
        // The back action is tracked through the server, so the test polls until it is recorded.
        Device.waitFor(() -> actionTracked("usr_login_back"));
    }

    private static boolean actionTracked(String action) throws Exception {
        // Scans every /dof/action/ body for u_action; optString gives an empty string when the
        // field is missing, so such bodies never match.
        for (JSONObject r : Backend.received("/dof/action/")) {
            if (new JSONObject(r.getString("body")).optString("u_action").equals(action)) return true;
        }
        return false;
    }
}
