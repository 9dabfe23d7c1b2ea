package com.meldelix.sdk.push;

import com.meldelix.api.PushNotification;

/**
 * Receives the result of a push manager request: onSuccess(T) or onError(String).
 */
public interface PushResponseListener<T> extends PushNotification.PushNotificationResponseListener<T> {
}
