/*
 * Posts a feed story to one friend through MiSocial.publishFeedOnSN, answering through a callback
 * while call itself returns null. Unlike PublishFeedOnSN, it always builds a Bundle and a tracking
 * map, which are empty when the caller sends "null". It also passes the friend zid before the feed
 * name.
 */
package com.meldelix.sdk.mobile.ane.extensions.misocial;

import android.os.Bundle;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Publishes a feed on a friend's wall: the same arguments as PublishFeedOnSN, then the friend's zid.
 * The outcome goes to the callback id as in PublishFeedOnSN.
 */
public class PublishFeedToFriendOnSN implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] passedArgs) {

		// The cast sits outside the try, so a context that is not a ZdkANEContext throws out of
		// call.
		ZdkANEContext zdkContext = (ZdkANEContext) context;
		try {

			final String cbId = passedArgs[0].getAsString();
			String snid = passedArgs[1].getAsString();
			String feedName = passedArgs[2].getAsString();
			String caption = passedArgs[3].getAsString();
			String description = passedArgs[4].getAsString();
			String trackingParamsJsonString = passedArgs[5].getAsString();
			String optionsJsonString = passedArgs[6].getAsString();
			String friendZid = passedArgs[7].getAsString();

			// As in PublishFeedOnSN, the string "null" stands for no values.
			JSONObject trackingParams = "null".equals(trackingParamsJsonString) ? new JSONObject()
					: new JSONObject(trackingParamsJsonString);

			// Here "null" becomes an empty object, so the map and Bundle built below are empty
			// rather than null.
			JSONObject optionsObj = "null".equals(optionsJsonString) ? new JSONObject()
					: new JSONObject(optionsJsonString);
			Bundle postParams = new Bundle();
			Iterator<String> iter = optionsObj.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				// Values must be JSON strings. Any other type fails this cast and is logged by the
				// outer catch, and no callback follows.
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

			// The friend zid goes between the network and the feed name. This overload is distinct
			// from the one PublishFeedOnSN calls, which takes no zid.
			MiSocial.publishFeedOnSN(zdkContext.getActivity(), SocialUtil.SNID.getSNID(snid), friendZid, feedName,
					caption, description, trackParamsMap, postParams, new SocialUtil.SocialResponseListener<String>() {
				@Override
				public void onRequestComplete(String response) {
					try {
						// On success the callback gets the post id as {"post_id": id}, with code 0
						// and an empty reason.
						Utilities.callCallback(context, cbId, new JSONObject().put("post_id", response), 0, "");
					} catch (Exception e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}
				}

				@Override
				public void onError(int responseCode, String responseReason) {
					try {
						Utilities.callCallback(context, cbId, null, responseCode, responseReason);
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
