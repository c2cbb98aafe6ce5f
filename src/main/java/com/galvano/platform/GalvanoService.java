package com.galvano.platform;

import org.json.JSONObject;

/**
 * A platform service that takes the events of its server requests.
 */
public interface GalvanoService {
    /**
     * Called with each event of the service's requests and its answer.
     */
    public void receiveEvent(GalvanoEvent event, JSONObject response);
}
