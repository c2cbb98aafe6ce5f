package com.galvano.platform.account;

import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.core.TokenManager;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.RequestAsyncTask;

import java.util.Map;

/**
 * Joyple's API: the paths of the content server (GalvanoConfig's contents server), and the
 * requests of the API and of the authorization. The friends' changes go through JoypleAppRequest,
 * to the account server.
 */
public class JoypleAPI {
    public static final String PROFILE_URI = "/profile";
    public static final String FRIENDS_URI = "/friends";
    public static final String ADD_FRIENDS_URI = "/friends/add";
    public static final String UPDATE_FRIENDS_STATUS_URI = "/friends/status";
    public static final String SEARCH_FRIENDS_URI = "/users/search";

    /**
     * A request to the content server for the session's user.
     */
    public static <T> Request getAbstractRequest(Request.Method method, JoypleSession session, String uri,
            ObjectCallback<T> callback, Class<T> type) {
        // The path is appended to the content server's address as it is, so it must start with
        // "/".
        Request request = new Request(method, GalvanoConfig.getContentsServer() + uri, null, callback, type);
        // The access token is read now, when the request is built, not when it is sent.
        request.appendParam("access_token", TokenManager.getInstance().getAccessToken());
        return request;
    }

    /**
     * An authorization to the account server with the account info, the client secret and, for a
     * REFRESH_TOKEN login, the refresh token.
     */
    public static Request getAuthorizationRequest(String uri, Map<String, Object> accountInfo,
            ObjectCallback<JoypleToken> callback) {
        Request request = new Request(Request.Method.POST, GalvanoConfig.getAccountServer() + uri, accountInfo,
                callback, JoypleToken.class);
        // Both are added to accountInfo's parameters on every authorization, whatever the login
        // type.
        request.appendParam("client_secret", TokenManager.getInstance().getClientSecret());
        request.appendParam("refresh_token", TokenManager.getInstance().getRefreshToken());
        return request;
    }

    public static void requestAPI(Request request) {
        new RequestAsyncTask(request).execute();
    }
}
