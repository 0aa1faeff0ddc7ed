/*
 * Defines the string labels used as event names and as error-code labels. Event constants are
 * plain strings, nearly all starting with usr_; error labels are named CODE_ plus a number and
 * carry that same number as their final underscore-separated part, lining up with the int values
 * built in ErrorConstants. Nothing here reads or transforms them, so each value matters only where
 * it is compared.
 */
package com.rennovia.sdk.constants;

public class TrackingConstants
{
    /*
        ================================================
            EVENT TRACKING NAMES
        ================================================
     */
    public static final String usr_welc_play = "usr_welc_play";
    /**
     * Every event value equals its field name character for character, except usr_shw_tc, so a
     * search for either the identifier or the string value finds the other.
     */
    public static final String usr_welc_login = "usr_welc_login";
    public static final String usr_welc_regs = "usr_welc_regs";
    public static final String usr_welc_fb = "usr_welc_fb";
    public static final String usr_welc_gpl = "usr_welc_gpl";
    public static final String usr_welc_screen = "usr_welc_screen";

    /**
     * Login, registration and welcome groups use distinct prefixes, so a label such as
     * usr_login_back never collides with usr_reg_back.
     */
    public static final String usr_login_pw = "usr_login_pw";
    public static final String usr_login_logs_in = "usr_login_logs_in";
    public static final String usr_login_back = "usr_login_back";
    public static final String usr_login_screen = "usr_login_screen";

    public static final String usr_reg_register = "usr_reg_register";
    public static final String usr_reg_back = "usr_reg_back";
    public static final String usr_reg_screen = "usr_reg_screen";

    public static final String usr_shw_offerwall = "usr_shw_offerwall";
    public static final String usr_shw_inv_friend = "usr_shw_inv_friend";
    public static final String usr_shw_support_faq = "usr_shw_support_faq";
    public static final String usr_shw_support_conv = "usr_shw_support_conv";
    public static final String usr_inv_fb_friend = "usr_inv_fb_friend";
    public static final String usr_inv_whatsapp_friend = "usr_inv_whatsapp_friend";
    public static final String usr_inv_message_friend = "usr_inv_message_friend";
    public static final String usr_inv_mail_friend = "usr_inv_mail_friend";
    public static final String usr_cancel_inv_friend = "usr_cancel_inv_friend";
    public static final String usr_close_inv_friend = "usr_close_inv_friend";

    /**
     * sdk_open is the only event value without the usr_ prefix, so it and usr_sdk_open on the next
     * line are two separate labels.
     */
    public static final String sdk_open = "sdk_open";
    public static final String usr_sdk_open = "usr_sdk_open";
    public static final String usr_sdk_email = "usr_sdk_email";
    public static final String usr_sdk_email_back = "usr_sdk_email_back";
    public static final String usr_sdk_fbconnect = "usr_sdk_fbconnect";
    public static final String usr_sdk_fbpage = "usr_sdk_fbpage";
    public static final String usr_sdk_supp = "usr_sdk_supp";
    public static final String usr_sdk_twitter = "usr_sdk_twitter";
    public static final String usr_sdk_logout = "usr_sdk_logout";
    public static final String usr_sdk_logout_no = "usr_sdk_logout_no";
    /**
     * usr_sdk_logout, usr_sdk_logout_no and usr_sdk_logout_yes are three separate strings, and
     * usr_sdk_logout_true further down is a fourth.
     */
    public static final String usr_sdk_logout_yes = "usr_sdk_logout_yes";
    public static final String usr_sdk_close = "usr_sdk_close";

    public static final String usr_shw_overlay = "usr_shw_overlay";
    public static final String usr_cls_overlay = "usr_cls_overlay";
    public static final String usr_shw_privacy = "usr_shw_privacy";
    /**
     * Here the value differs from the field name: it contains an ampersand, which a Java
     * identifier cannot, so the field spells it tc.
     */
    public static final String usr_shw_tc = "usr_shw_t&c";

    public static final String usr_sdk_fbsignin= "usr_sdk_fbsignin";
    public static final String usr_sdk_gplsignin = "usr_sdk_gplsignin";

    public static final String usr_offer_click = "usr_offer_click";
    public static final String usr_cls_offerwall = "usr_cls_offerwall";

    /**
     * Labels ending in _true are distinct from the same stem without it, e.g. usr_login_true
     * versus usr_login_logs_in.
     */
    public static final String usr_sdk_logout_true = "usr_sdk_logout_true";

    public static final String usr_login_true= "usr_login_true";

    public static final String usr_reg_true = "usr_reg_true";

    public static final String usr_fb_true = "usr_fb_true";

    public static final String usr_gpl_true = "usr_gpl_true";

    public static final String usr_sdk_email_true ="usr_sdk_email_true";

    public static final String usr_game_true = "usr_game_true";

    /**
     * Show and close labels come in shw/cls pairs; the pvdr_support pair is separate from the
     * plain support pair below.
     */
    public static final String usr_offerwall_shw_pvdr_support = "usr_offerwall_shw_pvdr_support";
    public static final String usr_offerwall_cls_pvdr_support = "usr_offerwall_cls_pvdr_support";

