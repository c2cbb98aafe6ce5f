package com.galvano.platform;

import com.galvano.android.http.ResponseHandler;

import org.json.JSONObject;

/**
 * Hands a request's JSON answer to a receiver under the request's success event, or its failure
 * under the failed event.
 */
public class GalvanoResponseHandler implements ResponseHandler<JSONObject> {

    private final GalvanoEvent successEvent;

    private final GalvanoEvent failedEvent;

    private final GalvanoEventReceiver receiver;

    /**
     * @param events {success event, failed event}
     * @param receiver receiver of the result
     */
    public GalvanoResponseHandler(GalvanoEvent[] events, GalvanoEventReceiver receiver) {
        // events needs at least two entries, [0] for success and [1] for failure. A shorter array
        // throws here.
        this.successEvent = events[0];
        this.failedEvent = events[1];
        this.receiver = receiver;
    }

    @Override
    public void onSuccess(JSONObject response) {
        receiver.onSuccessEvent(successEvent, response);
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        receiver.onFailedEvent(failedEvent, errorCode, errorMessage);
    }
}
