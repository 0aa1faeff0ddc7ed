/*
 * Exercises the in-game account screen for a signed-in player. Before each test, reset clears the
 * backend's recorded requests, the SDK's user and session, and any Facebook login. openInGame
 * starts the screen from App.game and keeps the PirayaActivity it launched. The click and shown
 * helpers act on that screen. The tests cover guest logout, claiming a guest account by social
 * login or email transfer, attaching Facebook to a registered account, and the social and support
 * links.
 */
package com.rennovia.sdk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.facebook.TokenCache;
import com.rennovia.dinoonfire.App;
import com.rennovia.dinoonfire.Backend;
import com.rennovia.dinoonfire.Device;
import com.rennovia.sdk.PirayaActivity;
import com.rennovia.sdk.R;
import com.rennovia.sdk.sdk.PirayaSDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The in-game account screen (PirayaSDK.startInGameScreen) after the player signed in. */
@RunWith(RobolectricTestRunner.class)
public class InGameTest {
    private PirayaActivity screen;

    @Before
    public void reset() throws Exception {
        Backend.reset();
        // SDK state is static and can outlive a previous test, so every test starts with no user,
        // no session and no Facebook login.
        PirayaSDK.setUser(null);
        PirayaSDK.setSession(null, null);
        com.rennovia.sdk.helper.FacebookHelper.logout();
    }

    private void openInGame() throws Exception {
        PirayaSDK.startInGameScreen(App.game);
        // The screen is the activity that the SDK call above started, which App's helper then
        // builds.
        screen = (PirayaActivity) App.runStartedActivities(App.game);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Idling runs the work the click posted, such as fragment changes, before the test looks
        // at views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shown(int id) {
        View v = screen.findViewById(id);
        // The null check lets the helper ask about ids that are not in the current fragment's
        // layout.
        return v != null && v.isShown();
    }

