/*
 * Submits a score for one leaderboard through the shared Leaderboard instance and reports the
 * result to the caller's callback ID. The positional arguments are callback ID, leaderboard ID,
 * integer score and an optional JSON options string. On success the listener's JSONArray is
 * wrapped under "responseArray". Failures pass a null payload with the status code and response
 * text. Every path returns null.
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

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class SetScore implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] passedArgs) {
		
		try {
			// Extract the callback ID
			final String cbId = passedArgs[0].getAsString();
			
			// Extract parameters
			String sLeaderboardID = passedArgs[1].getAsString();
						
			// The score argument is required: unlike the options argument it has no null check, so
			// a null here throws and ends the call with only a log entry.
			int iValue = passedArgs[2].getAsInt();

			String jObject = "null";
			if(passedArgs[3] != null) {
				jObject = passedArgs[3].getAsString();
			}
			
			// Convert to JSONObject
			JSONObject jsonObject = null;
			// As in Create, a null fourth argument or the string "null" means no options object.
			if(jObject.equals("null") == false) {
				jsonObject = new JSONObject(jObject);
			}
			
			// Set Score
			Context ctx = context.getActivity().getApplicationContext();
			Leaderboard lb = Leaderboard.getSharedInstance(ctx);
			lb.setScore(sLeaderboardID, iValue, jsonObject, new SocialUtil.SocialResponseListener<JSONArray>() {
				@Override
				public void onRequestComplete(JSONArray response) {
					// Log success
					Log.i(ZdkANEContext.TAG, "Leaderboard setScore: success");
					
					// Success          
					try {
						JSONObject data = new JSONObject();
						data.put("responseArray", response);
						
						Utilities.callCallback(context, cbId, data, 0, "");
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
