/*
 * Requests a leaderboard's entry list and hands the result to the caller through
 * Utilities.callCallback. Four positional arguments are read: callback ID, leaderboard ID, an
 * optional filter and an optional JSON options string. Missing optional values fall back to
 * defaults before Leaderboard.getList is called on the shared instance. The array result is
 * wrapped in an object before delivery, and call itself always returns null.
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
public class GetList implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] passedArgs) {
		
		try {
			// Extract the callback ID
			final String cbId = passedArgs[0].getAsString();
			
			// Extract parameters
			String sLeaderboardID = passedArgs[1].getAsString();
			// A null third argument keeps the default filter "top"; any string passed is forwarded
			// as is.
			String sFilter = "top";
			if(passedArgs[2] != null) {
				sFilter = passedArgs[2].getAsString();
			}
			
			String jObject = "null";
			if(passedArgs[3] != null) {
				jObject = passedArgs[3].getAsString();
			}
			
			// Convert to JSONObject
			JSONObject jsonObject = null;
			// For example, passedArgs[3] null or "null" gives jsonObject null, while "{}" gives an
			// empty options object. Invalid JSON throws and skips the request.
			if(jObject.equals("null") == false) {
				jsonObject = new JSONObject(jObject);
			}
			
			// Get the list through the shared leaderboard instance
			Context ctx = context.getActivity().getApplicationContext();
			Leaderboard lb = Leaderboard.getSharedInstance(ctx);			
			lb.getList(sLeaderboardID, sFilter, jsonObject, new SocialUtil.SocialResponseListener<JSONArray>()	{
				@Override
				public void onRequestComplete(JSONArray response) {
					// Log success
					Log.i(ZdkANEContext.TAG, "Leaderboard getList: success");					
					
					// Success          
					try {
						// Wrapping yields {"responseArray": [...]} as the success payload, sent
						// with status 0.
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
