/*
 * Registers the five local-notification functions into the extension's function map. Queueing,
 * cancelling and callback registration get working implementations, while the initialize and
 * badge-reset names each get their own NullFREFunction instance.
 */
package com.meldelix.sdk.mobile.ane.extensions.localnotifications;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

public class LocalNotificationFunctions {

	@SuppressWarnings("rawtypes")
	public static void addFunctions(Map<String, FREFunction> mFunctions) {
		
		// Initialize
		FREFunction f = new NullFREFunction();
		mFunctions.put("localnotifications_initialize", f);
		
		// Queue Local Notification
		f = new SendLocalNotification();
		mFunctions.put("localnotifications_queueLocalNotification", f);
		
		// Cancel Scheduled Notifications
		f = new CancelLocalNotification();
		mFunctions.put("localnotifications_cancelScheduledNotifications", f);
		
		// Set Application Badge Number to Zero
		f = new NullFREFunction();
		mFunctions.put("localnotifications_setApplicationBadgeNumberToZero", f);
		
		// Register  Notification Callback
		f = new RegisterLocalNotificationCallback();
		// The registration function stores the callback ID that LocalNotificationIntentService
		// later uses when delivering notification payloads.
		mFunctions.put("localnotifications_registerLocalNotificationCallback", f);
	}
}
