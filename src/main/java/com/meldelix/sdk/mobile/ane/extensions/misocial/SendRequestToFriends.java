/*
 * Forwards an ActionScript request to MiSocial.sendRequestToFriends and reports the outcome back
 * through Utilities.callCallback under the caller's callback id. The friend list arrives as a JSON
 * array string, and the optional arguments arrive as a JSON object string that is copied into a
 * Bundle. On success the response map is wrapped as {"response": {"data": ...}}. Exceptions are
 * logged and the function returns null.
 */
package com.meldelix.sdk.mobile.ane.extensions.misocial;

import android.os.Bundle;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendRequestToFriends implements FREFunction {

	public FREObject call(FREContext context, FREObject[] args) {

		ZdkANEContext zdkContext = (ZdkANEContext)context;
		try {

			// Declared final because the anonymous listener reads it later, when the request
			// finishes.
			final String cbId = args[0].getAsString();
			String friendSnZids = args[1].getAsString();
			String snId = args[2].getAsString();
			String message = args[3].getAsString();
			String description = args[4].getAsString();
			String optionalArgs = args[5].getAsString();
	
			// Malformed JSON throws here, so no request is sent and only a log entry remains.
			JSONArray friends = new JSONArray(friendSnZids);

			Bundle params = null;
			// The text "null" means there are no options, and params stays null.
			if(!optionalArgs.equals("null")){
				params = new Bundle();
				JSONObject jsonObj = new JSONObject(optionalArgs);
				Iterator<String> iter = jsonObj.keys();
				while (iter.hasNext()){
					String key = iter.next();
					// Each option value must be a JSON string; a number or boolean value throws
					// ClassCastException and aborts the whole call.
					String value = (String) jsonObj.get(key);
					//if key is useSuggestedFriends then convert value in string to boolean
					if(key.equalsIgnoreCase("useSuggestedFriends")) {
						// The key matches in any case but is stored as given; "1" gives true,
						// while "true", "0" or any other text gives false.
						if(value.equals("1"))
							params.putBoolean(key, true);
						else
							params.putBoolean(key, false);
					}
					else {
						params.putString(key, value);
					}
					
				}
			}
			
			MiSocial.sendRequestToFriends(zdkContext.getActivity(), SocialUtil.SNID.getSNID(snId), friends, message, description, params, new SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>>(){
				public void onRequestComplete(HashMap<String, ArrayList<Friend>> response) {
					// TODO convert data.
					Log.i(ZdkANEContext.TAG, "GetFriendsOnSN: success");
					try{
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("data", response);
						
						JSONObject callbackResponseObject = new JSONObject();
						callbackResponseObject.put("response", jsonObject);
	
						// Success always reports code 0 with an empty message.
						Utilities.callCallback(context, cbId, callbackResponseObject, 0, "");
						
					}
					catch(Exception e){
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}
				}
				
				public void onError(int errorCode, String errorMessage) {
					try {
						// Errors send null data together with the network's code and message.
						Utilities.callCallback(context, cbId, null, errorCode, errorMessage);
					} catch (Exception e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}
				}
			});
		}catch (Exception e){
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}		
		return null;
	}	
}
