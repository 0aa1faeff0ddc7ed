/*
 * Runs the game's bridges under Robolectric with a fresh AdvanceDino in each test. It checks two
 * kinds of evidence: exact log lines under tags such as SdkMgr, Games, AdvanceDino and YixinSdk,
 * and the engine calls gathered in the system property cocos2djs.calls, one line each. engineCalls
 * runs the main looper before it reads that property, so asynchronous answers are counted.
 * startGame clears the property and then builds the activity.
 */
package com.netease.unisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.rennovia.dinoonfire.AdvanceDino;
import com.rennovia.dinoonfire.Device;
import com.rennovia.dinoonfire.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The game's bridges to UniSDK, Play Games, WeChat and Yixin, with AdvanceDino as the listener. */
@RunWith(RobolectricTestRunner.class)
public class GameGlueTest {
    private AdvanceDino game;

    @Before
    public void startGame() throws Exception {
        // The property keeps collecting across tests in the same JVM. Clearing it first makes the
        // startup's onFinishInit(0) the first line.
        System.clearProperty("cocos2djs.calls");
        Device.install();
        // setup() takes the activity through create, start and resume, so the SDK startup in
        // onCreate has run before each test body.
        game = Robolectric.buildActivity(AdvanceDino.class).setup().get();
    }

    private static String engineCalls() {
        // Idling delivers the callbacks the SDK posted. A property that was never set reads as an
        // empty string.
        shadowOf(Looper.getMainLooper()).idle();
        return System.getProperty("cocos2djs.calls", "");
    }

    private static boolean logged(String tag, String message) {
        // Only an exact match on the whole message counts. A message that merely contains the text
        // does not.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    @Test
    public void initReadsDebugModeAndReportsItsResultToTheEngine() {
        // Startup logged debug mode on, reported init code 0 to the engine and left initState at
        // 0.
        assertTrue(logged("SdkMgr", "setDebugMode(true)"));
        assertEquals("onFinishInit(0)\n", engineCalls());
        assertEquals(0, NtUniSdkWrapper.initState);

        // This context swaps in the system assets, which do not contain gameConfig.properties, so
        // debug mode reads as off.
        NtUniSdkWrapper.ntInitDebugMode(new ContextWrapper(game) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        });
        assertTrue("no gameConfig.properties means off", logged("SdkMgr", "setDebugMode(false)"));

        // After SdkMgr.init(null), ntInit leaves initState at 1. Once the looper runs, the engine
        // gets onFinishInit(1) and the state is still 1.
        SdkMgr.init(null);
        NtUniSdkWrapper.ntInit();
        assertEquals("pending until the SDK answers", 1, NtUniSdkWrapper.initState);
        assertTrue(engineCalls().endsWith("onFinishInit(1)\n"));
        assertEquals(1, NtUniSdkWrapper.initState);
    }

    @Test
    public void loginAndTheOtherCallsReachTheSdkAndTheEngine() {
        // Runs the startup callbacks still queued before login begins.
        engineCalls();
        NtUniSdkWrapper.ntLogin(2);
        assertTrue(engineCalls().contains("onLoginDone(0)"));
        assertTrue(NtUniSdkWrapper.hasLogin());
        // After the looper runs, logout leaves hasLogin false and AdvanceDino's logoutDone logs
        // code 0.
        NtUniSdkWrapper.ntLogout(2);
        engineCalls();
        assertFalse(NtUniSdkWrapper.hasLogin());
        assertTrue(logged("AdvanceDino", "UniSDK logout done: 0"));

        NtUniSdkWrapper.ntOpenManager();
        NtUniSdkWrapper.ntSetFloatBtnVisible(false);
        NtUniSdkWrapper.ntOpenPauseView(2);
        NtUniSdkWrapper.ntOpenExitView(2);
        NtUniSdkWrapper.exit();
        engineCalls();
        // Each call must appear as an SdkMgr log line. The pause view and the exit call must also
        // lead to AdvanceDino's continueDone and exitDone logs.
        for (String call : new String[] {"ntOpenManager", "ntSetFloatBtnVisible(false)", "ntOpenPauseView", "ntOpenExitView", "exit"}) {
            assertTrue(call, logged("SdkMgr", call));
        }
        assertTrue(logged("AdvanceDino", "UniSDK continue"));
        assertTrue(logged("AdvanceDino", "UniSDK exit"));
    }

    @Test
    public void ordersAreDroppedBeforeInitAndComeBackUnpaidAfter() {
        // The product is registered before init. A check made right after ntInit, before the
        // looper has run, is not passed to SdkMgr and gives the engine nothing.
        NtUniSdkWrapper.regProduct("gems100", "100 Gems", 0.99f, 1);
        NtUniSdkWrapper.ntInit();
        NtUniSdkWrapper.ntCheckOrder(new OrderInfo("gems100"), 2);
        assertFalse("init has not finished yet", logged("SdkMgr", "ntCheckOrder gems100"));
        assertFalse(engineCalls().contains("onOrderCheckDone"));

        // The looper ran inside engineCalls, so init has finished and this check comes back to the
        // engine with status OS_NOT_PAY.
        NtUniSdkWrapper.ntCheckOrder(new OrderInfo("gems100"), 2);
        assertTrue(engineCalls().contains("onOrderCheckDone(OrderInfo{gems100, status=" + OrderInfo.OS_NOT_PAY + "})"));
    }

