/*
 * Holds a method, URL, parameters and a callback, together with the model class the answer is read
 * as. runner builds the HTTP call and turns every answer into a Response, including HTTP errors,
 * with the error carried as a JoypleAPIError. getResponse runs it on the calling thread and throws
 * for an error Response. deliver hands a finished Response to the callback, as onError or as the
 * model object.
 */
package com.galvano.platform.account.net;

import com.galvano.android.http.AbstractRequest;
import com.galvano.android.http.HttpMethod;
import com.galvano.android.http.JSONRequestRunner;
import com.galvano.android.http.RequestRunner;
import com.galvano.android.http.ResponseHandler;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.model.common.JoypleAPIError;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A request to a Joyple server, sent through the SDK's HTTP runner; its answer goes to its
 * callback as the model class it was made for.
 */
public class Request {

    public enum Method {
        GET, POST
    }

    /**
     * Error type of the Responses made by networkError.
     */
    private static final String NETWORK_ERROR_TYPE = "NETWORK_ERROR";

    private final Method method;

    private final String url;

    private final Map<String, Object> params = new LinkedHashMap<String, Object>();

    private final ObjectCallback<Object> callback;

    private final Class<?> type;

    /**
     * The cast erases T. deliver stays consistent with it by building the object from the same
     * type before calling onComplete.
     */
    @SuppressWarnings("unchecked")
    public <T> Request(Method method, String url, Map<String, Object> params, ObjectCallback<T> callback,
            Class<T> type) {
        this.method = method;
        this.url = url;
        // Parameters are copied into this request's own map, so a null map gives no parameters and
        // later changes to the caller's map don't reach it.
        if (params != null) {
            this.params.putAll(params);
        }
        this.callback = (ObjectCallback<Object>) callback;
        this.type = type;
    }

    public void appendParam(String key, String value) {
        params.put(key, value);
    }

    /**
     * Sends the request on this thread.
     *
     * @throws JoypleException the server's error answer
     * @throws IOException the server couldn't be reached
     */
    public Response getResponse() throws JoypleException, IOException {
        final Response[] answer = new Response[1];
        runner().run(new ResponseHandler<Response>() {
            @Override
            public void onSuccess(Response response) {
                answer[0] = response;
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // A failure to reach the server also becomes a Response, with status
                // NETWORK_ERROR, so the checks below handle both paths alike.
                answer[0] = networkError(errorCode, errorMessage);
            }
        });
        Response response = answer[0];
        // Errors are told apart by status: NETWORK_ERROR gives IOException, and any other error,
        // whether the server's JSON or a bare HTTP failure, gives JoypleException.
        if (response.getAPIError() != null) {
            if (response.getStatus() == RequestRunner.NETWORK_ERROR) {
                throw new IOException(response.getAPIError().getErrorMessage());
            }
            throw new JoypleException(response.getAPIError());
        }
        return response;
    }

    /**
     * A runner whose result is the Response, a successful one or an error one.
     */
    RequestRunner<Response> runner() {
        AbstractRequest.Builder builder = new AbstractRequest.Builder(url)
                .method(method == Method.POST ? HttpMethod.POST : HttpMethod.GET);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            builder.addParameters(param.getKey(), param.getValue());
        }
        return new RequestRunner<Response>(builder) {
            @Override
            protected Response parse(String body) throws Exception {
                // Every successful body is recorded with status 200, whatever the real code was.
                return new Response(200, new JSONObject(body), null);
            }

            @Override
            protected void failed(ResponseHandler<Response> handler, int status, String body) {
                // An error body holding the server's error object keeps its code, type and
                // message. Otherwise the HTTP status becomes the code, with type HTTP_ERROR and
                // the raw body as message; a 502 with an HTML page gives {code:502,
                // type:HTTP_ERROR, message:<the page>}. It is passed through onSuccess so the
                // caller always receives a Response.
                JSONObject error = JSONRequestRunner.errorOf(body);
                handler.onSuccess(new Response(status, null, error != null ? new JoypleAPIError(error)
                        : new JoypleAPIError(status, "HTTP_ERROR", body)));
            }
        };
    }

    static Response networkError(int errorCode, String errorMessage) {
        return new Response(RequestRunner.NETWORK_ERROR, null,
                new JoypleAPIError(errorCode, NETWORK_ERROR_TYPE, errorMessage));
    }

    /**
     * Hands the answer to the callback: the model object, or the error.
     */
    void deliver(Response response) {
        // Without a callback, the answer is dropped.
        if (callback == null) {
            return;
        }
        if (response.getAPIError() != null) {
            callback.onError(response);
        } else {
            // cast throws IllegalArgumentException when type has no public JSONObject constructor
            // or that constructor fails, and the exception reaches deliver's caller.
            callback.onComplete(response.getJoypleObject().cast(type), response);
        }
    }
}
