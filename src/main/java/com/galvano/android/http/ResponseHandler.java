package com.galvano.android.http;

/**
 * Takes the result of a request run by a {@link RequestRunner}, on the main thread.
 */
public interface ResponseHandler<T> {
    /**
     * Called on the thread that ran RequestRunner.run, or on the main thread when the request went
     * through call.
     */
    public void onSuccess(T response);

    public void onFailure(int errorCode, String errorMessage);
}
