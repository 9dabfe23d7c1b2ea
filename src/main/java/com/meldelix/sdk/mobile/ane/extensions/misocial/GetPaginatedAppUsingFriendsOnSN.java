/*
 * Fetches one page of the app-using friends on a network, with the offset and limit chosen by the
 * caller, and returns it asynchronously through Utilities.callCallback. Each entry is keyed by zid
 * and carries first name, last name and picture URL besides name, zid and snid. Errors send null
 * data with the listener's status and message.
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

public class GetPaginatedAppUsingFriendsOnSN implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try {
			final String cbId, snid;
			final int offset,limit;

			cbId = args[0].getAsString();
			snid = args[1].getAsString();
			// The caller passes offset before limit, but getAppUsingFriendsOnSN takes limit first.
			// Example: arguments (cb, snid, 100, 50) become getAppUsingFriendsOnSN(snid, 50, 100,
			// ...).
			offset = args[2].getAsInt();
			limit = args[3].getAsInt();
			
			MiSocial.getAppUsingFriendsOnSN(SocialUtil.SNID.getSNID(snid), limit, offset, new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {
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
                                // These three extra fields appear only in this paginated function.
                                // A null field leaves its key out, since a JSONObject put with a
                                // null value removes the key.
                                json.put("firstName", f.mFirstName);
                                json.put("lastName", f.mLastName);
                                json.put("picSquare", f.mPictureUrl);
                                
                                // Keyed by zid, so a repeated zid within the page keeps only the
                                // later entry.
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
