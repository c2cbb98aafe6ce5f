package com.galvano.android.http;

import android.os.Handler;
import android.os.Looper;

import com.galvano.android.utils.Logger;

import java.net.HttpURLConnection;

/**
 * Runs a request and hands its parsed answer, or its failure, to a {@link ResponseHandler}:
 * {@link #call} on a background thread with the result on the main thread, {@link #run} on the
 * calling thread. A request that can't be sent or read fails with {@link #NETWORK_ERROR}.
 */
public abstract class RequestRunner<T> {

    public static final int NETWORK_ERROR = -1;

    protected final AbstractRequest request;

    protected RequestRunner(AbstractRequest.Builder builder) {
        // The request is built once here, so every run sends the same URL and parameters.
        this.request = builder.build();
    }

    /**
     * Turns the body of a successful answer into the result.
     */
    protected abstract T parse(String body) throws Exception;

    /**
     * Hands on an answer with an HTTP error status; by default the status is the code and the body
     * the message.
     */
    protected void failed(ResponseHandler<T> handler, int status, String body) {
        handler.onFailure(status, body);
    }

    /**
     * Sends the request and hands its answer to the handler, on the calling thread.
     */
    public void run(ResponseHandler<T> handler) {
        T result;
        try {
            HttpURLConnection connection = request.open();
            int status = connection.getResponseCode();
            // The body is read in full before disconnect releases the connection.
            String body = AbstractRequest.readBody(connection);
            connection.disconnect();
            Logger.d("[RequestRunner]%s %s -> %d %s", request.getMethod(), request.getUrl(), status, body);
            // Any status under 400 counts as a success and goes to parse, even with an empty body.
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                failed(handler, status, body);
                return;
            }
            // A body that parse rejects is reported below as NETWORK_ERROR with the exception's
            // text, like a connection failure.
            result = parse(body);
        } catch (Exception e) {
            Logger.d("[RequestRunner]%s %s failed: %s", request.getMethod(), request.getUrl(), e);
            handler.onFailure(NETWORK_ERROR, String.valueOf(e));
            return;
        }
        // This is outside the try, so an exception thrown by the handler's onSuccess is not turned
        // into a failure.
        handler.onSuccess(result);
    }

    /**
     * Sends the request on a background thread; the handler gets the answer on the main thread.
     */
    public void call(final ResponseHandler<T> handler) {
        // Bound to the main looper whichever thread calls, so the results are posted there.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // A new thread per call keeps the network wait off the main thread, where Android refuses
        // network calls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestRunner.this.run(new ResponseHandler<T>() {
                    @Override
                    public void onSuccess(final T response) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onSuccess(response);
                            }
                        });
                    }

                    @Override
                    public void onFailure(final int errorCode, final String errorMessage) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onFailure(errorCode, errorMessage);
                            }
                        });
                    }
                });
            }
        }).start();
    }
}
