/*
 * Builds a POST to a path on the account server with the signed-in user's access token as its
 * first parameter, then hands it to RequestAsyncTask. The answer reaches a JoypleAppResponse as
 * raw JSON, not as a model object; AuthClient's withdraw works this way.
 */
package com.galvano.platform.account.net;

import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.core.TokenManager;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.JoypleObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * A POST to the account server for the signed-in user (its access token goes along).
 */
public class JoypleAppRequest {

    private final String uri;

    private final Map<String, Object> params = new LinkedHashMap<String, Object>();

    public JoypleAppRequest(String uri) {
        this.uri = uri;
        // The token is read once, here; a later addParameter with the key access_token replaces
        // it, and the LinkedHashMap keeps insertion order.
        params.put("access_token", TokenManager.getInstance().getAccessToken());
    }

    public void addParameter(String key, Object value) {
        params.put(key, value);
    }

    public void post(final JoypleAppResponse appResponse) {
        Request request = new Request(Request.Method.POST, GalvanoConfig.getAccountServer() + uri, params,
                new ObjectCallback<JoypleObject>() {
                    @Override
                    public void onComplete(JoypleObject object, Response response) {
                        try {
                            // The parsed model object is ignored and the response's JSON is passed
                            // on. A JSONException from the caller is only logged, so onError is
                            // not called for it.
                            appResponse.onComplete(response.getJSONObject(), response);
                        } catch (JSONException e) {
                            Logger.e(e, "[JoypleAppRequest]can't read the answer: %s", response.getJSONObject());
                        }
                    }

                    @Override
                    public void onError(Response response) {
                        appResponse.onError(response);
                    }
                }, JoypleObject.class);
        new RequestAsyncTask(request).execute();
    }
}
