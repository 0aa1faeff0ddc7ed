/*
 * Exposes static entry points to the SdkMgr singleton and hands SDK results back to native code.
 * ntInitDebugMode reads the debug flag from an asset file, and ntInit starts SDK initialisation.
 * When initialisation finishes, the AdvanceDino object given to setAdvanceDino is registered as
 * the login, logout, order, continue and exit listener, and the result code is passed to the
 * native onFinishInit through the Cocos2dx GL view. initState records the init outcome and gates
 * order checks, while most other methods pass straight through to SdkMgr.
 */
package com.netease.unisdk;

import android.content.Context;
import android.util.Log;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.rennovia.dinoonfire.AdvanceDino;

import java.io.InputStream;
import java.util.Properties;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class NtUniSdkWrapper {
    /**
     * Holds 1 while ntInit is pending or after it failed, and 0 after it succeeded; because it
     * starts at 0, order checks are also forwarded before ntInit is called.
     */
    public static int initState = 0;
    private static AdvanceDino advanceDino = null;

    /**
     * Must be called before ntInit's callback fires, because the listeners are registered with
     * whatever object this field holds at that moment.
     */
    public static void setAdvanceDino(AdvanceDino advanceDino) {
        NtUniSdkWrapper.advanceDino = advanceDino;
    }

    public static void regProduct(String productId, String productName, float price, int quantifier) {
        OrderInfo.regProduct(productId, productName, price, quantifier);
    }

    public static void ntInitDebugMode(Context act) {
        Properties properties = new Properties();
        try {
            // Any exception while opening or parsing the asset, such as a missing file, leaves
            // debug mode off.
            InputStream inputStream = act.getAssets().open("gameConfig.properties");
            try {
                properties.load(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            Log.e("NtUniSdk", "gameConfig.properties not found, DebugMode = false");
            SdkMgr.getInst().setDebugMode(false);
            return;
        }
        String is_debug = properties.getProperty("debug", "false");
        // Only a value equal to "true" in any letter case turns debug mode on: "TRUE" gives true,
        // while "yes" or a missing key, which defaults to "false", gives false.
        boolean flag = is_debug.equalsIgnoreCase("true");
        Log.e("NtUniSdk", "gameConfig.properties debug = " + is_debug + " DebugMode = " + flag);
        SdkMgr.getInst().setDebugMode(flag);
    }

    public static void ntInit() {
        initState = 1;
        SdkMgr.getInst().ntInit(new OnFinishInitListener() {
            @Override
            public void finishInit(final int code) {
                Log.e("NtUniSdk finishInit", "NtUniSdk finishInit");
                if (code == 0) {
                    NtUniSdkWrapper.initState = 0;
                    SdkMgr.getInst().setLoginListener(NtUniSdkWrapper.advanceDino, 2);
                    SdkMgr.getInst().setLogoutListener(NtUniSdkWrapper.advanceDino, 2);
                    SdkMgr.getInst().setOrderListener(NtUniSdkWrapper.advanceDino, 2);
                    SdkMgr.getInst().setContinueListener(NtUniSdkWrapper.advanceDino, 2);
                    SdkMgr.getInst().setExitListener(NtUniSdkWrapper.advanceDino, 2);
                } else {
                    NtUniSdkWrapper.initState = 1;
                    Log.e("NtUniSdk", "init SDK fail!!!");
                }
                // The native callback is queued on the Cocos2dx GL view's event queue rather than
                // called directly here, and it runs for success and failure alike.
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        NtUniSdkWrapper.onFinishInit(code);
                    }
                });
            }
        });
    }

    public static void ntLogin(int threadMode) {
        Log.e("NtUniSdk", "ntLogin");
        SdkMgr.getInst().ntLogin();
    }

    public static void ntCheckOrder(OrderInfo orderInfo, int threadMode) {
        Log.e("NtUniSdk", "ntCheckOrder called");
        // Orders are passed to the SDK only when initState is 0; otherwise this method does
        // nothing.
        if (initState == 0) {
            SdkMgr.getInst().ntCheckOrder(orderInfo);
        }
    }

    public static void ntLogout(int threadMode) {
        Log.e("NtUniSdk", "ntLogout");
        SdkMgr.getInst().ntLogout();
    }

    public static void ntOpenManager() {
        Log.e("NtUniSdk", "ntOpenManager");
        SdkMgr.getInst().ntOpenManager();
    }

    public static void ntSetFloatBtnVisible(boolean isVisible) {
        SdkMgr.getInst().ntSetFloatBtnVisible(isVisible);
    }

    public static void ntOpenPauseView(int threadMode) {
        Log.e("NtUniSdk", "ntOpenManager");
        SdkMgr.getInst().ntOpenPauseView();
    }

    public static void ntOpenExitView(int threadMode) {
        Log.e("NtUniSdk", "ntOpenExitView");
        SdkMgr.getInst().ntOpenExitView();
    }

    public static String getPropStr(String key) {
        return SdkMgr.getInst().getPropStr(key);
    }

    public static void setPropStr(String key, String value) {
        SdkMgr.getInst().setPropStr(key, value);
    }

    public static int getPropInt(String key) {
        // Passes -1 as the default, so a missing key reads as -1.
        return SdkMgr.getInst().getPropInt(key, -1);
    }

    public static void setPropInt(String key, int value) {
        SdkMgr.getInst().setPropInt(key, value);
    }

    public static boolean hasLogin() {
        return SdkMgr.getInst().hasLogin();
    }

    public static String getChannel() {
        return SdkMgr.getInst().getChannel();
    }

    public static String getAppChannel() {
        return SdkMgr.getInst().getAppChannel();
    }

    public static String getPlatform() {
        return SdkMgr.getInst().getPlatform();
    }

    public static void exit() {
        SdkMgr.getInst().exit();
    }

    /**
     * These methods are implemented in native code; onLoginDone and onOrderCheckDone are public,
     * so code outside this class can invoke them.
     */
    private static native void onContinueDone();

    private static native void onExitDone();

    private static native void onFinishInit(int code);

    public static native void onLoginDone(int code);

    private static native void onLogoutDone(int code);

    public static native void onOrderCheckDone(OrderInfo orderInfo);
}
