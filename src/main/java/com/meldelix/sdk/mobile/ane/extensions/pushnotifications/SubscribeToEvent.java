/*
 * Subscribes the user to one push message type or unsubscribes them from it. args[0] is the
 * subscribe flag, args[1] the integer type and args[2] the callback id. PushNotificationManager's
 * JSON reply is passed to the callback unchanged with status 0, and an error string with status 1.
 */
package com.meldelix.sdk.mobile.ane.extensions.pushnotifications;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeToEvent implements FREFunction {
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			boolean subscribe = args[0].getAsBool();
			int messageType = args[1].getAsInt();
			final String cbId = args[2].getAsString();

			// The call returns null at once; the result only arrives through this listener.
			PushNotificationManager.INSTANCE.setEventSubscription(messageType, subscribe, new PushResponseListener<JSONObject>() {
				@Override
				public void onSuccess (JSONObject response) {
					try {
						Utilities.callCallback(context, cbId, response, 0, "");
					} catch (JSONException e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}
				}

				@Override
				public void onError (String error) {
					try {
						Utilities.callCallback(context, cbId, null, 1, error);
					} catch (JSONException e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}
				}
			});
		} catch (Exception e) {
			Log.i(ZdkANEContext.TAG, "Resource ID: " + context.getResourceId("drawable.close"));
		}
		return null;
	}
}
