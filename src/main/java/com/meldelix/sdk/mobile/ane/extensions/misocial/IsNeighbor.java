/*
 * Asks MiSocial whether the user with a given zid is a neighbor on a network and sends the answer
 * back through a callback; call itself always returns null. On success the callback data is
 * {"isNeighbor": response} with code 0. On error the data is null and the listener's code and
 * reason are passed instead.
 */
package com.meldelix.sdk.mobile.ane.extensions.misocial;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

/**
 * Input params: callbackId, snid, zid
 */
public class IsNeighbor implements FREFunction
{

	@Override
	public FREObject call(final FREContext context, FREObject[] passedArgs)
	{
		try
		{
			final String cbId = passedArgs[0].getAsString();
			String snid = passedArgs[1].getAsString();
			// The third argument is required. With only two, reading it throws, the outer catch
			// logs it and MiSocial is never asked.
			String zid = passedArgs[2].getAsString();

			MiSocial.isNeighbor(SocialUtil.SNID.getSNID(snid), zid,
					new SocialUtil.SocialResponseListener<Boolean>()
					{
						@Override
						public void onRequestComplete(Boolean response)
						{

							JSONObject json = new JSONObject();
							try
							{
								json.put("isNeighbor", response);
								Log.i(ZdkANEContext.TAG, "connect to cbIdString: " + cbId);
								Utilities.callCallback(context, cbId, json, 0, "");
							}
							catch (Exception e)
							{
								Log.e(ZdkANEContext.TAG, e.getMessage(), e);
							}
						}

						@Override
						public void onError(int responseCode,
								String responseReason)
						{
							try
							{
								Utilities.callCallback(context, cbId, null,
										responseCode, responseReason);
							}
							catch (Exception e)
							{
								Log.e(ZdkANEContext.TAG, e.getMessage(), e);
							}
						}
					});

		}
		catch (Exception e)
		{
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		return null;
	}
}
