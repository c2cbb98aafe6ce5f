/*
 * Stand-in for SK planet's T store IAP plugin (a billing service this program can't have; T store
 * is not supported by this program). A payment is cancelled by the user; a command answers
 * success with no products.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.UUID;

public class IapPlugin {

    public interface RequestCallback {
        void onResponse(IapResponse data);

        void onError(String identifier, String errcode, String errmsg);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin();
    }

    public void exit() {
    }

    public Bundle sendPaymentRequest(String params, final RequestCallback callback) {
        final Bundle request = request();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(request.getString("req.id"), "9100", "user cancelled the payment");
            }
        });
        return request;
    }

    public Bundle sendCommandRequest(String params, final RequestCallback callback) {
        final Bundle request = request();
        handler.post(new Runnable() {
            @Override
            public void run() {
                String answer = "{\"identifier\":" + JSONObject.quote(request.getString("req.id"))
                        + ",\"result\":{\"code\":\"0000\",\"message\":\"\",\"product\":[]}}";
                callback.onResponse(new IapResponse(answer));
            }
        });
        return request;
    }

    private static Bundle request() {
        Bundle request = new Bundle();
        request.putString("req.id", UUID.randomUUID().toString());
        request.putString("req.rescode", "0");
        request.putString("req.resmsg", "");
        return request;
    }
}
