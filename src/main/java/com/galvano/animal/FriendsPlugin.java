/*
 * A singleton that answers Unity's FRIENDS message by asking Joyple, on the UI thread, for the
 * active session's friends. The outcome goes to eventReceiver as FRIENDS.
 */
package com.galvano.animal;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.model.JoypleFriends;
import com.galvano.platform.account.net.Response;

import org.json.JSONObject;

/**
 * Handles the friends' events: FRIENDS asks the server for the signed-in user's friends.
 */
public class FriendsPlugin extends JoypleCallback implements UnityMessageReceiver {
    public static FriendsPlugin getInstance() {
        return FriendsPluginHolder.instance;
    }

    private void requestFriends() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The active session is read when the runnable runs on the UI thread, not when the
                // message arrives.
                Joyple.getInstance().getFriends(JoypleSession.getActiveSession(), new ObjectCallback<JoypleFriends>() {
                    @Override
                    public void onComplete(JoypleFriends friends, Response response) {
                        // The receiver gets the friends model's JSON form.
                        eventReceiver.onSuccessEvent(JoypleEvent.FRIENDS, friends.getJSONObject());
                    }

                    @Override
                    public void onError(Response response) {
                        // A failure carries the API error's code and type, followed by the HTTP
                        // status of the response.
                        eventReceiver.onFailedEvent(JoypleEvent.FRIENDS, response.getAPIError().getErrorCode(),
                                response.getAPIError().getErrorType(), response.getStatus());
                    }
                });
            }
        });
    }

    @Override
    public void receiveUnityMessage(JoypleEvent event, JSONObject jsonObject) {
        // Any other event is ignored.
        if (event.equals(JoypleEvent.FRIENDS)) {
            requestFriends();
        }
    }

    /**
     * The singleton is created lazily and once, on the first getInstance call.
     */
    private static final class FriendsPluginHolder {
        public static final FriendsPlugin instance = new FriendsPlugin();
    }
}
