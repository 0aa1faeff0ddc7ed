/*
 * Turns an ErrorModel into a two-element array of localized title and body, picking string
 * resources first by the error's code and then by its subcode. A missing context gives two empty
 * strings. A missing error gives the generic title and body, with no tracking. Any other error is
 * first reported through TrackingHelper, and then the chosen pair is resolved; two empty strings
 * come back when nothing matched, which callers can read as "show nothing".
 */
package com.rennovia.sdk.error;

import android.content.Context;

import com.rennovia.sdk.R;
import com.rennovia.sdk.constants.ErrorConstants;
import com.rennovia.sdk.helper.TrackingHelper;
import com.rennovia.sdk.models.ErrorModel;

public class ErrorHandler {
    /**
     * Index 0 of the result holds the title and index 1 the body. Neither element is null on any
     * path here, because empty strings are used whenever no text applies.
     */
    public static String[] getErrorMessage(Context context, ErrorModel error) {
        String[] message;
        if(context == null)
            message = new String[]{"", ""};
        else if(error == null)
            message = new String[]{context.getString(R.string.Error_generic_title), context.getString(R.string.Error_generic_body)};
        else {
            // -1 means "no resource chosen". Every branch sets both ids together, so testing both
            // at the end is enough to tell whether a message was found.
            int titleResId = -1;
            int bodyResId = -1;
            // Known codes choose their text through a nested switch on the subcode. A known code
            // with an unlisted subcode leaves both ids at -1: for example, a CUSTOM_ERROR with any
            // subcode other than NO_INTERNET yields two empty strings, not the generic message.
            // Only codes missing from this switch fall to the default generic text.
            switch (error.code) {
                // Main codes
                case ErrorConstants.CUSTOM_ERROR: // Device problem
                    switch (error.subcode) {
                        case ErrorConstants.Custom.NO_INTERNET: // Problem with the internet connection
                            titleResId = R.string.Error_no_internet_title;
                            bodyResId = R.string.Error_no_internet_body;
                            break;
                    }
                    break;
                // Stacked case labels fall through to share one pair, so all three bad-credential
                // subcodes show the same login title and bad-credentials body.
                case ErrorConstants.AUTH_ERROR: // User Errors
                    switch (error.subcode) {
                        case ErrorConstants.Auth.LOGIN_INVALID_PASSWORD: // invalid/malformed login data (bad email or password)
                        case ErrorConstants.Auth.INVALID_EMAIL:
                        case ErrorConstants.Auth.INVALID_PASSWORD:
                            titleResId = R.string.Error_login_title;
                            bodyResId = R.string.Error_login_bad_cred;
                            break;
                        case ErrorConstants.Auth.AUTHENTICATED_USER_DOES_NOT_EXIST:
                            titleResId = R.string.Error_login_title;
                            bodyResId = R.string.Error_login_email_inexistant;
                            break;
                        case ErrorConstants.Auth.REGISTRATION_EMAIL_EXISTS: // registration
                            titleResId = R.string.Error_reg_title;
                            bodyResId = R.string.Error_reg_email_used;
                            break;
                        case ErrorConstants.Auth.ATTACH_TO_USER_FACEBOOK_ACCOUNT_CONNECTED_TO_ANOTHER_USER:
                        case ErrorConstants.Auth.TRANSFORM_FACEBOOK_IS_ALREADY_CONNECTED_FOR_THIS_GAME: // user has already connected a facebook account
                            titleResId = R.string.Error_link_title;
                            bodyResId = R.string.Error_link_fb_connected;
                            break;
                        case ErrorConstants.Auth.ATTACH_TO_USER_USER_HAS_ALREADY_CONNECTED_FACEBOOK_ACCOUNT: //link attempt while already connected to a different fb account
                            titleResId = R.string.Error_link_title;
                            bodyResId = R.string.user_has_already_a_connected_facebook_account;
                            break;
                        case ErrorConstants.Auth.TRANSFORM_GPLUS_IS_ALREADY_CONNECTED_FOR_THIS_GAME: // user has already connected a google account
                            titleResId = R.string.Error_link_title;
                            bodyResId = R.string.Error_link_gp_connected;
                            break;
                        // These five guest-conversion failures all map to the same general linking
                        // title and body.
                        case ErrorConstants.Auth.TRANSFORM_CURRENT_USER_IS_NOT_GUEST: // Linking account problem
                        case ErrorConstants.Auth.TRANSFORM_UNABLE_TO_LOAD_GAME_DATA:
                        case ErrorConstants.Auth.TRANSFORM_UNABLE_TO_CREATE_NEW_USER:
                        case ErrorConstants.Auth.TRANSFORM_UNABLE_TO_LOAD_GUEST:
                        case ErrorConstants.Auth.TRANSFORM_UNABLE_TO_REMOVE_GUEST_ACCOUNT:
                            titleResId = R.string.Error_link_title;
                            bodyResId = R.string.Error_link_body;
                            break;
                        case ErrorConstants.Auth.TRANSFORM_UNABLE_AS_EMAIL_EXISTS: //link of email-containing account to an already-registered email
                            titleResId = R.string.Error_link_title;
                            bodyResId = R.string.Error_link_email_used;
                            break;
                        case ErrorConstants.Auth.MISSING_CREDENTIALS: // login data not registered
                            titleResId = R.string.Error_login_title;
                            bodyResId = R.string.Error_login_no_cred;
                            break;
                        // The password-reset subcodes reuse the generic title and give each its
                        // own body.
                        case ErrorConstants.Auth.PASSWORD_RESET_UNKNOWN_EMAIL: // bad email
                            titleResId = R.string.Error_generic_title;
                            bodyResId = R.string.Error_bad_email;
                            break;
                        case ErrorConstants.Auth.PASSWORD_RESET_PASSWORDS_DONT_MATCH: // passwords do not match
                            titleResId = R.string.Error_generic_title;
                            bodyResId = R.string.Error_no_match_password;
                            break;
                        case ErrorConstants.Auth.PASSWORD_RESET_UNKNOWN_TOKEN: // invalid password reset link
                            titleResId = R.string.Error_generic_title;
                            bodyResId = R.string.Error_invalid_pass_link;
                            break;

                    }
                    break;
                case ErrorConstants.FACEBOOK_ERROR: // Facebook errors
                    switch (error.subcode) {
                        case ErrorConstants.Facebook.ERROR_FETCHING_USER_DATA_BY_ACCESS_TOKEN:
                            titleResId = R.string.Error_link_title;
                            bodyResId = R.string.Error_link_fb;
                            break;
                    }
                    break;
                case ErrorConstants.GOOGLE_ERROR: // Google Play errors
                    switch (error.subcode) {
                        case ErrorConstants.Google.ERROR_FETCHING_USER_DATA_BY_ACCESS_TOKEN:
                            titleResId = R.string.Error_link_title;
                            bodyResId = R.string.Error_link_gp;
                            break;
                    }
                    break;
                case ErrorConstants.OFFERWALL_ERROR:
                    switch (error.subcode) {
                        case ErrorConstants.Offerwall.NO_OFFERS_AVAILABLE: // no offer available
                            titleResId = R.string.Error_no_offer_title;
                            bodyResId = R.string.Error_no_offer_body;
                            break;
                    }
                    break;
                // Both ids stay at -1, so overlay errors come back as two empty strings even
                // though they are still tracked below.
                case ErrorConstants.OVERLAY_ERROR: // no message shown
                    break;
                default: // unknown codes get the generic message
                    titleResId = R.string.Error_generic_title;
                    bodyResId = R.string.Error_generic_body;
                    break;
            }
            // Runs for every non-null error once context is known, before any string lookup, and
            // also for errors that end up with no message.
            TrackingHelper.getInstance().trackError(error);
            // Both ids are -1 only when no case assigned them; getString is skipped then, since -1
            // is not a resource id.
            if(titleResId == -1 && bodyResId == -1)
                message = new String[]{"", ""};
            else
                message = new String[]{context.getString(titleResId), context.getString(bodyResId)};
        }
        return message;
    }
}
