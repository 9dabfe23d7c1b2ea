/*
 * Returns the friends to whom a request was recently sent on one network. MiSocial hands back the
 * list directly instead of through a listener, so the callback is sent inside call itself with
 * code 0. There is no error-code path: any exception skips the callback and is only logged.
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

public class GetFriendsWithRecentlySentRequestOnSN implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try {
			final String cbId, snid;

			cbId = args[0].getAsString();
			snid = args[1].getAsString();
			
			// Because the result is returned here, call does not finish until this lookup returns.
			ArrayList<Friend> response = MiSocial.getFriendsWithRecentlySentRequestsOnSN(SocialUtil.SNID.getSNID(snid));

			Log.i (ZdkANEContext.TAG, "GetFriendsOnSN: success");

			JSONObject returnVal = new JSONObject();
			// A null list (no request sent yet) gives {}.
			if (response != null) {
			for (Friend f : response) {
				JSONObject json = new JSONObject();
				json.put("name", f.mName);
				json.put("zid", f.mZid);
				json.put("snid", f.mSNUID);
			
				// The cache knows only the network user id of each recipient, so it is the key.
				returnVal.put(f.mSNUID, json);
			}
			}
			// Unlike the asynchronous functions, this callback runs on the thread that invoked
			// call.
			Utilities.callCallback(ctx, cbId, returnVal, 0, "");
		}
		catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		return null;
	}
}
