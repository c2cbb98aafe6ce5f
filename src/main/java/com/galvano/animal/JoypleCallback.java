/*
 * Base class that plugin handlers extend to send platform results back to a Unity object named
 * JoyplePlugin. Its eventReceiver turns a success or failure callback into a JSON string and
 * delivers it to OnEvent or OnFailedEvent. runOnUiThread lets subclasses start platform calls on
 * the main thread.
 */
package com.galvano.animal;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.internal.Logger;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class JoypleCallback {
    private static final String TAG = "Unity";
    private static final String UNITY_TARGET_OBJECT = "JoyplePlugin";

    private static final String RESULT_KEY = "result";
    static final String SESSION_KEY = "state";
    static final String API_RESPONSE_ERROR_CODE_KEY = "errorCode";
    static final String API_RESPONSE_ERROR_TYPE = "errorType";
    static final String API_RESPONSE_ERROR_MESSAGE_KEY = "errorMessage";

    static final String EVENT_KEY = "event";
    private static final String EVENT_TYPE_KEY = "eventType";

    static final String API_SESSION_EVENT_METHOD = "OnSessionEvent";
    static final String API_EVENT_SUCCESS_METHOD = "OnEvent";
    static final String API_EVENT_FAILED_METHOD = "OnFailedEvent";

    final void sendMessage(final String method, final String msg) {
        Log.d(TAG, "sendMessage() To Unity Object : " + UNITY_TARGET_OBJECT + " method : " + method + " msg : " + msg);
        UnityPlayer.UnitySendMessage(UNITY_TARGET_OBJECT, method, msg);
    }
    
    /**
     * Each plugin instance gets its own receiver. Success JSON looks like
     * {"eventType":"PROFILE","event":"PROFILE","result":{...}}. If a put throws, the partly filled
     * object is still sent.
     */
    final JoypleEventReceiver eventReceiver = new JoypleEventReceiver() {
        @Override
        public void onSuccessEvent(JoypleEvent event, JSONObject result) {
            JSONObject json = new JSONObject();
            try {
                json.put(EVENT_TYPE_KEY, event.getType().name());
                json.put(EVENT_KEY, event.name());
                json.put(RESULT_KEY, result);
            } catch (JSONException e) {
                Logger.d("UnityJSONException = %s", e.getMessage());
            }
            sendMessage(API_EVENT_SUCCESS_METHOD, json.toString());
        }

        @Override
        public void onFailedEvent(JoypleEvent event, int errorCode, String errorType, int status) {
            JSONObject json = new JSONObject();
            try {
                json.put(EVENT_TYPE_KEY, event.getType().name());
                json.put(EVENT_KEY, event.name());
                json.put(API_RESPONSE_ERROR_CODE_KEY, errorCode);
                json.put(API_RESPONSE_ERROR_TYPE, errorType);
                // The integer status goes under the errorMessage key, so Unity reads the status
                // from that field.
                json.put(API_RESPONSE_ERROR_MESSAGE_KEY, status);
            } catch (JSONException e) {
                Logger.d("UnityJSONException = %s", e.getMessage());
            }
            sendMessage(API_EVENT_FAILED_METHOD, json.toString());
        }
    };

    final Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * On the main thread the runner executes at once, before this method returns. From any other
     * thread it is queued on the main looper and runs later, so callers cannot count on it having
     * finished.
     */
    final void runOnUiThread(Runnable runner) {
        final Looper mainLooper = Looper.getMainLooper();
        if (mainLooper.getThread() == Thread.currentThread()) {
            runner.run();
        } else {
            new Handler(mainLooper).post(runner);
        }
    }
}