    @Test
    public void propertiesChannelAndPlatform() {
        // An integer property that was never set reads as -1.
        assertEquals(-1, NtUniSdkWrapper.getPropInt("LEVEL"));
        NtUniSdkWrapper.setPropInt("LEVEL", 12);
        assertEquals(12, NtUniSdkWrapper.getPropInt("LEVEL"));
        // Setting CHANNEL also changes getChannel and getAppChannel. The platform stays "ad".
        NtUniSdkWrapper.setPropStr("CHANNEL", "huawei");
        assertEquals("huawei", NtUniSdkWrapper.getPropStr("CHANNEL"));
        assertEquals("huawei", NtUniSdkWrapper.getChannel());
        assertEquals("huawei", NtUniSdkWrapper.getAppChannel());
        assertEquals("ad", NtUniSdkWrapper.getPlatform());
    }

    @Test
    public void playGamesUnlocksOnlyWhenConnected() {
        // An unlock right after GPGDisconnect logs nothing. After the looper has run, the same
        // unlock is logged.
        GPGUtil.getInstance().GPGDisconnect();
        GPGUtil.unlock("CgkI-first-egg");
        assertFalse(logged("Games", "unlock CgkI-first-egg"));
        shadowOf(Looper.getMainLooper()).idle();
        GPGUtil.unlock("CgkI-first-egg");
        assertTrue(logged("Games", "unlock CgkI-first-egg"));
    }

    @Test
    public void signInResultReconnectsOrShowsTheError() {
        GPGUtil gpg = GPGUtil.getInstance();
        // Request code 1 is not GPGUtil's, so it returns false. 9001 is claimed even when
        // cancelled, and it shows the signin_other_error text in a dialog.
        assertFalse(gpg.onActivityResult(1, Activity.RESULT_OK, null));
        assertTrue(gpg.onActivityResult(9001, Activity.RESULT_CANCELED, null));
        assertEquals(game.getString(com.rennovia.dinoonfire.R.string.signin_other_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Empties the list of started activities, so the count below starts from zero.
        countStarted();
        PendingIntent resolution = PendingIntent.getActivity(game, 0, new Intent(game, Activity.class), PendingIntent.FLAG_IMMUTABLE);
        // Two failures in a row start a single resolution. The second failure is ignored while the
        // first resolution is pending.
        gpg.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution));
        gpg.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution));
        assertEquals("one resolution, not two", 1, countStarted());
        // The result for 9001 ends the pending resolution, so the next failure starts a new one
        // with request code 9001.
        gpg.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        gpg.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution));
        ShadowActivity.IntentForResult again = shadowOf(game).getNextStartedActivityForResult();
        assertTrue("a finished sign-in lets the next failure resolve again", again != null && again.requestCode == 9001);
    }

    private int countStarted() {
        // Each call removes one entry from the list, so the loop counts the entries and empties
        // the list.
        int n = 0;
        while (shadowOf(game).getNextStartedActivityForResult() != null) n++;
        return n;
    }

    @Test
    public void weChatShareResultGivesItsToastAndOnlySuccessReachesTheEngine() {
        // With command type 2, error code -2 gives the toast asserted below, finishes the entry
        // activity and sends nothing to the engine.
        Intent cancelled = new Intent(game, WXEntryActivity.class).putExtra("_wxapi_command_type", 2)
                .putExtra("_wxapi_baseresp_errcode", -2);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, cancelled).setup().get();
        assertEquals("取消分享", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
        assertFalse(engineCalls().contains("WeiXinSharedSuccess"));

        // Code 0 with the same command type gives the other toast and WeiXinSharedSuccess(true) in
        // the engine calls.
        Intent shared = new Intent(game, WXEntryActivity.class).putExtra("_wxapi_command_type", 2)
                .putExtra("_wxapi_baseresp_errcode", 0);
        Robolectric.buildActivity(WXEntryActivity.class, shared).setup();
        assertEquals("分享成功了", ShadowToast.getTextOfLatestToast());
        assertTrue(engineCalls().contains("WeiXinSharedSuccess(true)"));

        // Command type 4 leaves the activity open and logs under the tag hujing.
        Intent show = new Intent(game, WXEntryActivity.class).putExtra("_wxapi_command_type", 4);
        assertFalse(Robolectric.buildActivity(WXEntryActivity.class, show).setup().get().isFinishing());
        assertTrue(logged("hujing", "show msg from wx ..."));
    }

    @Test
    public void yixinBroadcastRegistersTheAppId() {
        // The broadcast is limited to the game's package. Once the looper runs, YixinSdk logs
        // registerApp for this action.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("im.yixin.sdk.api.Intent.ACTION_REFRESH_YXAPP")
                .setPackage(game.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("YixinSdk", "registerApp YOUR_YIXIN_APP_ID for im.yixin.sdk.api.Intent.ACTION_REFRESH_YXAPP from null"));
    }
}
