package com.meldelix.core.net.request;

import org.apache.http.Header;

/**
 * Receives the outcome of a {@link BaseRequest}; content may be null in onError.
 */
public interface ResponseListener<T> {

    void onSuccess(int statusCode, Header[] headers, T content);

    /**
     * errorCode may be an HTTP status of 400 or more, or 600 when there was no reply.
     */
    void onError(int errorCode, String errorMessage, T content);
}
