package com.galvano.platform.account.net;

import com.galvano.android.http.ResponseHandler;

/**
 * Sends a request in the background; its callback gets the answer on the main thread.
 */
public class RequestAsyncTask {

    private final Request request;

    public RequestAsyncTask(Request request) {
        this.request = request;
    }

    public void execute() {
        request.runner().call(new ResponseHandler<Response>() {
            @Override
            public void onSuccess(Response response) {
                request.deliver(response);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // A failed call still reaches the request's callback, as a network-error answer,
                // so the caller always hears back.
                request.deliver(Request.networkError(errorCode, errorMessage));
            }
        });
    }
}
