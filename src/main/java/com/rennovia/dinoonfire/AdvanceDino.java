/*
 * Brings the game up in onCreate: it puts the engine's GL view on screen, then starts UniSDK,
 * Google Play Games, the CRM SDK and the Piraya SDK, in that order. Activity results go to GPGUtil
 * first. Only the results it does not claim reach the superclass and the Piraya session log. The
 * UniSDK listener methods either pass login and order-check results on to NtUniSdkWrapper or only
 * log the event.
 */
package com.rennovia.dinoonfire;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.netease.ntunisdk.base.OnContinueListener;
import com.netease.ntunisdk.base.OnExitListener;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.OnLogoutDoneListener;
import com.netease.ntunisdk.base.OnOrderCheckListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.unisdk.GPGUtil;
import com.netease.unisdk.NtUniSdkWrapper;
import com.rennovia.sdk.PirayaActivity;
import com.rennovia.sdk.callbacks.CrmDeeplinkCallback;
import com.rennovia.sdk.callbacks.CrmOverlayCallback;
import com.rennovia.sdk.sdk.PirayaSDK;
import com.rennovia.sdk.sdk.SDKSettings;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import de.d360.android.sdk.v2.D360Sdk;
import de.d360.android.sdk.v2.activities.D360Activity;

/**
 * The game's launcher activity. It shows the engine's view and starts the SDKs: NetEase UniSDK
 * (whose results it hands to the engine), Google Play Games, the Piraya sign-in screen and the
 * CRM SDK, whose lifecycle calls come from D360Activity.
 */
public class AdvanceDino extends D360Activity implements OnLoginDoneListener, OnLogoutDoneListener,
        OnOrderCheckListener, OnContinueListener, OnExitListener {

    private static final String TAG = "AdvanceDino";

    static {
        // The static block runs when the class loads, so the native library is present before
        // onCreate builds the engine's view.
        System.loadLibrary("cocos2djs");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new Cocos2dxGLSurfaceView(this));

        // SdkMgr gets this activity before any wrapper call. The wrapper learns the activity and
        // reads debug mode before ntInit starts init.
        SdkMgr.init(this);
        NtUniSdkWrapper.setAdvanceDino(this);
        NtUniSdkWrapper.ntInitDebugMode(this);
        NtUniSdkWrapper.ntInit();

        // Later activity results reach GPGUtil through getInstance(), not through a reference kept
        // here.
        new GPGUtil().init(this);

        // Both callbacks are set before D360Sdk.start, so they are in place when the SDK starts.
        D360Sdk.setDeeplinkCallback(new CrmDeeplinkCallback(this));
        D360Sdk.setOverlayCallback(new CrmOverlayCallback(this));
        D360Sdk.start(this);

        // The settings are parsed from this activity's XML and given to init before startPiraya
        // opens the Piraya screen.
        PirayaSDK.init(new SDKSettings().parseFromXml(this));
        PirayaSDK.startPiraya(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A true result means GPGUtil owned this request code, so neither the superclass nor the
        // Piraya check sees it.
        if (GPGUtil.getInstance().onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // The log line needs a successful result and an intent that carries a session extra. A
        // cancelled result or a null intent still reaches the superclass but is not logged.
        if (resultCode == RESULT_OK && data != null && data.hasExtra(PirayaActivity.RESULT_SESSION)) {
            Log.i(TAG, "Piraya session " + data.getSerializableExtra(PirayaActivity.RESULT_SESSION)
                    + ", user " + data.getSerializableExtra(PirayaActivity.RESULT_USER));
        }
    }

    @Override
    public void loginDone(int code) {
        // The wrapper reports the code to the engine as onLoginDone.
        NtUniSdkWrapper.onLoginDone(code);
    }

    @Override
    public void orderCheckDone(OrderInfo orderInfo) {
        NtUniSdkWrapper.onOrderCheckDone(orderInfo);
    }

    @Override
    public void logoutDone(int code) {
        Log.i(TAG, "UniSDK logout done: " + code);
    }

    @Override
    public void continueDone() {
        Log.i(TAG, "UniSDK continue");
    }

    @Override
    public void exitDone() {
        Log.i(TAG, "UniSDK exit");
    }
}
