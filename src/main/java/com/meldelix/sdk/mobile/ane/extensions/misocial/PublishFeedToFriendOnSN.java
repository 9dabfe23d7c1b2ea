package com.meldelix.sdk.mobile.ane.extensions.misocial;

import android.os.Bundle;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Reads and parses the feed arguments; no feed is published and no callback is made.
 */
public class PublishFeedToFriendOnSN implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) {

		// The cast runs outside the try, so a context of another type throws uncaught.
		ZdkANEContext zdkContext = (ZdkANEContext) context;
		try {

			// These reads only check that the arguments exist and are strings; the values are
			// discarded.
			passedArgs[0].getAsString();
			passedArgs[1].getAsString();
			passedArgs[2].getAsString();
			passedArgs[3].getAsString();
			passedArgs[4].getAsString();
			String trackingParamsJsonString = passedArgs[5].getAsString();
			String optionsJsonString = passedArgs[6].getAsString();
			passedArgs[7].getAsString();

			// Unlike PublishFeedOnSN, the string "null" is not special here and fails to parse,
			// which is logged.
			JSONObject trackingParams = new JSONObject(trackingParamsJsonString);

			JSONObject optionsObj = new JSONObject(optionsJsonString);
			Bundle postParams = new Bundle();
			Iterator<String> iter = optionsObj.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				// Any non-string option value throws a ClassCastException, which is caught and
				// logged.
				String value = (String) optionsObj.get(key);
				postParams.putString(key, value);
			}

			Iterator<String> trackParamsIterator = trackingParams.keys();
			HashMap<String, String> trackParamsMap = new HashMap<String, String>();
			while (trackParamsIterator.hasNext()) {
				String key = trackParamsIterator.next();
				String value = (String) trackingParams.get(key);
				trackParamsMap.put(key, value);
			}

		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}

}
