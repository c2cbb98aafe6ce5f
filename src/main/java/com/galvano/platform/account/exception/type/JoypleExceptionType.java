/*
 * Lists the login errors the SDK raises itself, each with a code and a message. JoypleException's
 * template turns one into a JoypleAPIError, and JoypleRuntimeException takes its message.
 */
package com.galvano.platform.account.exception.type;

/**
 * Errors that the SDK finds itself, with their codes and messages.
 */
public enum JoypleExceptionType {
    /**
     * Codes are negative and grouped by provider: -20x Facebook, -21x Google, -22x Google Play.
     */
    FACEBOOK_ERROR(-201, "Facebook login failed."),
    FACEBOOK_USER_CANCELED(-202, "User canceled log in."),
    FACEBOOK_USER_DENIED(-203, "User denied the permissions."),
    GOOGLE_ERROR(-211, "Google login failed."),
    GOOGLE_PLAY_ERROR(-221, "Google Play login failed.");

    private final int errorCode;

    private final String errorMessage;

    JoypleExceptionType(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
