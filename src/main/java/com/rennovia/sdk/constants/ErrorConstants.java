/*
 * Defines integer error codes as seven category bases, each a multiple of 1000, and one nested
 * class per category whose codes are its base plus a small offset. Every value is a compile-time
 * constant, so it can serve as a switch case label and is copied into referencing classes when
 * they compile; changing a number means recompiling those classes too. TrackingConstants gives
 * many of these numbers string labels.
 */
package com.rennovia.sdk.constants;

public class ErrorConstants
{
    /*
        ==============================
            Reserved Codes
        ==============================

        First Digits of error
        - custom error 0
        - auth error: 1***
        - internal: 2***
        - facebook: 3***
        - google+: 4***
        - offerwall: 6***
        - overlay: 8***
     */
    public static final int CUSTOM_ERROR = 0;
    /**
     * The category digit can be recovered with integer division, e.g. 1201 / 1000 = 1 for auth and
     * 8004 / 1000 = 8 for overlay; no base is defined for 5000 or 7000.
     */
    public static final int AUTH_ERROR = 1000;
    public static final int INTERNAL_ERROR = 2000;
    public static final int FACEBOOK_ERROR = 3000;
    public static final int GOOGLE_ERROR = 4000;
    public static final int OFFERWALL_ERROR = 6000;
    public static final int OVERLAY_ERROR = 8000;


    /*
        ==============================
                 CUSTOM
        ==============================
     */
    public static final class Custom
    {
        /**
         * NO_INTERNET equals CUSTOM_ERROR itself rather than the base plus an offset, so the only
         * custom code is 0.
         */
        public static final int NO_INTERNET = 0;
    }


    /*
        ==============================
                 AUTH ERRORS
        ==============================
     */
    public static final class Auth
    {
        /**
         * Offsets run 1 to 11 for general auth checks, so INVALID_CONNECTOR is 1000 + 1 = 1001;
         * later blocks start at offsets 100, 200, 300, 400 and 500, leaving gaps for new codes in
         * each.
         */
        public static final int INVALID_CONNECTOR = AUTH_ERROR + 1;
        public static final int MISSING_CREDENTIALS = AUTH_ERROR + 2;
        public static final int INVALID_API_KEY = AUTH_ERROR + 3;
        public static final int API_KEY_NOT_FOUND = AUTH_ERROR + 4;
        public static final int INVALID_EMAIL = AUTH_ERROR + 5;
        public static final int INVALID_PASSWORD = AUTH_ERROR + 6;
        public static final int MISSING_ACCESS_TOKEN = AUTH_ERROR + 7;
        public static final int MISSING_GP_REFRESH_TOKEN = AUTH_ERROR + 8;
        public static final int MISSING_SIGNED_REQUEST = AUTH_ERROR + 9;
        public static final int AUTHENTICATED_USER_DOES_NOT_EXIST = AUTH_ERROR + 10;
        public static final int MISSING_GAME_APIKEY = AUTH_ERROR + 11;
        // registration
        public static final int REGISTRATION_EMAIL_EXISTS = AUTH_ERROR + 100;
        // login
        public static final int LOGIN_ACCOUNT_NOT_FOUND = AUTH_ERROR + 200;
        /**
         * LOGIN_INVALID_PASSWORD (1201) is a different number from INVALID_PASSWORD (1006) even
         * though the names overlap, so comparing against one will not match the other.
         */
        public static final int LOGIN_INVALID_PASSWORD = AUTH_ERROR + 201;
        // transform guest to user
        public static final int TRANSFORM_CURRENT_USER_IS_NOT_GUEST = AUTH_ERROR + 300;
        public static final int TRANSFORM_UNABLE_TO_LOAD_GAME_DATA = AUTH_ERROR + 301;
        public static final int TRANSFORM_UNABLE_TO_CREATE_NEW_USER = AUTH_ERROR + 302;
        public static final int TRANSFORM_UNABLE_TO_LOAD_GUEST = AUTH_ERROR + 303;
        public static final int TRANSFORM_UNABLE_TO_REMOVE_GUEST_ACCOUNT = AUTH_ERROR + 304;
        public static final int TRANSFORM_UNABLE_AS_EMAIL_EXISTS = AUTH_ERROR + 305;
        public static final int TRANSFORM_FACEBOOK_IS_ALREADY_CONNECTED_FOR_THIS_GAME = AUTH_ERROR + 306;
        public static final int TRANSFORM_GPLUS_IS_ALREADY_CONNECTED_FOR_THIS_GAME = AUTH_ERROR + 307;
        /**
         * TRANSFORM_PASSWORD_MISMATCH is 1308, the last of nine transform codes starting at 1300.
         */
        public static final int TRANSFORM_PASSWORD_MISMATCH = AUTH_ERROR + 308;

