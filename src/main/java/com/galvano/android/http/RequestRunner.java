package com.galvano.android.http;

import android.os.Handler;
import android.os.Looper;

import com.galvano.android.utils.Logger;

import java.net.HttpURLConnection;

/**
 * Runs a request on a background thread and hands its parsed answer, or its failure, to a
 * {@link ResponseHandler} on the main thread. A request that can't be sent or read fails with
 * {@link #NETWORK_ERROR}.
 */
public abstract class RequestRunner<T> {

    public static final int NETWORK_ERROR = -1;

    protected final AbstractRequest request;

    protected RequestRunner(AbstractRequest.Builder builder) {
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

    public void call(final ResponseHandler<T> handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = request.open();
                    final int status = connection.getResponseCode();
                    final String body = AbstractRequest.readBody(connection);
                    connection.disconnect();
                    Logger.d("[RequestRunner]%s %s -> %d %s", request.getMethod(), request.getUrl(), status, body);
                    if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                failed(handler, status, body);
                            }
                        });
                        return;
                    }
                    final T result = parse(body);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    Logger.d("[RequestRunner]%s %s failed: %s", request.getMethod(), request.getUrl(), e);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onFailure(NETWORK_ERROR, String.valueOf(e));
                        }
                    });
                }
            }
        }).start();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
