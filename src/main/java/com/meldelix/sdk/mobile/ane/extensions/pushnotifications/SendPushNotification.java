/*
 * Sends a push notification built from ActionScript data. args[0] is a JSON string whose message,
 * badgeNumber, soundEffect, expiry and messageID keys fill a PushNotificationMessage, with
 * optional appData and vars parsed as nested JSON. args[1] to args[4] give the zid, SNID string,
 * sandbox flag and callback id. The server response comes back later as {"response": text} with
 * status 0, or as the error text with status 1.
 */
package com.meldelix.sdk.mobile.ane.extensions.pushnotifications;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushNotificationMessage;
import com.meldelix.sdk.push.PushResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPushNotification implements FREFunction {
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			JSONObject msgDict = new JSONObject(args[0].getAsString());
			String zid = args[1].getAsString();
			String snid = args[2].getAsString();
			Boolean sandbox = args[3].getAsBool();
			final String cbId = args[4].getAsString();

			PushNotificationMessage notification = new PushNotificationMessage();
			// Each of these five keys is required: getString, getInt and getLong throw
			// JSONException if a key is absent or has the wrong type, which ends the call in the
			// outer catch with no callback.
			notification.setMessage(msgDict.getString("message"));
			notification.setBadgeCount(msgDict.getInt("badgeNumber"));
			notification.setSound(msgDict.getString("soundEffect"));
			notification.setExpiry(msgDict.getLong("expiry"));
			notification.setMessageType(msgDict.getInt("messageID"));

			// Four-character values are skipped as empty
			if (msgDict.has("appData") && msgDict.getString("appData").length() != 4) {
				// The value must itself be JSON object text, e.g. "{\"k\":1}"; a malformed string
				// throws and aborts the send.
				notification.setAppData(new JSONObject(msgDict.getString("appData")));
			}

			if (msgDict.has("vars") && msgDict.getString("vars").length() != 4) {
				notification.setTemplateVariables(new JSONObject(msgDict.getString("vars")));
			}
			// Reached only if every earlier step succeeded, since any throw above jumps straight
			// to the outer catch.
			PushNotificationManager.INSTANCE.sendNotification(sandbox, zid, SocialUtil.SNID.getSNID(snid), notification,
					new PushResponseListener<String>() {
						@Override
						public void onSuccess (String response) {
							JSONObject json = new JSONObject();
							try {
								json.put("response", response);
								Utilities.callCallback(context, cbId, json, 0, "");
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
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
