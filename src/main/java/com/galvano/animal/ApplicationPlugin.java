/*
 * A singleton that turns Unity messages into platform calls on the UI thread, using the activity,
 * runOnUiThread and eventReceiver inherited from JoypleCallback. INITIALIZE configures Galvano,
 * then fetches the server info, and initializes Joyple only once that info has arrived, reporting
 * the outcome as INITIALIZE. MAIN opens Joyple's main screen.
 */
package com.galvano.animal;

import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.LogLevel;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.core.Joyple;

import org.json.JSONObject;

/**
 * Handles the application's events: INITIALIZE configures Galvano with the game's info, fetches
 * the server info from the branch and initializes Joyple; MAIN opens the main screen.
 */
public class ApplicationPlugin extends JoypleCallback implements UnityMessageReceiver {
    public static ApplicationPlugin getInstance() {
        return ApplicationPluginHolder.instance;
    }

    private void initialize(final JSONObject arguments) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Missing keys fall back to "" for clientSecret and 0 for gameCode and market. A
                // missing logLevel falls back to NONE, but an unknown logLevel name makes
                // LogLevel.valueOf throw.
                Galvano.configureWithGlobalGameInfo(getActivity(), arguments.optString("clientSecret"),
                        arguments.optInt("gameCode"), GameInfoManager.Market.valueOf(arguments.optInt("market")),
                        LogLevel.valueOf(arguments.optString("logLevel", LogLevel.NONE.name())));
                Galvano.requestGlobalServerInfo(arguments.optString("branchUrl"), new GalvanoEventReceiver() {
                    @Override
                    public void onSuccessEvent(GalvanoEvent event, JSONObject json) {
                        // Joyple is initialized here, after the server info arrives, and not
                        // before.
                        Joyple.getInstance().initialize(getActivity());
                        eventReceiver.onSuccessEvent(JoypleEvent.INITIALIZE, json);
                    }

                    @Override
                    public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                        // The message is passed in the error-type slot, and the code is repeated
                        // in the status slot.
                        eventReceiver.onFailedEvent(JoypleEvent.INITIALIZE, errorCode, errorMessage, errorCode);
                    }
                });
            }
        });
    }

    @Override
    public void receiveUnityMessage(JoypleEvent event, final JSONObject jsonObject) {
        // Events other than INITIALIZE and MAIN are ignored.
        if (event.equals(JoypleEvent.INITIALIZE)) {
            initialize(jsonObject);
        } else if (event.equals(JoypleEvent.MAIN)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Joyple.getInstance().main(getActivity());
                }
            });
        }
    }

    /**
     * The holder class is initialized on the first getInstance call, so the instance is created
     * lazily and only once.
     */
    private static final class ApplicationPluginHolder {
        public static final ApplicationPlugin instance = new ApplicationPlugin();
    }
}
