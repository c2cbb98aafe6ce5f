/*
 * Routes a platform event to the receiver object for its event type, so the caller can pass the
 * event and its JSON to receiveUnityMessage.
 */
package com.galvano.animal;

import android.util.Log;

import com.galvano.platform.account.api.JoypleEvent;

public class PluginHandler {
    public static UnityMessageReceiver getIntance(JoypleEvent event) {
        Log.d("[PluginHandler]", "event : "+event);
        
        JoypleEvent.Type type = event.getType();
        Log.d("[PluginHandler]", "event Type : "+type);
        if (type.equals(JoypleEvent.Type.AUTHORIZATION)) {
            return AuthorizationPlugin.getInstance();
        } else if (type.equals(JoypleEvent.Type.APPLICATION)) {
            return ApplicationPlugin.getInstance();
        } else if (type.equals(JoypleEvent.Type.FRIENDS)) {
            return FriendsPlugin.getInstance();
        } else if (type.equals(JoypleEvent.Type.PROFILE)) {
            return ProfilePlugin.getInstance();
        } else {
            // Any type not listed above fails at once with an exception naming the event.
            throw new RuntimeException("PluginHandler = " + event.name() + " could not create UnityMessageSender instance."); 
        }
    }
}
