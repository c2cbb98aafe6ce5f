package com.galvano.platform.account.core;

import com.galvano.platform.account.net.Response;

/**
 * Takes the answer of a Joyple request as a model object, or its error.
 */
public interface ObjectCallback<T> {
    /**
     * Request.deliver calls exactly one of the two, and neither when no callback was given.
     */
    public void onComplete(T object, Response response);

    public void onError(Response response);
}
