package com.galvano.platform.billing;

/**
 * The result of a billing operation: 0 is success; the other codes follow Google Play's in-app
 * billing (1 user cancelled, 3 billing unavailable, 4 item unavailable, 6 error, 7 already owned),
 * or are the server's.
 */
public class IabResult {

    private final int response;

    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only 0 is success. Every other code, a server's included, counts as a failure.
     */
    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + response + " " + message;
    }
}
