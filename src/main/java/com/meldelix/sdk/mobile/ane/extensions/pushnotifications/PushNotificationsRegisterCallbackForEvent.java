/*
 * Lets ActionScript register a callback for incoming push messages. Each message that
 * PushNotificationManager delivers to the listener is first reported to callback cbID as
 * {"message": text} with status 0. It is then re-posted through NotificationCenter as a local
 * notification five seconds later. That local notification uses the fixed title, ticker, id,
 * channel and user info values set in dispatchPushNotification.
 */
package com.meldelix.sdk.mobile.ane.extensions.pushnotifications;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.mobile.ane.extensions.localnotifications.LocalNotificationIntentService;
import com.meldelix.sdk.notifications.NotificationCenter;
import com.meldelix.sdk.push.PushNotificationListener;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushNotificationMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationsRegisterCallbackForEvent implements FREFunction {

	@Override
    public FREObject call(final FREContext context, FREObject[] args) {
		try {
			final String cbID = args[1].getAsString();
			args[0].getAsInt();
			Log.i("PushNotification", "Register the callback for Push Notification: " + cbID);
			// Each call builds a new listener that captures this call's cbID and context, which
			// are used for every later message.
			PushNotificationManager.INSTANCE.registerNotificationListener(new PushNotificationListener () {
				@Override
				public void onMessage(PushNotificationMessage notification) {
					Log.i("PushNotification", "On Message in Listener: " + cbID);
					try{
						JSONObject jsonObject = new JSONObject();
				        jsonObject.put("message", notification.getMessage());
				        Utilities.callCallback(context, cbID, jsonObject, 0, "");
						// Runs only if building the JSON and invoking the callback did not throw;
						// a JSONException skips the local notification too.
						dispatchPushNotification(context, notification);
					} catch (JSONException e) {
			            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
			        }
				}

			});
		} catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
	}

	private void dispatchPushNotification(FREContext context, PushNotificationMessage notification){
		Log.i("PushNotification", "Dispatch the notification: " + notification.getMessage());

		// Re-post the push message as a local notification five seconds from now
		sendPushNotificationAsLocal(context, notification.getMessage(), "War of the Fallen", "War of the Fallen", 888, "{\"lnID\":1}", 5);
	}

	// Sends a local notification in the notification center
	private void sendPushNotificationAsLocal(FREContext context, String contentText, String titleText, String tickerText, int notifId,
			String userinfo, long t) {
		try {
			// t is in seconds, so the delay of 5 gives a trigger time of the current epoch
			// milliseconds plus 5000.
			long time = System.currentTimeMillis() + (t * 1000);

			int resource_id = context.getResourceId("drawable.sgs_x_promo_dog");

			int[] channels = {1};

			// Stores the running activity's class name in a static field of
			// LocalNotificationIntentService, set again before each post.
			LocalNotificationIntentService.mainActivityClassName = context.getActivity().getClass().getName();
			// Call the NotificationCentre to dispatch the notification
			NotificationCenter.postNotification(
					context.getActivity(),
					resource_id,
					titleText,
					contentText,
					tickerText,
					time,
					channels,
					notifId,
					userinfo);
		} catch (Exception e) {
            // Any exception here is logged and not passed back to ActionScript.
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }
	}
}
