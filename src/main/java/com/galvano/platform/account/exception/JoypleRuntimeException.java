package com.galvano.platform.account.exception;

import com.galvano.platform.account.exception.type.JoypleExceptionType;

/**
 * A misuse of the SDK, or a state that it can't go on from.
 */
public class JoypleRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JoypleRuntimeException(String message) {
        // Unchecked, so callers need not declare it.
        super(message);
    }

    public JoypleRuntimeException(JoypleExceptionType type) {
        // Only the type's message is kept, not its code.
        super(type.getErrorMessage());
    }
}
