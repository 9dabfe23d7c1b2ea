/*
 * Looks up the neighbor invites still pending for the user on one social network and answers
 * through a callback rather than the return value, which is always null.
 * MiSocial.getPendingNeighborInvites runs the request. Its listener later passes one of two
 * results to Utilities.callCallback: a JSON object of invites keyed by zid with code 0, or null
 * data with the error code and reason.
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
public class GetPendingNeighborInvitesOnSN implements FREFunction
{
	@Override
	public FREObject call(final FREContext context, FREObject[] passedArgs)
	{
		try
		{
			final String cbId = passedArgs[0].getAsString();
			// SocialUtil.SNID.getSNID converts this value. If either argument is missing, reading
			// it throws and the outer catch logs it, so no callback is ever sent.
			String snid = passedArgs[1].getAsString();

			MiSocial.getPendingNeighborInvites(SocialUtil.SNID.getSNID(snid), new SocialUtil.SocialResponseListener<ArrayList<Friend>>()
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
							
							// Entries are keyed by zid, so a repeated zid keeps only its last
							// friend; an empty list sends {} with code 0.
							returnVal.put(f.mZid,json);
						}
						
						Utilities.callCallback(context,cbId,returnVal,0,"");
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
			Log.e(ZdkANEContext.TAG,e.getMessage(),e);
		}
		
		return null;
	}

}
