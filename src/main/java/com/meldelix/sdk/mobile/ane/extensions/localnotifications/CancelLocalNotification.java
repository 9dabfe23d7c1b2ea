/*
 * Cancels all scheduled local notifications by passing the current activity to
 * SystemNotificationChannel.cancelAllScheduled. The arguments are ignored, any exception is logged
 * rather than raised, and null is always returned.
 */
package com.meldelix.sdk.mobile.ane.extensions.localnotifications;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.notifications.SystemNotificationChannel;

public class CancelLocalNotification implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] arguments) {
		
		try {
			SystemNotificationChannel.cancelAllScheduled(context.getActivity());	
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		
		return null;
	}

}
