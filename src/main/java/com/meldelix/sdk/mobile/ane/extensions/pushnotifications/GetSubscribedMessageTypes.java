/*
 * Fetches the push message types the user is subscribed to for one game and hands them back to
 * ActionScript through a callback. The call itself returns null at once, and
 * PushNotificationManager answers later through the listener. On success the listener turns the
 * type-to-flag map into a JSON object and reports it with status 0; on failure it reports the
 * error text with status 1.
 */
package com.meldelix.sdk.mobile.ane.extensions.pushnotifications;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.PushNotificationPermissions;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushResponseListener;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSubscribedMessageTypes implements FREFunction {
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			// args[1] holds the callback id cbID and args[0] the game id. A missing argument or
			// failed conversion lands in the outer catch, which only logs, so no callback is made.
			final String cbID = args[1].getAsString();
			final String gameId = args[0].getAsString();
			PushNotificationManager.INSTANCE.getSubscribedMessageTypes(new PushResponseListener<PushNotificationPermissions>() {
				@Override
				public void onSuccess (PushNotificationPermissions response) {
					Map<Integer, Boolean> permissions = response.getSubscribedMessageTypesForGame(gameId);
					// Keys are Integer message types, which Android's JSONObject(Map) rejects, so
					// each is put under its string form, e.g. 3 becomes "3".
					JSONObject returnData = new JSONObject();
					try {
						for (Map.Entry<Integer, Boolean> permission : permissions.entrySet()) {
							returnData.put(String.valueOf(permission.getKey()), permission.getValue());
						}
						// Called only after every entry is copied, e.g. {3=true, 7=false} is sent
						// as {"3":true,"7":false}; a JSONException while copying skips the
						// callback.
						Utilities.callCallback(context, cbID, returnData, 0, "");
					} catch (JSONException e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}
				}

				@Override
				public void onError (String error) {
					try {
						Utilities.callCallback(context, cbID, null, 1, error);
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
}
