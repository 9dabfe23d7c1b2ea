/*
 * Fetches profile details for the user of the stored Facebook session and returns them through a
 * callback. The call takes the session's zid and asks ExternalSn.getUserInfoList for a fixed list
 * of fields, then returns null at once. The listener later builds a JSON object keyed by zid and
 * hands it to Utilities.callCallback, or hands over the error code and reason instead.
 */
package com.meldelix.sdk.mobile.ane.extensions.misocial;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.ExternalSn;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserInfo implements FREFunction
{
	@Override
	public FREObject call(final FREContext context, FREObject[] passedArgs)
	{
		try
		{
			final String cbId = passedArgs[0].getAsString();

			// The session is always the Facebook one, whatever network the caller uses. With no
			// session, reading its fields below throws and the outer catch logs it, so no callback
			// is sent.
			UserSession session = UserSessionManager.getInstance(context.getActivity()).getSession(SocialUtil.SNID.Facebook);

			JSONArray fields = new JSONArray();
			fields.put("zid");
			fields.put("snUid");
			fields.put("name");
			fields.put("firstName");
			fields.put("lastName");
			fields.put("locale");
			fields.put("lastLogin");
			fields.put("appUser");
			fields.put("dob");
			fields.put("email");
			fields.put("sex");
			fields.put("pic");
			fields.put("picSquare");
			fields.put("picSmall");
			fields.put("picBig");

			JSONArray snUids = new JSONArray();
			snUids.put(session.mUserId);
			
			JSONArray zids = new JSONArray();
			zids.put(session.mZid);


			ExternalSn sn = ExternalSn.getSharedInstance(context.getActivity());
			// The lookup is given only the zid list, which holds one entry: the current session's
			// zid.
			sn.getUserInfoList(SocialUtil.SNID.Facebook, zids, fields,
					new SocialUtil.SocialResponseListener<ArrayList<Friend>>()
					{
						@Override
						public void onRequestComplete(ArrayList<Friend> response)
						{
							Log.i(ZdkANEContext.TAG, "GetFriendsOnSN: success");
							try
							{
								JSONObject returnVal = new JSONObject();
								for (Friend f : response)
								{
									JSONObject json = new JSONObject();
									json.put("name", f.mName);
									json.put("zid", f.mZid);
									json.put("snid", f.mSNUID);

									// Every key in the friend's params is copied after name, zid
									// and snid, so a param with one of those names replaces the
									// value set just above.
									Iterator<String> it = f.mParams.keys();
									while( it.hasNext() )
									{
										String key = it.next();
										json.put(key, f.mParams.get(key));
									}

									// There is one entry per zid. For example, a single friend
									// with zid 42 gives {"42": {...}}.
									returnVal.put(f.mZid, json);

								}

								Utilities.callCallback(context, cbId, returnVal, 0, "");
							}
							catch (Exception e)
							{
								Log.e(ZdkANEContext.TAG, e.getMessage(), e);
							}
						}

						@Override
						public void onError(int responseCode, String responseReason)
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
