/*
 * Publishes a feed story on a network from seven string arguments and reports the post id through
 * a callback. Two of the arguments are JSON strings: the tracking params become a String map and
 * the optional args become an Android Bundle. Each is passed as null when the caller sends the
 * text "null". MiSocial.publishFeedOnSN does the posting and call returns null at once. The
 * listener then forwards {"post_id": id} or the error to Utilities.callCallback.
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

public class PublishFeedOnSN implements FREFunction
{
	@Override
	public FREObject call(final FREContext context, FREObject[] passedArgs) 
	{
		// This cast requires a ZdkANEContext and sits outside the try, so any other context type
		// throws out of call.
		ZdkANEContext zdkContext = (ZdkANEContext)context;
		try
		{
			final String cbId = passedArgs[0].getAsString();
			String snid = passedArgs[1].getAsString();
			String feedName = passedArgs[2].getAsString();
			String caption = passedArgs[3].getAsString();
			String description = passedArgs[4].getAsString();
			String trackParamsJson = passedArgs[5].getAsString();
			String optionArgsJson = passedArgs[6].getAsString();
			
			Bundle bundle = null;
			HashMap<String,String> trackParamsMap = null;
			
			// The text "null" means no tracking params and leaves the map null rather than empty.
			// For example, {"src":"feed"} gives one entry, src→feed.
			if( !trackParamsJson.equals("null") )
			{
				JSONObject trackParams = new JSONObject(trackParamsJson);
				Iterator<String> trackParamsIterator = trackParams.keys();
				trackParamsMap = new HashMap<String,String>();
				while( trackParamsIterator.hasNext() )
				{
					String key = trackParamsIterator.next();
					// Every value must be a JSON string. A number or object fails this cast, the
					// outer catch logs it, and nothing is published or reported.
					String value = (String) trackParams.get(key);
					trackParamsMap.put(key, value);
				}
			}
			
			if( !optionArgsJson.equals("null") )
			{
				JSONObject optionalArgs = new JSONObject(optionArgsJson);
				Iterator<String> iter = optionalArgs.keys();
				bundle = new Bundle();
				while( iter.hasNext() )
				{
					String key = iter.next();
					String value = (String) optionalArgs.get(key);
					bundle.putString(key, value);
				}
			}

			MiSocial.publishFeedOnSN(zdkContext.getActivity(), SocialUtil.SNID.getSNID(snid), feedName, caption, description, trackParamsMap,bundle, new SocialUtil.SocialResponseListener<String>()
			{
				@Override
				public void onRequestComplete(String response)
				{
					
					Log.i(ZdkANEContext.TAG,"GetFriendsOnSN: success");
					try
					{
						// The response is the bare post id, handed on as {"post_id": id}.
						JSONObject returnData = new JSONObject().put("post_id", response);

						Utilities.callCallback(context, cbId,returnData,0,"");
					}
					catch(Exception e)
					{
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}
				}
				
				@Override
				public void onError(int responseCode, String responseReason)
				{
					try
					{
						Utilities.callCallback(context, cbId, null, responseCode, responseReason);
					}
					catch (Exception e) 
					{
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}
				}
			});
		} 
		catch(Exception e)
		{
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		
		return null;
	}

}
