package com.meldelix.sdk.msc.feeds;

/**
 * Receives the typed result of an MSC feed call, or its error message.
 */
public interface MSCResponseListener<T> {

    void onSuccess(T result);

    /**
     * A failure carries only a message, with no typed result.
     */
    void onError(String message);
}