    @Test
    public void guestLogoutWarnsThenClearsTheSessionAndTellsTheListener() throws Exception {
        App.signInAsGuest();
        // A one-element array lets the lambda record the callback.
        final boolean[] loggedOut = {false};
        PirayaSDK.setLogoutListener(() -> loggedOut[0] = true);
        openInGame();
        assertTrue(shown(R.id.btnFacebookClaim));
        assertFalse("guests get no support row", shown(R.id.btnInGameSupport));

        click(R.id.btnInGameLogout);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You will lose all your progress. We recommend registering your guest account before continuing.",
                shadowOf(warning).getMessage().toString());
        // Confirms the warning; the logout itself runs once the looper is idled.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(loggedOut[0]);
        assertNull(PirayaSDK.getUser());
        assertFalse(screen.getSharedPreferences("sharedPreferences", 0).contains("user_object"));
        assertTrue(shown(R.id.btnStartGuest));
        // After logout the screen stays open on the start buttons, and pressing back there ends it
        // with CANCEL.
        screen.onBackPressed();
        assertEquals(PirayaActivity.CANCEL, shadowOf(screen).getResultCode());
    }

    @Test
    public void guestClaimsTheAccountWithFacebook() throws Exception {
        App.signInAsGuest();
        String guestId = PirayaSDK.getUser().getUserId();
        // The cached token is what the claim sends as the credential key, as checked below.
        TokenCache.put(App.game, "fb-token-claim");
        openInGame();
        click(R.id.btnFacebookClaim);
        // Only non-guests get the support row, so its appearance marks the claim as done.
        Device.waitFor(() -> shown(R.id.btnInGameSupport));
        // A claim keeps the guest's user id and changes only the account type and connections.
        assertEquals(guestId, PirayaSDK.getUser().getUserId());
        assertFalse(PirayaSDK.getUser().isGuest());
        assertTrue(PirayaSDK.getUser().getConnections().hasFacebook());
        JSONObject credentials = Backend.piraya("User.Accounts.transform").get(0).getJSONObject("params").getJSONObject("credentials");
        assertEquals("FB", credentials.getString("connector"));
        assertEquals("fb-token-claim", credentials.getString("key"));
    }

    @Test
    public void guestClaimsWithGooglePlusOrOpensTheEmailTransfer() throws Exception {
        App.signInAsGuest();
        openInGame();
        // The transfer button opens the email registration form; back returns to the in-game
        // screen before the second claim path runs.
        click(R.id.btnInGameTransfer);
        assertTrue(shown(R.id.etRegistrationPasswordRetype));
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        click(R.id.btnGoogleClaim);
        Device.waitFor(() -> !PirayaSDK.getUser().isGuest());
        assertTrue(PirayaSDK.getUser().getConnections().hasGooglePlus());
        assertEquals("GP", Backend.piraya("User.Accounts.transform").get(0).getJSONObject("params")
                .getJSONObject("credentials").getString("connector"));
        // Once the account is claimed through Google, the screen offers to attach Facebook.
        assertTrue(shown(R.id.btnAttacheFacebook));
    }

    @Test
    public void registeredUserAttachesFacebookUnlessItIsTaken() throws Exception {
        // Logging in with this token before the registration binds that Facebook account to
        // another player, which the first attach attempt then runs into.
        Backend.rpc("auth/", "Auth.Accounts.login", new JSONObject().put("credentials",
                new JSONObject().put("connector", "FB").put("key", "fb-token-taken")));
        Backend.register("rex@dino.example", "roar123");
        PirayaActivity start = App.open();
        start.findViewById(R.id.btnStartLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.EditText) start.findViewById(R.id.etLoginEmail)).setText("rex@dino.example");
        ((android.widget.EditText) start.findViewById(R.id.etLoginPassword)).setText("roar123");
        start.findViewById(R.id.btnLoginContinue).performClick();
        App.finish(start);

        openInGame();
        assertTrue(shown(R.id.btnInGameSupport));
        TokenCache.put(App.game, "fb-token-taken");
        click(R.id.btnAttacheFacebook);
        assertEquals("Linking failed: This Facebook account is already connected to another player.", App.dialogMessage());

        // Logs out so the next attach starts again with the new cached token.
        com.rennovia.sdk.helper.FacebookHelper.logout();
        TokenCache.put(App.game, "fb-token-rex");
        click(R.id.btnAttacheFacebook);
        Device.waitFor(() -> !shown(R.id.btnAttacheFacebook));
        Device.waitFor(() -> !shown(R.id.btnAttacheFacebook));
        assertTrue(PirayaSDK.getUser().getConnections().hasFacebook());
        assertTrue(shown(R.id.btnInGameSupport));
    }

    @Test
    public void socialLinksOpenTheirPagesAndSupportOpensTheFaqs() throws Exception {
        // The token is cached on the application, because no activity exists yet.
        TokenCache.put(org.robolectric.RuntimeEnvironment.getApplication(), "fb-token-rex");
        PirayaActivity start = App.open();
        start.findViewById(R.id.btnFacebookLogin).performClick();
        App.finish(start);
        openInGame();
        click(R.id.btnInGameFacebook);
        // Each click queues one started activity, and getNextStartedActivity returns them in
        // order.
        assertEquals("https://www.facebook.com/dinoonfire", shadowOf(screen).getNextStartedActivity().getDataString());
        click(R.id.btnInGameTwitter);
        Intent twitter = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertEquals("https://twitter.com/dinoonfire", twitter.getDataString());
        click(R.id.btnInGameSupport);
        assertEquals("FAQs", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // With an unparseable Twitter URL in the settings, the next in-game screen hides that
        // button and keeps the Facebook one.
        PirayaSDK.init(PirayaSDK.getSettings().setTwitterUrl("not a url"));
        openInGame();
        assertFalse(shown(R.id.btnInGameTwitter));
        assertTrue(shown(R.id.btnInGameFacebook));
    }
}
