/*
 * Handles the PROFILE event by requesting the player's profile on the main thread, passing the
 * inherited eventReceiver, whose callbacks forward results to Unity as JSON.
 */
package com.galvano.animal;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.Profile;

import org.json.JSONObject;

public class ProfilePlugin extends JoypleCallback implements UnityMessageReceiver {
    public static ProfilePlugin getInstance() {
        return ProfilePluginHolder.instance;
    }
    
    private void requestProfile() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Profile.requestProfile(eventReceiver);
            }
        });
    }
    
    @Override
    public void receiveUnityMessage(JoypleEvent event, JSONObject jsonObject) {
        // Any other event is ignored.
        if (event.equals(JoypleEvent.PROFILE)) {
            requestProfile();
        }
    }
    
    private static final class ProfilePluginHolder {
        public static final ProfilePlugin instance = new ProfilePlugin();
    }
}
