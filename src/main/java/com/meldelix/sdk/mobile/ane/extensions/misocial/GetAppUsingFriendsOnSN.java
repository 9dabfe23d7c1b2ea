/*
 * Fetches the friends on one network who use the app and returns them asynchronously through
 * Utilities.callCallback under the caller's callback id. Success sends an object keyed by zid,
 * with name, zid and snid for each friend, and code 0. Failure sends null data with the listener's
 * status and message.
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

public class GetAppUsingFriendsOnSN implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try {
			final String cbId, snid;

			cbId = args[0].getAsString();
			snid = args[1].getAsString();
			
			// The values 50 and 0 sit where GetPaginatedAppUsingFriendsOnSN passes limit and
			// offset, so this returns only the first 50 entries.
			MiSocial.getAppUsingFriendsOnSN(SocialUtil.SNID.getSNID(snid), 50, 0, new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {
				@Override
				public void onRequestComplete(ArrayList<Friend> response) {
					Log.i (ZdkANEContext.TAG, "GetFriendsOnSN: success");
	
					try {
						JSONObject returnVal = new JSONObject();
						if (response != null) {
							for (Friend f : response) {
								JSONObject json = new JSONObject();
								json.put("name", f.mName);
								json.put("zid", f.mZid);
								json.put("snid", f.mSNUID);
							
								// Entries are keyed by zid, so a repeated zid keeps only the later
								// friend.
								returnVal.put(f.mZid, json);
							}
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
