/*
 * Starts the economy manager for a social network named by an identifier string and answers
 * ActionScript through two callback ids. The method returns null right after handing over the
 * listener, and only the listener's callbacks carry results as JSON via Utilities.callCallback. On
 * success the result callback gets the unacknowledged player messages with isLocalCacheAvailable
 * false. On error it gets a null payload with the code and message. A ready cache is signalled on
 * the other callback.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupWithSnid3 implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			// These are captured as finals so the anonymous listener can still use them after call
			// has returned.
			final String snid2String = args[0].getAsString();
			final String CacheAvaialbleCbId = args[1].getAsString();
			final String OnResultCbId = args[2].getAsString();

			StartupListener listener = new StartupListener() {

				@Override
				public void onStartupSuccess(
						List<PlayerMessage> unacknowledgedMessages) {
					JSONObject returnData = new JSONObject();

					try {

						JSONArray data = new JSONArray();

						// Each message is re-parsed from its own JSON string into a JSONObject, so
						// the array nests objects rather than quoted strings. An empty list yields
						// an empty array.
						for (int i = 0 ; i < unacknowledgedMessages.size() ; i++) {

							PlayerMessage pm = unacknowledgedMessages.get(i);
							JSONObject jObj = new JSONObject(pm.toJsonString());
							data.put(i, jObj);
						}

						returnData.put("unacknowledgedPlayerMessages", data);
						returnData.put("isLocalCacheAvailable", false);

						// Code 0 and an empty message go with the payload on success, whereas the
						// error path passes the real error code and message with no payload.
						Utilities.callCallback(context, OnResultCbId, returnData, 0, "");



					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onStartupError(EconomyErrorCode errorCode,
						String errorMsg, boolean isCacheAvailable) {

					JSONObject errData = new JSONObject();

					try {
						errData.put("isLocalCacheAvailable", isCacheAvailable);
						Utilities.callCallback(context, OnResultCbId, null, errorCode.getErrorCode(), errorMsg);
					} catch (JSONException e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}


				}

				@Override
				public void onCacheAvailable() {
					JSONObject ret = new JSONObject();
					try{
					ret.put("isLocalCacheAvailable", true);
					// Uses the separate cache callback id with isLocalCacheAvailable true, which
					// keeps this signal apart from the final result.
					Utilities.callCallback(context, CacheAvaialbleCbId, ret, 0, "");
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			// SocialUtil maps the identifier string to a SNID value before startup, and a failure
			// there is only logged.
			EconomyManager.getSharedManager().startup(SocialUtil.SNID.getSNID(snid2String), listener);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}

}
