/*
 * Fetches one page of the user's friends on a network, with the offset and limit chosen by the
 * caller, and returns it asynchronously through Utilities.callCallback under the callback id. Each
 * friend becomes {"name","zid","snid"} under its zid, sent with code 0. Failure sends null data
 * with the listener's status and message.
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

public class GetPaginatedFriendsOnSN implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try {
			final String cbId, snid;
			final int offset,limit;

			cbId = args[0].getAsString();
			snid = args[1].getAsString();
			offset = args[2].getAsInt();
			// Read as offset then limit but passed to getFriendsOnSN as limit then offset.
			// Example: arguments (cb, snid, 0, 25) give getFriendsOnSN(snid, 25, 0, ...).
			limit = args[3].getAsInt();
			
			MiSocial.getFriendsOnSN(SocialUtil.SNID.getSNID(snid), limit, offset, new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {
				@Override
				public void onRequestComplete(ArrayList<Friend> response) {
					Log.i (ZdkANEContext.TAG, "GetFriendsOnSN: success");
	
					try {						
						JSONObject returnVal = new JSONObject();
						// A null page is treated as an empty list, so the callback still fires.
						for (Friend f : response != null ? response : new ArrayList<Friend>()) {
							JSONObject json = new JSONObject();
							json.put("name", f.mName);
							json.put("zid", f.mZid);
							json.put("snid", f.mSNUID);
						
							// Keyed by zid, so a repeated zid within the page keeps only the later
							// friend.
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
