/*
 * Contract for plugins that act on a platform event and its JSON arguments.
 */
package com.galvano.animal;

import com.galvano.platform.account.api.JoypleEvent;

import org.json.JSONObject;

public interface UnityMessageReceiver {
    public void receiveUnityMessage(JoypleEvent event, JSONObject jsonObject);
}
