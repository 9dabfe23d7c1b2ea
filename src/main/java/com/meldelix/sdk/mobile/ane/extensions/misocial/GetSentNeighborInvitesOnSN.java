/*
 * Fetches the neighbor invites the user has sent on one social network and delivers them
 * asynchronously under the caller's callback id; call returns null in every case. Each invitee
 * becomes {name, zid, snid}, stored under its zid in one JSON object and passed with code 0. A
 * failure passes null data with the listener's code and reason.
 */
package com.meldelix.sdk.mobile.ane.extensions.misocial;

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

import org.json.JSONObject;

/**
 * Input params: callbackId, snid
 */
public class GetSentNeighborInvitesOnSN implements FREFunction
{
	@Override
	public FREObject call(final FREContext context, FREObject[] passedArgs)
	{
		try
		{
			// This is final so the listener can use it. If reading either argument throws, the
			// outer catch logs it and the request is never made.
			final String cbId = passedArgs[0].getAsString();
			String snid = passedArgs[1].getAsString();

			MiSocial.getSentNeighborInvites(SocialUtil.SNID.getSNID(snid), new SocialUtil.SocialResponseListener<ArrayList<Friend>>()
			{
				@Override
				public void onRequestComplete(ArrayList<Friend> response)
				{
					Log.i(ZdkANEContext.TAG,"GetFriendsOnSN: success");
					try
					{
						JSONObject returnVal = new JSONObject();
						for( Friend f : response )
						{
							JSONObject json = new JSONObject();
							json.put("name", f.mName);
							json.put("zid",f.mZid);
							json.put("snid",f.mSNUID);
							
							returnVal.put(f.mZid,json);
						}
						
						Utilities.callCallback(context, cbId,returnVal,0,"");
					}
					catch(Exception e)
					{
						// A failure while building or sending the result is only logged, so the
						// caller's callback then never fires.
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
			Log.e(ZdkANEContext.TAG,e.getMessage(),e);
		}
		
		return null;
	}

}
