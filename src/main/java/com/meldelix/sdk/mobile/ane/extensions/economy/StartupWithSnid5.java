/*
 * Starts the economy manager with a numeric user id and a token, reporting through the same
 * two-callback JSON scheme as the network-id startup. It reads its arguments from slots 1 to 4 and
 * returns null immediately after passing the listener. Only the listener's callbacks carry
 * results: success sends the player messages, error sends a code and message, and a ready cache is
 * signalled on the cache callback id.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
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

public class StartupWithSnid5 implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		try{

			// The id arrives as a string and is parsed as a long. A non-numeric value throws
			// before any listener exists, so neither callback ever fires.
			final Long snuidString = Long.parseLong(args[1].getAsString());
			final String tokenString = args[2].getAsString();
			final String CacheAvaialbleCbId = args[3].getAsString();
			final String OnResultCbId = args[4].getAsString();


			StartupListener startupListener = new StartupListener() {

				@Override
				public void onStartupSuccess(
						List<PlayerMessage> unacknowledgedPlayerMessages) {
					JSONObject jo = new JSONObject();
					try {
						JSONArray data = new JSONArray();
						// Messages are copied in list order, each parsed from its JSON string into
						// a nested object.
						for(int i = 0; i < unacknowledgedPlayerMessages.size() ; i++){
							PlayerMessage pm = unacknowledgedPlayerMessages.get(i);
							JSONObject jObj = new JSONObject(pm.toJsonString());
							data.put(i, jObj);
						}
						jo.put("unacknowledgedPlayerMessages", data);
						jo.put("isLocalCacheAvailable", false);
						Utilities.callCallback(context, OnResultCbId, jo, 0,"");
					} catch (JSONException e) {
						e.printStackTrace();
					}


				}

				@Override
				public void onStartupError(EconomyErrorCode errorCode, String message, boolean isCacheAvailable) {
					JSONObject jo = new JSONObject();
					try{
						jo.put("isLocalCacheAvailable", isCacheAvailable);
						// On error the payload is null, and the code and message travel as
						// separate arguments.
						Utilities.callCallback(context, OnResultCbId, null, errorCode.getErrorCode(), message);
					} catch (JSONException e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}

				}

				@Override
				public void onCacheAvailable() {
					JSONObject ret = new JSONObject();
					try{
						ret.put("isLocalCacheAvailable", true);
					Utilities.callCallback(context, CacheAvaialbleCbId, ret, 0, "");
					}catch (JSONException e) {
						e.printStackTrace();
					}

				}
			};

			// longValue unboxes the parsed id for the startup overload that takes a long, a token
			// and the listener.
			EconomyManager.getSharedManager().startup(snuidString.longValue(), tokenString, startupListener);

		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		return null;

	}

}
