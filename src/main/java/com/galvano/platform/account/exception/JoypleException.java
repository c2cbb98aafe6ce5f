/*
 * Wraps a JoypleAPIError and uses its text form as the message. A server error and an error the
 * SDK finds itself therefore reach the status callbacks in the same shape.
 */
package com.galvano.platform.account.exception;

import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.common.JoypleAPIError;

/**
 * A failed Joyple request or login, with its error.
 */
public class JoypleException extends Exception {

    private static final long serialVersionUID = 1L;

    private final JoypleAPIError apiError;

    public JoypleException(JoypleAPIError apiError) {
        super(apiError.toString());
        this.apiError = apiError;
    }

    public JoypleAPIError getAPIError() {
        return apiError;
    }

    /**
     * The enum constant's name becomes the error type, e.g. FACEBOOK_ERROR with code -201.
     */
    public static JoypleException getJoypleExceptionTemplate(JoypleExceptionType type) {
        return new JoypleException(new JoypleAPIError(type.getErrorCode(), type.name(), type.getErrorMessage()));
    }
}
