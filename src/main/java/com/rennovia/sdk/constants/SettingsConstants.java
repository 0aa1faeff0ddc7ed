/*
 * Collects fixed strings, flags and limits: log settings, staging and live API base URLs with
 * per-area path suffixes, JSON field names, password rules, session and storage key strings and an
 * activity extra name. All are static final constants, so nothing here changes at run time.
 */
package com.rennovia.sdk.constants;

public class SettingsConstants
{
    public static final String LOG_TAG = "ExampleSDK";
    /**
     * Being compile-time boolean constants, these fix at build time which guarded branches run,
     * and classes that read them must be recompiled after a change.
     */
    public static final boolean LOG_ENABLED = true;
    public static final boolean DIALOG360SDK_ENABLED = false;

    public static final String URL_AUTH = "auth/";
    public static final String URL_USER = "user/";
    public static final String URL_OFFERWALL = "offerwall/";
    public static final String URL_OVERLAY = "overlay/";

    /**
     * Both base URLs end in a slash and each area suffix ends in one, so appending directly gives
     * paths such as .../api/v2/auth/ without doubled or missing separators.
     */
    public static final String URL_API_STAGE = "https://stage-service.sdk.example/api/v2/";
    public static final String URL_API_LIVE = "https://api.sdk.example/api/v2/";

    public static final String J_F_METHOD = "method";
    public static final String J_F_PARAMS = "params";

    public static final String J_F_KEY = "key";
    public static final String J_F_SECRET = "secret";

    public static final String J_F_CONNECTOR = "connector";
    public static final String J_F_APIKEY = "apiKey";
    public static final String J_F_CREDENTIALS = "credentials";

    public final static String J_F_EP = "EP";
    public final static String J_F_EMAIL = "email";

    public final static String J_F_FB = "FB";
    public final static String J_F_FACEBOOKTOKEN = "facebookAccessToken";
    public final static String J_F_GP = "GP";
    public final static String J_F_ACCESSTOKEN = "accessToken";

    public final static String J_F_ID = "id";

    // ==========================
    // Password
    // ==========================
    public static final int PASSWORD_MIN_LENGTH = 6;
    public static final int PASSWORD_MAX_LENGTH = 30;
    public static final String PASSWORD_ALLOWED_CHARS = " 1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%^&*+=-_?:;|";
    /**
     * The regex accepts the same characters as PASSWORD_ALLOWED_CHARS but, because of the *
     * quantifier, also matches an empty string, so length must be checked against the min and max
     * separately.
     */
    public static final String PATTERN_PASSWORD_ALLOWED_CHARS = "^[ 0-9a-zA-Z!\\@\\#\\$\\%\\^\\&\\*\\+\\=\\-\\_\\?\\:\\;\\|]*$";

    // ==================================================
    // SESSION SETTINGS
    // ==================================================
    public static final String PREFERENCES_NAME = "sharedPreferences";
    public static final String SESSION_TYPE = "session_type";
    public static final String SESSION_USERID = "session_userid";
    public static final String SESSION_SIGN = "session_sign";

    // ==================================================
    // DATA STORAGE
    // ==================================================
    public static final String USER = "user_object";


    // ==================================================
    // ACTIVITY SETTINGS
    // ==================================================
    public static final String EXTRA_START_TYPE = "startType";
}
