/*
 * Holds dotted three-part method names as string constants, grouped under auth, user, offerwall
 * and overlay; the first part of each string matches its group.
 */
package com.rennovia.sdk.constants;

public class MethodsConstants
{
    // AUTH
    public static final String LOGIN = "Auth.Accounts.login";
    public static final String LOGIN_GUEST = "Auth.Accounts.guest";
    public static final String REGISTER = "Auth.Accounts.register";
    public static final String REQUEST_PASSWORD_RESET = "Auth.Accounts.requestPasswordReset";

    // USER
    public static final String GETUSER = "User.Details.getData";
    public static final String GETFACEBOOKACCESSTOKEN = "User.Details.getFacebookAccessToken";
    public static final String GETFACEBOOKFRIENDS = "User.Details.getFacebookFriendsList";
    /**
     * TRANSFORM and ATTACHEFACEBOOK use the User.Accounts prefix, unlike the User.Details entries
     * listed above them.
     */
    public static final String TRANSFORM = "User.Accounts.transform";
    public static final String ATTACHEFACEBOOK = "User.Accounts.attachFacebook";

    // OFFERWALL
    public static final String OFFERWALLINITIALIZATION = "Offerwall.Offer.initialization";

    // OVERLAY
    public static final String OVERLAYINITIALIZATION = "Overlay.Offer.initialization";
    public static final String OVERLAYCONFIRMATION = "Overlay.Offer.confirmation";
}
