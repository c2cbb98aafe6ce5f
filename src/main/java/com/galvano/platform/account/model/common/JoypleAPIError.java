/*
 * Holds one error's code, type and message, parsed from the server's error JSON or built by the
 * SDK for network, HTTP and login failures.
 */
package com.galvano.platform.account.model.common;

import org.json.JSONObject;

/**
 * An error of a Joyple request: the server's code and type, or the SDK's own.
 */
public class JoypleAPIError {

    private final int errorCode;

    private final String errorType;

    private final String errorMessage;

    public JoypleAPIError(int errorCode, String errorType, String errorMessage) {
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    /**
     * Reads the server's {"code":..,"type":..,"message":..}.
     */
    public JoypleAPIError(JSONObject error) {
        // Missing fields come in as 0 or empty strings, so a partial error object does not throw.
        this(error.optInt("code"), error.optString("type"), error.optString("message"));
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // For example {code:-201, type:FACEBOOK_ERROR, message:Facebook login failed.};
        // JoypleException uses this text as its message.
        return "{code:" + errorCode + ", type:" + errorType + ", message:" + errorMessage + "}";
    }
}
