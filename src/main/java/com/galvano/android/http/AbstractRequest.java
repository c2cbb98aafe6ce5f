/*
 * Builds an HTTP request from a Builder, which freezes its URL, method and parameters when it is
 * built. encodeParameters turns the parameters into an url-encoded form. open() places that form
 * in the query string for GET, or writes it as the body for POST, and returns the connection
 * already sent. The caller then reads the status from that connection and passes it to readBody,
 * which picks the normal or the error stream by status.
 */
package com.galvano.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request of the SDK: a URL, a method and form parameters, sent on java.net.
 * GET sends the parameters in the query, POST as a form body. Built with {@link Builder}.
 */
public class AbstractRequest {

    /**
     * Used for both the connect and the read timeout, so each step may wait up to 15 seconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private static final String CHARSET = "UTF-8";

    private final String url;

    private final HttpMethod method;

    private final Map<String, Object> parameters;

    protected AbstractRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        // The copy keeps the builder's insertion order, so the form lists pairs in the order
        // addParameters was called. Parameters added to the builder after build() do not reach
        // this request.
        this.parameters = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(builder.parameters));
    }

    public String getUrl() {
        return url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    /**
     * The parameters as an url-encoded form; parameters whose value is null are left out.
     */
    public String encodeParameters() {
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
                // A null value drops the pair entirely, while an empty string is still sent as
                // "key=".
                if (parameter.getValue() == null) {
                    continue;
                }
                // The '&' goes only between written pairs. For example, {a=1, b=null, c="x y"}
                // becomes "a=1&c=x+y", because b is skipped and URLEncoder turns the space into
                // '+'.
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(parameter.getKey(), CHARSET)).append('=')
                        .append(URLEncoder.encode(String.valueOf(parameter.getValue()), CHARSET));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run. Wrapping it only turns the checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
        return form.toString();
    }

    /**
     * Opens the connection and sends the request; the answer is read from the returned connection.
     */
    public HttpURLConnection open() throws IOException {
        String form = encodeParameters();
        String target = url;
        if (method == HttpMethod.GET && form.length() > 0) {
            target = url + (url.contains("?") ? "&" : "?") + form;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // The enum constant names GET and POST are exactly the HTTP method tokens.
        connection.setRequestMethod(method.name());
        if (method == HttpMethod.POST) {
            byte[] body = form.getBytes(CHARSET);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
            // The length is the UTF-8 byte count rather than the character count, so multibyte
            // characters give a correct Content-Length. It must be set before getOutputStream is
            // called.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                // Closing ends the body. The answer is read later by the caller from the same
                // connection.
                out.close();
            }
        }
        return connection;
    }

    /**
     * Reads the body of an answer, an error answer's too.
     */
    public static String readBody(HttpURLConnection connection) throws IOException {
        // For a status of 400 or more, HttpURLConnection's getInputStream throws, so the error
        // stream is read instead. That stream may be null when the answer has no body, which
        // yields "".
        InputStream in = connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST
                ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The body is always decoded as UTF-8, whatever charset the answer declares.
            return out.toString(CHARSET);
        } finally {
            in.close();
        }
    }

    public static class Builder {

        private final String url;

        /**
         * A builder with no method() call builds a GET request.
         */
        private HttpMethod method = HttpMethod.GET;

        /**
         * Putting a key a second time replaces its value but keeps the key's first position in the
         * order.
         */
        private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

        public Builder(String url) {
            this.url = url;
        }

        public Builder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder addParameters(String key, Object value) {
            parameters.put(key, value);
            return this;
        }

        /**
         * Each call copies the current parameters, so several requests can be built from one
         * builder.
         */
        public AbstractRequest build() {
            return new AbstractRequest(this);
        }
    }
}
