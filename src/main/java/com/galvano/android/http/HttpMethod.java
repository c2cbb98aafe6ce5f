package com.galvano.android.http;

/**
 * HTTP methods of the SDK's requests.
 */
public enum HttpMethod {
    /**
     * The constant's name is sent as the request method, so each must be spelled as the HTTP verb.
     */
    GET, POST
}
