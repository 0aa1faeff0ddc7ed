/*
 * Writes SDK messages to the Android log under one fixed tag; only debug messages are dropped
 * unless debug mode is on.
 */
package com.rennovia.sdk.logging;

import android.util.Log;

import com.rennovia.sdk.sdk.PirayaSDK;

public class CustomLog
{   
    public static void l(String message) {
    	  Log.v("PirayaSDK", message);
    }
    
    public static void d(String message) {
        // The flag is read on every call, so switching debug mode applies to the next message.
        if(PirayaSDK.getIsDebugMode()) {
        	Log.d("PirayaSDK", message);
        }
    }

    public static void w(String message) {
    	Log.w("PirayaSDK", message);
    }

    public static void e(String message) {
    	Log.e("PirayaSDK", message);
    }
    
}