    public static final String usr_offerwall_shw_support = "usr_offerwall_shw_support";
    public static final String usr_offerwall_cls_support = "usr_offerwall_cls_support";

    public static final String usr_click_overlay = "usr_click_overlay";

    public static final String usr_open_offer_overlay = "usr_open_offer_overlay";


    /*
        ================================================
        ERROR CODE TRACKING
        ================================================
    */
    // 1000
    public static final String CODE_1001 = "invalid_connector_1001";
    /**
     * Error labels embed the code as a suffix, e.g. CODE_1001 ends in 1001, which equals
     * ErrorConstants.Auth.INVALID_CONNECTOR, AUTH_ERROR 1000 plus offset 1.
     */
    public static final String CODE_1002 = "missing_cred_1002";
    public static final String CODE_1003 = "invalid_gameapi_1003";
    public static final String CODE_1004 = "gameapi_nomatch_1004";
    public static final String CODE_1005 = "invalid_email_1005";
    public static final String CODE_1006 = "invalid_pw_1006";
    public static final String CODE_1007 = "missing_fb_access_token_1007";
    public static final String CODE_1008 = "missing_gpl_access_token_1008";
    /**
     * The 1000 block here ends at 1009, while ErrorConstants.Auth continues to 1011.
     */
    public static final String CODE_1009 = "missing_signed_request_1009";

    // 1100
    public static final String CODE_1100 = "reg_email_exist_1100";

    // 1200
    public static final String CODE_1200 = "login_email_not_exist_1200";
    public static final String CODE_1201 = "login_false_pw_1201";

    // 1300
    public static final String CODE_1300 = "Transf_usr_no_guest_1300";
    /**
     * These two values start with a capital T while 1302 to 1307 start lowercase, which matters to
     * any case-sensitive string comparison.
     */
    public static final String CODE_1301 = "Transf_unable_load_data_id_1301";
    public static final String CODE_1302 = "transf_unable_create_usr_auth_data_1302";
    public static final String CODE_1303 = "transf_unable_load_gusr_auth_data_1303";
    public static final String CODE_1304 = "transf_unable_remove_gusr_1304";
    public static final String CODE_1305 = "transf_email_already_exists_1305";
    public static final String CODE_1306 = "transf_fbacc_already_exists_1306";
    public static final String CODE_1307 = "transf_gplacc_already_exists_1307";

    // 1400
    public static final String CODE_1400 = "pw_rset_unkn_email_1400";
    /**
     * The 1400 to 1403 numbers line up with the PASSWORD_RESET_ ints in ErrorConstants.Auth, which
     * are AUTH_ERROR plus 400 to 403.
     */
    public static final String CODE_1401 = "pw_rset_pw_repeat_mm_1401";
    public static final String CODE_1402 = "pw_rset_token_claimed_1402";
    public static final String CODE_1403 = "pw_rset_unkn_token_1403";

    //1500
    public static final String CODE_1500 = "usr_auth_fbacc_already_exists_1500";
    /**
     * 1500 and 1501 share numbers with the two ATTACH_TO_USER_ codes, AUTH_ERROR plus 500 and 501.
     */
    public static final String CODE_1501 = "usr_auth_usrfb_already_exists_1501";

    // 2000
    public static final String CODE_2001 = "usr_not_created_in_db_2001";
    /**
     * Labels 2001 to 2011 pair with ErrorConstants.Internal, INTERNAL_ERROR 2000 plus 1 to 11;
     * this block stops at 2011.
     */
    public static final String CODE_2002 = "usr_game_rel_not_ceated_in_db_2002";
    public static final String CODE_2003 = "usr_auth_rel_not_created_in_db_2003";
    public static final String CODE_2004 = "usr_pw_hash_not_created_2004";
    public static final String CODE_2005 = "access_token_no_data_2005";
    public static final String CODE_2006 = "usr_not_created_missing_data_2006";
    public static final String CODE_2007 = "usr_pw_rset_not_created_2007";
    public static final String CODE_2008 = "pw_rset_mail_send_fail_2008";
    public static final String CODE_2009 = "new_pw_not_saved_2009";
    public static final String CODE_2010 = "usr_pw_rset_not_updated_in_db_2010";
    public static final String CODE_2011 = "usr_con_data_not_fetched_w_inv_type_2011";

    // 3000
    public static final String CODE_3001 = "fb_usr_data_access_token_error_3001";

    // 4000
    public static final String CODE_4001 = "gpl_usr_data_access_token_error_4001";

    // 6000
    public static final String CODE_6001 = "no_offers_available_6001";

    // 8000
    public static final String CODE_8002 = "error_fetching_overlay_data_8002";
    /**
     * The overlay labels begin at 8002 and run to 8004, matching
     * Overlay.ERROR_FETCHING_OVERLAY_DATA through ERROR_SIGNATURE_INVALID.
     */
    public static final String CODE_8003 = "error_confirmation_data_8003";
    public static final String CODE_8004 = "error_signature_invalid_8004";
}
