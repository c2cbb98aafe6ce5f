/*
 * Relative paths of the account server, each to be appended to its base URL, as
 * JoypleAPI.getAuthorizationRequest does with its uri argument.
 */
package com.galvano.platform.account;

/**
 * Paths of the account server (GalvanoConfig's account server).
 */
public class GalvanoAccounts {
    public static final String AUTHENTICATION_URI = "/auth/token";
    public static final String WITHDRAW_URI = "/auth/withdraw";
    public static final String FACEBOOK_SERVICE_VERIFY_URI = "/auth/facebook/verify";
    public static final String GOOGLE_SERVICE_VERIFY_URI = "/auth/google/verify";
    public static final String PASSWORD_FIND_URI = "/auth/password/find";
    public static final String EMAIL_ENROLL_URI = "/auth/email/enroll";
}
