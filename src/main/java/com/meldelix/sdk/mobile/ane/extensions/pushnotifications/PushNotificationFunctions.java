/*
 * Binds each ActionScript-side push-notification function name to the handler that serves it, by
 * putting them into the extension's name-to-function map; a later put with the same key would
 * replace the handler.
 */
package com.meldelix.sdk.mobile.ane.extensions.pushnotifications;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

public class PushNotificationFunctions {
	public static void addFunctions (Map<String, FREFunction> functionMap) {
		// The plain initialize name is bound to NullFREFunction, while the set-up work is bound to
		// pushnotifications_initializeNotifications.
		functionMap.put("pushnotifications_initialize", new NullFREFunction());
		functionMap.put("pushnotifications_initializeNotifications", new PushNotificationsStoreInitialize());
		functionMap.put("pushnotifications_registerCallbackForEvent", new PushNotificationsRegisterCallbackForEvent());
		functionMap.put("pushnotifications_sendPushNotification", new SendPushNotification());
		functionMap.put("pushnotifications_getSubscribedMessageTypes", new GetSubscribedMessageTypes());
		functionMap.put("pushnotifications_subscribeToEvent", new SubscribeToEvent());
	}
}
