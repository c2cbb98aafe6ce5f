package com.galvano.platform;

import org.json.JSONObject;

/**
 * Receives the result of a platform request on the main thread.
 */
public interface GalvanoEventReceiver {
    public void onSuccessEvent(GalvanoEvent event, JSONObject json);

    /**
     * Through GalvanoResponseHandler, the code is RequestRunner.NETWORK_ERROR (-1) when the
     * request couldn't be sent or read.
     */
    public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage);
}
