/*
 * Fetches the configuration of one leaderboard through the shared Leaderboard instance and relays
 * it to the caller's callback ID. Argument 0 is the callback ID and argument 1 the leaderboard ID.
 * The listener's JSONObject goes to Utilities.callCallback unchanged with status 0, while onError
 * passes a null payload with its status code and response text.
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
public class GetConfig implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] passedArgs) {
		
		try {
			// Extract the callback ID
			final String cbId = passedArgs[0].getAsString();
			
			// Extract parameters
			String sLeaderboardID = passedArgs[1].getAsString();
			
			// Get Config
			Context ctx = context.getActivity().getApplicationContext();
			Leaderboard lb = Leaderboard.getSharedInstance(ctx);
			lb.getConfig(sLeaderboardID, new SocialUtil.SocialResponseListener<JSONObject>() {
				@Override
				public void onRequestComplete(JSONObject response) {
					// Log success
					Log.i(ZdkANEContext.TAG, "Leaderboard getConfig: success");
					
					// Success          
					try {
						Utilities.callCallback(context, cbId, response, 0, "");
					} catch (Exception e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}
		        }
				
				@Override
				public void onError(int statusCode, String responseData) {					
					// Failure
					try {
						// Exceptions from delivering the callback are logged and swallowed, so a
						// failed delivery does not propagate out of the listener.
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
