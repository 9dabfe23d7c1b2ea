/*
 * Schedules a local notification from a JSON description passed as the single argument. The fields
 * time, contentText, titleText, tickerText, notifId and userinfo are required. A missing key makes
 * the getter throw, and the exception is only logged, so nothing is posted. The activity's class
 * name is saved before NotificationCenter.postNotification is called.
 */
package com.meldelix.sdk.mobile.ane.extensions.localnotifications;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.notifications.NotificationCenter;

import org.json.JSONObject;

public class SendLocalNotification implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] arguments) {
		try {
			// Parse out JSON
			String messageDetails = arguments[0].getAsString();
			
			JSONObject msgDict = new JSONObject(messageDetails);

			// Grab details
			long when = System.currentTimeMillis();
			// "time" is an offset in seconds from now: for time 60, alertIn is 60000 ms and the
			// fire time passed on is currentTimeMillis plus 60000.
			long alertIn = msgDict.getLong("time") * 1000;
			String message = msgDict.getString("contentText");
			String title = msgDict.getString("titleText");
			int smallIconId = context.getResourceId("drawable.sgs_x_promo_dog");
			String tickerText = msgDict.getString("tickerText");
			int notificationId = msgDict.getInt("notifId");
			int[] activationRange = { 1 };
			String userinfo = msgDict.getString("userinfo");
			
			LocalNotificationIntentService.mainActivityClassName = 
					context.getActivity().getClass().getName();
			
			NotificationCenter.postNotification(context.getActivity(), 
					smallIconId, 
					title, 
					message, 
					tickerText, 
					when + alertIn, 
					activationRange, 
					notificationId, 
					userinfo);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		
		return null;
	}

}
