/*
 * Applies an incentive to an item through the shared EconomyManager and answers asynchronously.
 * The arguments are the item JSON, a second JSON string parsed into a JSONObject, and a callback
 * id. The outcome is sent to that id from the listener, while call itself returns null at once.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyIncentive implements FREFunction {
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {

		try {
			String itemJSONString = args[0].getAsString();

			String jsonString = args[1].getAsString();

			final String cbId = args[2].getAsString();

			Item item = Item.fromJsonString(itemJSONString);

			// Malformed JSON in either argument throws here; the error is only logged and no
			// callback ever fires.
			JSONObject jsonObject = new JSONObject(jsonString);

			EconomyManager.getSharedManager().applyIncentive(item, jsonObject, new GenericRequestListener() {
				@Override
				public void onSuccess() {
					JSONObject returnData = new JSONObject();
					try {
						// Putting a null value removes the key in org.json, so success delivers an
						// empty object with code 0.
						returnData.put("response", null);
						Utilities.callCallback(context, cbId, returnData, 0, "");
					} catch (JSONException e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
						e.printStackTrace();
					}
				}

				@Override
				public void onError(EconomyErrorCode errorCode, String errorMessage) {
					try {
						// Failure sends null data with the economy error code and message.
						Utilities.callCallback( context, cbId, null, errorCode.getErrorCode(),errorMessage );
					} catch (JSONException e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					} 
				}
			});

		}
		catch(Exception ex) {
			Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
		}

		return null;
	}
}