        // password reset
        public static final int PASSWORD_RESET_UNKNOWN_EMAIL = AUTH_ERROR + 400;
        public static final int PASSWORD_RESET_NO_GAME_RELATION = AUTH_ERROR + 401;
        public static final int PASSWORD_RESET_PASSWORDS_DONT_MATCH = AUTH_ERROR + 402;
        public static final int PASSWORD_RESET_UNKNOWN_TOKEN = AUTH_ERROR + 403;
        // ATTACH FACEBOOK
        public static final int ATTACH_TO_USER_FACEBOOK_ACCOUNT_CONNECTED_TO_ANOTHER_USER = AUTH_ERROR + 500;
        /**
         * At 1501 this is the highest auth code, far below INTERNAL_ERROR, so no auth offset
         * reaches the 2000 range.
         */
        public static final int ATTACH_TO_USER_USER_HAS_ALREADY_CONNECTED_FACEBOOK_ACCOUNT = AUTH_ERROR + 501;

    }

    /*
        ==============================
             INTERNAL ERRORS
        ==============================
     */
    public static final class Internal
    {
        /**
         * Internal codes run from 2001 to 2013 in one sequence with no gaps.
         */
        public static final int DB_USER_CREATION_FAIL = INTERNAL_ERROR + 1;
        public static final int DB_USER_GAME_RELATION_FAILED = INTERNAL_ERROR + 2;
        public static final int DB_USER_AUTH_RELATION_FAILED = INTERNAL_ERROR + 3;
        public static final int PASSWORD_HASH_CREATION_FAILED = INTERNAL_ERROR + 4;
        public static final int ACCESS_TOKEN_HAS_NO_DATA = INTERNAL_ERROR + 5;
        public static final int USER_MISSING_DATA = INTERNAL_ERROR + 6;
        public static final int DB_PASSWORD_RESET_CREATION_FAILED = INTERNAL_ERROR + 7;
        public static final int PASSWORD_RESET_EMAIL_FAILED_TO_SEND = INTERNAL_ERROR + 8;
        public static final int DB_NEW_PASSWORD_CREATION_FAILED = INTERNAL_ERROR + 9;
        public static final int DB_UPDATE_USER_PASSWORD_RESET_FAILED = INTERNAL_ERROR + 10;
        public static final int USER_CONNECTION_DATA_INVALID_TYPE = INTERNAL_ERROR + 11;

        public static final int MERGE_FAIL_COULD_NOT_UPDATE_USER_GAME = INTERNAL_ERROR + 12;
        public static final int MERGE_FAIL_COULD_NOT_REMOVE_USER_GAME = INTERNAL_ERROR + 13;
    }

    /*
        ==============================
             FACEBOOK ERRORS
        ==============================
     */
    public static final class Facebook
    {
        /**
         * Facebook and Google both declare ERROR_FETCHING_USER_DATA_BY_ACCESS_TOKEN, as 3001 and
         * 4001, so references must name the nested class.
         */
        public static final int ERROR_FETCHING_USER_DATA_BY_ACCESS_TOKEN = FACEBOOK_ERROR + 1;
    }

    /*
        ==============================
             GOOGLE ERRORS
        ==============================
     */
    public static final class Google
    {
        public static final int ERROR_FETCHING_USER_DATA_BY_ACCESS_TOKEN = GOOGLE_ERROR + 1;
    }

    /*
        ==============================
             OFFERWALL ERRORS
        ==============================
     */
    public static final class Offerwall
    {
        /**
         * The offerwall class has a single code, 6000 + 1 = 6001.
         */
        public static final int NO_OFFERS_AVAILABLE = OFFERWALL_ERROR + 1;
    }

    /*
        ==============================
             OVERLAY ERRORS
        ==============================
     */
    public static final class Overlay
    {
        /**
         * Overlay codes run 8001 to 8004; ERROR_SIGNATURE_INVALID is 8000 + 4 = 8004.
         */
        public static final int NO_OVERLAY_AVAILABLE = OVERLAY_ERROR + 1;
        public static final int ERROR_FETCHING_OVERLAY_DATA = OVERLAY_ERROR + 2;
        public static final int ERROR_CONFIRMATION_DATA = OVERLAY_ERROR + 3;
        public static final int ERROR_SIGNATURE_INVALID = OVERLAY_ERROR + 4;
    }

}
