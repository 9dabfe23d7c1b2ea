/*
 * Forwards a delete request for one leaderboard ID, taken from the second argument, to the shared
 * Leaderboard instance. The listener's outcome is routed to Utilities.callCallback, keyed by the
 * first argument. Success sends status 0, while failure sends a null payload with the listener's
 * status code and response text. call returns null on every path.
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
public class Delete implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] passedArgs) {
		
		// Any exception while reading arguments or issuing the request is only logged, so the
		// caller's callback ID then gets no reply.
		try {
			// Extract the callback ID
			final String cbId = passedArgs[0].getAsString();
			
			// Extract parameters
			String sLeaderboardID = passedArgs[1].getAsString();
			
			// Delete the leaderboard through the shared instance
			Context ctx = context.getActivity().getApplicationContext();
			Leaderboard lb = Leaderboard.getSharedInstance(ctx);
			lb.delete(sLeaderboardID, new SocialUtil.SocialResponseListener<JSONArray>() {
				@Override
				public void onRequestComplete(JSONArray response) {
					// Log success
					Log.i(ZdkANEContext.TAG, "Leaderboard delete: success");
					
					// Success          
					try {
						// The JSONArray result is wrapped as {"responseArray": [...]} so the
						// payload handed to callCallback is an object, the same shape GetList and
						// SetScore use.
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
