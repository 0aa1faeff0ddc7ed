package de.d360.android.sdk.v2.utils;

import android.util.Log;

/**
 * Log methods to print out messages
 *
 */
public class D360Log {

    /**
     * Tag for merchant logs
     */
    public static final String LOG_INTEGRATOR = "sdkvendor";
    /**
     * Tag for development logs
     */
    public static final String LOG_DEVELOPMENT = "D360SDK";
    /**
     * Constant for enabling and disabling logging
     */
    public static Boolean DEBUG = false;

    /**
     * Log function for information messages
     *
     * @param message The log/info message
     */
    public static void i(String message) {
        // Calls without a tag use LOG_DEVELOPMENT.
        i(D360Log.LOG_DEVELOPMENT, message);
    }

    /**
     * Log function for information messages with tag
     *
     * @param tag     The log/info tag
     * @param message The log/info message
     */
    public static void i(String tag, String message) {
        // All output, errors included, is gated on DEBUG, which defaults to false. DEBUG is a
        // boxed Boolean, so setting it to null makes every call throw on unboxing.
        if (D360Log.DEBUG) {
            Log.i(tag, message);
        }
    }

    /**
     * Log function for debug messages
     *
     * @param message The debug message
     */
    public static void d(String message) {
        d(D360Log.LOG_DEVELOPMENT, message);
    }

    /**
     * Log function for debug messages with tag
     *
     * @param tag     The debug tag
     * @param message The debug message
     */
    public static void d(String tag, String message) {
        if (D360Log.DEBUG) {
            Log.d(tag, message);
        }
    }

    /**
     * Log function for error messages
     *
     * @param message The error message
     */
    public static void e(String message) {
        e(D360Log.LOG_DEVELOPMENT, message);
    }

    /**
     * Log function for error messages with tag
     *
     * @param tag     The error tag
     * @param message The error message
     */
    public static void e(String tag, String message) {
        if (D360Log.DEBUG) {
            Log.e(tag, message);
        }
    }

    /**
     * Log function for verbose messages
     *
     * @param message The verbose message
     */
    public static void v(String message) {
        v(D360Log.LOG_DEVELOPMENT, message);
    }

    /**
     * Log function for verbose messages with tag
     *
     * @param tag     The verbose tag
     * @param message The verbose message
     */
    public static void v(String tag, String message) {
        if (D360Log.DEBUG) {
            Log.v(tag, message);
        }
    }

    /**
     * Log function for warning messages
     *
     * @param message The warning message
     */
    public static void w(String message) {
        w(D360Log.LOG_DEVELOPMENT, message);
    }
    
    /**
     * Log function for warning messages with tag
     *
     * @param tag The warning tag
     * @param message The warning message
     */
    public static void w(String tag, String message) {
        if (D360Log.DEBUG) {
            Log.w(tag, message);
        }
    }

    /**
     * Method that handles exceptions with logging
     * @param e Exception
     */
    public static void handleException(Exception e) {
        // Logs the exception class with its cause, then one line per stack frame. Nothing is
        // logged unless DEBUG is on.
        if (D360Log.DEBUG) {
            String prefix = e.getClass().getName();

            D360Log.e(prefix + " cause: " + e.getCause());

            StackTraceElement[] stackElements = e.getStackTrace();
            for (StackTraceElement element : stackElements) {
                D360Log.e(prefix + ": " + element.toString());
            }
        }
    }
}
