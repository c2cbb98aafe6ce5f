package com.galvano.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the platform's servers (branch, accounts, api, bill): a game's server, which this
 * program can't have. An HTTP server on 127.0.0.1 at a free port; the tests and the example start it.
 *
 * The branch ({@link #branchUrl()}) answers with the URLs of this server's own endpoints, so the SDK
 * reaches it through the hosts that Galvano.requestGlobalServerInfo sets. Each request's form
 * parameters (query or body) are kept by path, for a look at what the SDK sent. An answer is JSON;
 * an error answers an HTTP error status with {"error":{"code":..,"type":..,"message":..}}.
 * Requests are answered one at a time, on the server's one thread.
 */
public class PlatformServer {

    /** Answers one endpoint's requests. */
    public interface Endpoint {
        JSONObject answer(Map<String, String> params) throws ApiError, JSONException;
    }

    /** An error answer of the server. */
    public static class ApiError extends Exception {
        final int status;
        final int code;
        final String type;

        public ApiError(int status, int code, String type, String message) {
            super(message);
            this.status = status;
            this.code = code;
            this.type = type;
        }
    }

    public static final int NOT_FOUND = -404;

    private final HttpServer server;

    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<String, Endpoint>();

    private final BillEndpoints bill = new BillEndpoints();

    private final Map<String, Map<String, String>> lastParams = new ConcurrentHashMap<String, Map<String, String>>();

    private PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        endpoints.put("/branch", new Endpoint() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                return new JSONObject()
                        .put("account", url("/account"))
                        .put("content", url("/content"))
                        .put("sys", url("/sys"))
                        .put("bill", url("/bill"))
                        .put("push", url("/push"));
            }
        });
        new AccountEndpoints().register(this);
        bill.register(this);
    }

    public static PlatformServer start() throws IOException {
        PlatformServer platformServer = new PlatformServer();
        platformServer.server.start();
        return platformServer;
    }

    public void stop() {
        server.stop(0);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public String branchUrl() {
        return url("/branch");
    }

    /** Adds or replaces the endpoint at a path. */
    public void route(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** The receipt that the bill server saved for a payment key, or null. */
    public Map<String, String> receipt(String paymentKey) {
        return bill.receipt(paymentKey);
    }

    /** The parameters of the last request to a path, or null when none came. */
    public Map<String, String> lastParams(String path) {
        return lastParams.get(path);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<String, String>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        decode(read(exchange.getRequestBody()), params);
        lastParams.put(path, Collections.unmodifiableMap(params));

        int status = 200;
        JSONObject answer;
        try {
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null) {
                throw new ApiError(404, NOT_FOUND, "NOT_FOUND", "no endpoint " + path);
            }
            answer = endpoint.answer(params);
        } catch (ApiError e) {
            status = e.status;
            answer = error(e);
        } catch (Exception e) {
            status = 500;
            answer = error(new ApiError(500, -500, "SERVER_ERROR", String.valueOf(e)));
        }

        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static JSONObject error(ApiError e) {
        try {
            return new JSONObject().put("error", new JSONObject()
                    .put("code", e.code).put("type", e.type).put("message", e.getMessage()));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static void decode(String form, Map<String, String> into) throws IOException {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }
}
