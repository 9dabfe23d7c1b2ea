/*
 * Fetches the user's neighbors on one network and returns them asynchronously through
 * Utilities.callCallback under the caller's callback id. On success each neighbor becomes
 * {"name","zid","snid"} under its zid, sent with code 0. On failure null data goes out with the
 * listener's status and message.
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

public class GetNeighborsOnSN implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try {

			final String cbId, snid;

			cbId = args[0].getAsString();
			snid = args[1].getAsString();

			// No limit or offset is passed, unlike the friend lookups, so the size of the result
			// is left to MiSocial.
			MiSocial.getNeighbors(SocialUtil.SNID.getSNID(snid), new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {
				@Override
				public void onRequestComplete(ArrayList<Friend> response) {

					Log.i (ZdkANEContext.TAG, "GetFriendsOnSN: success");

					try {						
						JSONObject returnVal = new JSONObject();
						// A null response is treated as an empty list, so the callback is still sent.
						for (Friend f : response != null ? response : new ArrayList<Friend>()) {
							JSONObject json = new JSONObject();
							json.put("name", f.mName);
							json.put("zid", f.mZid);
							json.put("snid", f.mSNUID);
						
							// Keyed by zid, so a repeated zid keeps only the later neighbor.
							returnVal.put(f.mZid, json);
						}
						Utilities.callCallback(ctx, cbId, returnVal, 0, "");
					}
					catch (Exception e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}
				}

				@Override
				public void onError(int status, String error) {
					try {
					    // Any exception from the callback is logged, and the caller then receives
					    // nothing.
					    Utilities.callCallback(ctx, cbId, null, status, error);
					}
					catch (Exception e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}
				}
			});
		}
		catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		return null;
	}
}
