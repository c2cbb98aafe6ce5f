/*
 * Requests the active user's profile from the content server with a given scope and stores its
 * user and services in static fields, then reports PROFILE to the receiver. Both getters return
 * null until a request succeeds.
 */
package com.galvano.platform.account.api;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleService;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.RequestAsyncTask;
import com.galvano.platform.account.net.Response;

import java.util.List;

/**
 * The signed-in user's profile: requested from the server, and kept as the local user and its
 * services.
 */
public class Profile {

    /**
     * Volatile, so a value written in the success callback is visible to threads that read it
     * later. An error leaves the previous value in place.
     */
    private static volatile JoypleUser localUser;

    private static volatile List<JoypleService> services;

    /**
     * The whole profile: user_info, services, devices and games.
     */
    public static void requestProfile(JoypleEventReceiver receiver) {
        // The scope is a comma-separated list of the profile parts to return.
        request("user_info,services,devices,games", receiver);
    }

    public static void requestProfileUserInfoServices(JoypleEventReceiver receiver) {
        request("user_info,services", receiver);
    }

    public static JoypleUser getLocalUser() {
        return localUser;
    }

    public static List<JoypleService> getServices() {
        return services;
    }

    private static void request(String scope, final JoypleEventReceiver receiver) {
        // getAbstractRequest takes the access_token from TokenManager, not from the session passed
        // here.
        Request request = JoypleAPI.getAbstractRequest(Request.Method.GET, JoypleSession.getActiveSession(),
                JoypleAPI.PROFILE_URI, new ObjectCallback<JoypleProfile>() {
                    @Override
                    public void onComplete(JoypleProfile profile, Response response) {
                        // Both fields are set before the receiver is notified, so the receiver can
                        // already read them through the getters.
                        localUser = profile.getUser();
                        services = profile.getServices();
                        // The receiver gets the raw response JSON, not the parsed JoypleProfile.
                        receiver.onSuccessEvent(JoypleEvent.PROFILE, response.getJSONObject());
                    }

                    @Override
                    public void onError(Response response) {
                        JoypleAPIError error = response.getAPIError();
                        receiver.onFailedEvent(JoypleEvent.PROFILE, error.getErrorCode(), error.getErrorType(),
                                response.getStatus());
                    }
                }, JoypleProfile.class);
        request.appendParam("scope", scope);
        // DeviceUtilsManager.initialize must have run earlier, or its context is still null here.
        request.appendParam("udid", DeviceUtilsManager.getInstance().getDeviceId());
        // The request runs asynchronously, so request() returns before any answer arrives.
        new RequestAsyncTask(request).execute();
    }
}
