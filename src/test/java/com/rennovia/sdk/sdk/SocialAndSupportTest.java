/*
 * Covers the PirayaSDK calls a Facebook player uses: the invite dialog with its share apps, the
 * Facebook requests dialog, the support conversation and FAQs, the rate dialog, the Helpshift push
 * receiver and the calls that fetch the Facebook token, friends and user details. Before each test
 * the player signs in through the Facebook button on the start screen, with a token placed in the
 * Facebook SDK's cache by TokenCache so that the session opens without the login UI. Share apps
 * exist only as resolve entries registered with Robolectric's package manager, and results are
 * read from the dialogs, notifications and logs the calls leave behind.
 */
package com.rennovia.sdk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;

import com.facebook.TokenCache;
import com.facebook.widget.WebDialog;
import com.rennovia.dinoonfire.App;
import com.rennovia.dinoonfire.Backend;
import com.rennovia.dinoonfire.Device;
import com.rennovia.sdk.PirayaActivity;
import com.rennovia.sdk.R;
import com.rennovia.sdk.helper.FacebookHelper;
import com.rennovia.sdk.models.FacebookUserModel;
import com.rennovia.sdk.models.PirayaUserModel;
import com.rennovia.sdk.models.SharedUserDataModel;
import com.rennovia.sdk.receivers.HelpshiftGcmBroadcastReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Invites, support and the Facebook data calls of PirayaSDK, for a player signed in with Facebook. */
@RunWith(RobolectricTestRunner.class)
public class SocialAndSupportTest {

    /**
     * Logs out first so the button opens a session from the freshly cached token for rex;
     * App.finish then hands the start screen's result to the game.
     */
    @Before
    public void signInWithFacebook() throws Exception {
        Backend.reset();
        FacebookHelper.logout();
        TokenCache.put(RuntimeEnvironment.getApplication(), "fb-token-rex");
        PirayaActivity start = App.open();
        start.findViewById(R.id.btnFacebookLogin).performClick();
        App.finish(start);
    }

    /**
     * Registers an activity named after the package as a handler of text/plain ACTION_SEND, so a
     * query for share apps finds it, labelled with the package name.
     */
    private static void installShareApp(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.nonLocalizedLabel = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    @Test
    public void inviteFriendsListsFacebookAndTheAllowedShareApps() throws Exception {
        // Two share apps are registered, but the list must hold only the Facebook row and
        // WhatsApp, so the notes app is left out.
        installShareApp("com.whatsapp");
        installShareApp("com.example.notes");
        // A null title must end in a NullPointerException.
        try {
            PirayaSDK.startInviteFriendsDialog(App.game, null, "Play with me", "Dino", Color.WHITE, Color.BLACK);
            fail("a null title throws");
        } catch (NullPointerException expected) {
        }
        PirayaSDK.startInviteFriendsDialog(App.game, "Invite", "Play with me", "Dino", Color.WHITE, Color.BLACK);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.listViewInviteFriends);
        assertEquals("the Facebook row and WhatsApp", 2, list.getAdapter().getCount());

        // Row 1 is WhatsApp, after the Facebook row at 0; its share intent targets that package
        // with the message as text and the third argument as subject.
        shadowOf(list).performItemClick(1);
        Intent share = shadowOf(App.game).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("Play with me", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Dino", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void facebookInviteShowsTheRequestsDialog() {
        PirayaSDK.startFacebookInviteDialog(App.game, "Join my herd");
        // The requests dialog appears only after the main looper runs, so it is idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void supportSharesTheUserDataAndRatingReportsTheAction() throws Exception {
        // The expected tags come from the server id, the language and the paid flag; the
        // conversation text also carries the player's guid and fb: 1 for the Facebook sign-in.
        PirayaSDK.setSharedUserData(new SharedUserDataModel(new SharedUserDataBuilder().setServerId("s1")
                .setLanguage("en").setPaidUser(true).setLevel("7").setUsername("rex").setCharacterId("c9")));
        // Here the conversation shows as an alert dialog whose message holds the data handed to
        // support.
        PirayaSDK.showSupportConversation(App.game);
        String conversation = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(conversation, conversation.contains("hs-tags: [s1, en, paidUser]"));
        assertTrue(conversation, conversation.contains("guid: " + PirayaSDK.getUser().getUserId()));
        assertTrue(conversation, conversation.contains("fb: 1"));

        PirayaSDK.showSupportFAQs(App.game);
        assertEquals("FAQs", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Debug mode makes the SDK log the rate dialog's outcome under the PirayaSDK tag, where
        // the negative button is reported as CLOSE; it is switched off at the end so the following
        // tests start without it.
        PirayaSDK.setIsDebugMode(true);
        PirayaSDK.showRateAppDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PirayaSDK")) {
            reported |= item.msg.equals("showRateAppDialog: CLOSE");
        }
        assertTrue(reported);
        PirayaSDK.setIsDebugMode(false);
    }

    @Test
    public void helpshiftReceiverPassesOnlyHelpshiftPushes() {
        // Only an intent whose origin extra is helpshift yields a notification; the other push
        // leaves the count at 0.
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        new HelpshiftGcmBroadcastReceiver().onReceive(app, new Intent().putExtra("origin", "other").putExtra("alert", "x"));
        assertEquals(0, shadowOf(notifications).size());
        new HelpshiftGcmBroadcastReceiver().onReceive(app, new Intent().putExtra("origin", "helpshift").putExtra("alert", "We replied"));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void facebookDataCallsDeliverTheServersAnswers() throws Exception {
        // Logs in two more players with their Facebook tokens, then rex again, before the friends
        // call, which must return two friends.
        for (String friend : new String[] {"fb-token-ptero", "fb-token-stego"}) {
            Backend.rpc("auth/", "Auth.Accounts.login", new JSONObject().put("credentials",
                    new JSONObject().put("connector", "FB").put("key", friend)));
        }
        Backend.rpc("auth/", "Auth.Accounts.login", new JSONObject().put("credentials",
                new JSONObject().put("connector", "FB").put("key", "fb-token-rex")));
        // The local Facebook session is closed, and the token for rex must still be delivered.
        FacebookHelper.logout();
        final List<Object> answers = new ArrayList<Object>();
        PirayaSDK.getFacebookAccessToken(answers::add);
        Device.waitFor(() -> answers.size() == 1);
        assertEquals("fb-token-rex", answers.get(0));

        // Friends and user info are requested together and may answer in either order, so each
        // answer is picked out by its type.
        PirayaSDK.getFacebookFriends(answers::add);
        PirayaSDK.getUserInfo(answers::add);
        Device.waitFor(() -> answers.size() == 3);
        ArrayList<?> friends = (ArrayList<?>) (answers.get(1) instanceof ArrayList ? answers.get(1) : answers.get(2));
        PirayaUserModel me = (PirayaUserModel) (answers.get(1) instanceof PirayaUserModel ? answers.get(1) : answers.get(2));
        assertEquals(2, friends.size());
        assertNotNull(((FacebookUserModel) friends.get(0)).getName());
        assertEquals(PirayaSDK.getUser().getUserId(), me.getUserId());
        // The user details request must send the token for rex as accessToken.
        assertEquals("fb-token-rex", Backend.piraya("User.Details.getData").get(0).getJSONObject("params").getString("accessToken"));
    }
}
