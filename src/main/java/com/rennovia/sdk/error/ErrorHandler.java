package com.rennovia.sdk.error;

import android.content.Context;

import com.rennovia.sdk.R;
import com.rennovia.sdk.helper.TrackingHelper;
import com.rennovia.sdk.models.ErrorModel;

/**
 * Maps an error's code and subcode to a localized {title, body} pair. The array always has two
 * entries, and both are empty when nothing should be shown.
 */
public class ErrorHandler {
    public static String[] getErrorMessage(Context context, ErrorModel error) {
        String[] message;
        // Without a context no resource can be read, so two empty strings come back. Tracking is
        // skipped here and when the error is null.
        if(context == null)
            message = new String[]{"", ""};
        else if(error == null)
            message = new String[]{context.getString(R.string.Error_generic_title), context.getString(R.string.Error_generic_body)};
        else {
            // A value of -1 means no message was chosen. Every branch below sets both ids
            // together.
            int titleResId = -1;
            int bodyResId = -1;
            // A known main code with an unlisted subcode leaves both ids at -1 and yields empty
            // strings, not the generic text. Only main codes missing from this switch get the
            // generic message.
            switch (error.code) {
                // Main codes
                case 0: // Device problem
                    switch (error.subcode) {
                        case 0: // Problem with the internet connection
                            titleResId = R.string.Error_no_internet_title;
                            bodyResId = R.string.Error_no_internet_body;
                            break;
                    }
                    break;
                case 1000: // User Errors
                    switch (error.subcode) {
                        case 1201: // invalid/malformed login data (bad email or password)
                        // 1201, 1005 and 1006 all show the same bad-credentials text.
                        case 1005:
                        case 1006:
                            titleResId = R.string.Error_login_title;
                            bodyResId = R.string.Error_login_bad_cred;
                            break;
                        case 1010:
                            titleResId = R.string.Error_login_title;
                            bodyResId = R.string.Error_login_email_inexistant;
                            break;
                        case 1100: // registration
                            titleResId = R.string.Error_reg_title;
                            bodyResId = R.string.Error_reg_email_used;
                            break;
                        // 1500 shares the text of 1306.
                        case 1500:
                        case 1306: // user has already connected a facebook account
                            titleResId = R.string.Error_link_title;
                            bodyResId = R.string.Error_link_fb_connected;
                            break;
                        case 1501: //link attempt while already connected to a different fb account
                            titleResId = R.string.Error_link_title;
                            bodyResId = R.string.user_has_already_a_connected_facebook_account;
                            break;
                        case 1307: // user has already connected a google account
                            titleResId = R.string.Error_link_title;
                            bodyResId = R.string.Error_link_gp_connected;
                            break;
                        case 1300: // Linking account problem
                        case 1301:
                        case 1302:
                        case 1303:
                        case 1304:
                            titleResId = R.string.Error_link_title;
                            bodyResId = R.string.Error_link_body;
                            break;
                        case 1305: //link of email-containing account to an already-registered email
                            titleResId = R.string.Error_link_title;
                            bodyResId = R.string.Error_link_email_used;
                            break;
                        case 1002: // login data not registered
                            titleResId = R.string.Error_login_title;
                            bodyResId = R.string.Error_login_no_cred;
                            break;
                        case 1400: // bad email
                            titleResId = R.string.Error_generic_title;
                            bodyResId = R.string.Error_bad_email;
                            break;
                        case 1402: // passwords do not match
                            titleResId = R.string.Error_generic_title;
                            bodyResId = R.string.Error_no_match_password;
                            break;
                        case 1403: // invalid password reset link
                            titleResId = R.string.Error_generic_title;
                            bodyResId = R.string.Error_invalid_pass_link;
                            break;

                    }
                    break;
                case 3000: // Facebook errors
                    switch (error.subcode) {
                        case 3001:
                            titleResId = R.string.Error_link_title;
                            bodyResId = R.string.Error_link_fb;
                            break;
                    }
                    break;
                case 4000: // Google Play errors
                    switch (error.subcode) {
                        case 4001:
                            titleResId = R.string.Error_link_title;
                            bodyResId = R.string.Error_link_gp;
                            break;
                    }
                    break;
                case 6000:
                    switch (error.subcode) {
                        case 6001: // no offer available
                            titleResId = R.string.Error_no_offer_title;
                            bodyResId = R.string.Error_no_offer_body;
                            break;
                    }
                    break;
                // Both ids stay -1 on purpose, so the caller receives {"", ""}.
                case 8000: // no message shown
                    break;
                default: // unknown codes get the generic message
                    titleResId = R.string.Error_generic_title;
                    bodyResId = R.string.Error_generic_body;
                    break;
            }
            // Every non-null error is tracked, including 8000 and unmapped subcodes, even when no
            // text is shown.
            TrackingHelper.getInstance().trackError(error);
            // Checking both ids is enough because they are always assigned as a pair.
            if(titleResId == -1 && bodyResId == -1)
                message = new String[]{"", ""};
            else
                message = new String[]{context.getString(titleResId), context.getString(bodyResId)};
        }
        return message;
    }
}
