/*
 * Bridges an AIR native-extension call into Leaderboard.create and reports the outcome through
 * Utilities.callCallback under the caller's callback ID. Arguments are read by position: callback
 * ID, leaderboard ID and an optional JSON options string. The request and its listener go to the
 * shared Leaderboard for the application context. The result comes back only through the listener,
 * and call always returns null.
 */
package com.meldelix.sdk.mobile.ane.extensions.leaderboard;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Leaderboard;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class Create implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] passedArgs) {
		
		try {
			// Extract the callback ID
			final String cbId = passedArgs[0].getAsString();
			
			// Extract parameters
			String sLeaderboardID = passedArgs[1].getAsString();
			// The string "null" doubles as the no-options marker, so a null third argument and a
			// literal "null" string both leave jsonObject null. Malformed JSON throws at parsing,
			// is logged below, and no callback is made.
			String jObject = "null";
			
			if(passedArgs[2] != null) {
				jObject = passedArgs[2].getAsString();
			}
			
			// Convert to JSONObject
			JSONObject jsonObject = null;
			if(jObject.equals("null") == false) {
				jsonObject = new JSONObject(jObject);
			}
			
			// Create the leaderboard
			Context ctx = context.getActivity().getApplicationContext();
			Leaderboard lb = Leaderboard.getSharedInstance(ctx);			
			lb.create(sLeaderboardID, jsonObject, new SocialUtil.SocialResponseListener<JSONObject>() {
				@Override
				public void onRequestComplete(JSONObject response) {
					// Log success
					Log.i(ZdkANEContext.TAG, "Leaderboard create: success");
					
					// Success          
					try {
						// Success reports status 0 and an empty message alongside the response
						// object.
						Utilities.callCallback(context, cbId, response, 0, "");
					} catch (Exception e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}
		        }
				
				@Override
				public void onError(int statusCode, String responseData) {					
					// Failure
					try {
						Utilities.callCallback(context, cbId, null, statusCode, responseData);
					} catch (Exception e) {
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
