package com.galvano.platform.account.api;

import org.json.JSONObject;

/**
 * Receives the result of a Joyple request on the main thread; a failure has the error's code and
 * type, and the HTTP status (-1 when the server couldn't be reached).
 */
public interface JoypleEventReceiver {
    public void onSuccessEvent(JoypleEvent event, JSONObject json);

    /**
     * errorCode and errorType come from the server's error; status comes from the HTTP answer.
     */
    public void onFailedEvent(JoypleEvent event, int errorCode, String errorType, int status);
}
