// Stand-in for the NetEase UniSDK (not served), which does sign-in and billing: init needs the
// context given to init(Context); login signs in one local account; an order check never finds
// a payment, so a registered product comes back unpaid. Each call is logged under "SdkMgr" and
// answers its listener on the main thread.
package com.netease.ntunisdk.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SdkMgr {
    private static final SdkMgr inst = new SdkMgr();
    private static final String TAG = "SdkMgr";

    private Context context;
    private final Map<String, String> props = new HashMap<String, String>();
    private OnLoginDoneListener loginListener;
    private OnLogoutDoneListener logoutListener;
    private OnOrderCheckListener orderListener;
    private OnContinueListener continueListener;
    private OnExitListener exitListener;
    private boolean loggedIn;

    public static void init(Context context) {
        inst.context = context;
    }

    public static SdkMgr getInst() {
        return inst;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void setDebugMode(boolean debug) {
        Log.i(TAG, "setDebugMode(" + debug + ")");
    }

    public void ntInit(final OnFinishInitListener listener) {
        Log.i(TAG, "ntInit");
        post(new Runnable() {
            public void run() {
                listener.finishInit(context != null ? 0 : 1);
            }
        });
    }

    /**
     * The threadMode argument is dropped in this stub, which posts every callback to the main
     * looper, whereas the UniSDK uses it to choose the thread its listener is called on.
     */
    public void setLoginListener(OnLoginDoneListener l, int threadMode) {
        loginListener = l;
    }

    public void setLogoutListener(OnLogoutDoneListener l, int threadMode) {
        logoutListener = l;
    }

    public void setOrderListener(OnOrderCheckListener l, int threadMode) {
        orderListener = l;
    }

    public void setContinueListener(OnContinueListener l, int threadMode) {
        continueListener = l;
    }

    public void setExitListener(OnExitListener l, int threadMode) {
        exitListener = l;
    }

    public void ntLogin() {
        Log.i(TAG, "ntLogin");
        post(new Runnable() {
            public void run() {
                int code = 1;
                if (context != null) {
                    loggedIn = true;
                    props.put("USERINFO_UID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                    code = 0;
                }
                if (loginListener != null) loginListener.loginDone(code);
            }
        });
    }

    public void ntLogout() {
        Log.i(TAG, "ntLogout");
        post(new Runnable() {
            public void run() {
                loggedIn = false;
                props.remove("USERINFO_UID");
                if (logoutListener != null) logoutListener.logoutDone(0);
            }
        });
    }

    public boolean hasLogin() {
        return loggedIn;
    }

    public void ntCheckOrder(final OrderInfo orderInfo) {
        Log.i(TAG, "ntCheckOrder " + orderInfo.getProductId());
        post(new Runnable() {
            public void run() {
                orderInfo.setOrderStatus(OrderInfo.products.containsKey(orderInfo.getProductId())
                        ? OrderInfo.OS_NOT_PAY : OrderInfo.OS_SDK_CHECK_ERROR);
                if (orderListener != null) orderListener.orderCheckDone(orderInfo);
            }
        });
    }

    /**
     * This stub only logs and answers no listener, while the UniSDK opens its account manager
     * screen here.
     */
    public void ntOpenManager() {
        Log.i(TAG, "ntOpenManager");
    }

    public void ntSetFloatBtnVisible(boolean visible) {
        Log.i(TAG, "ntSetFloatBtnVisible(" + visible + ")");
    }

    public void ntOpenPauseView() {
        Log.i(TAG, "ntOpenPauseView");
        post(new Runnable() {
            public void run() {
                if (continueListener != null) continueListener.continueDone();
            }
        });
    }

    public void ntOpenExitView() {
        Log.i(TAG, "ntOpenExitView");
        post(new Runnable() {
            public void run() {
                if (exitListener != null) exitListener.exitDone();
            }
        });
    }

    public void exit() {
        Log.i(TAG, "exit");
    }

    public String getPropStr(String key) {
        return props.get(key);
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
    }

    public int getPropInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(props.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setPropInt(String key, int value) {
        props.put(key, String.valueOf(value));
    }

    public String getChannel() {
        return props.containsKey("CHANNEL") ? props.get("CHANNEL") : "netease";
    }

    public String getAppChannel() {
        return props.containsKey("APP_CHANNEL") ? props.get("APP_CHANNEL") : getChannel();
    }

    public String getPlatform() {
        return "ad";
    }
}
