/*
 * Sends a neighbor-confirmation request for the ids in the JSON array args[2] and reports the
 * outcome to the callback id in args[0]. Unlike AddNeighbors, it resolves the network locally and
 * leaves ConnectToSN.snid unchanged. The call returns null immediately. The listener replies later
 * with an object that maps each returned friend id to its name, id and network user id. When the
 * request fails, it replies with a null payload plus the status code and message.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfirmNeighbors implements FREFunction
{
    @Override
    public FREObject call(final FREContext context, FREObject[] args)
    {
        try
        {
            final String cbId = args[0].getAsString();
            // The request goes to the network given by the snid argument.
            String snid = args[1].getAsString();
            String neighborZidJsonStr = args[2].getAsString();

            // A malformed array string throws JSONException here. It is logged, and the callback
            // is never invoked.
            JSONArray neighborZidJson = new JSONArray(neighborZidJsonStr);

            MiSocial.confirmNeighbors(SocialUtil.SNID.getSNID(snid), neighborZidJson, new SocialUtil.SocialResponseListener<ArrayList<Friend>>()
            {
                @Override
                public void onRequestComplete(ArrayList<Friend> zFriends)
                {
                    Log.i(ZdkANEContext.TAG, "GetFriendsOnSN: success");
                    try {
                        JSONObject returnVal = new JSONObject();
                        // Each friend becomes one entry keyed by mZid. For example, a friend with
                        // id "42" becomes "42":{"name":...,"zid":"42","snid":...}, with snid taken
                        // from mSNUID. A duplicate id overwrites the earlier entry, and an empty
                        // list sends {}.
                        for (Friend zFriend : zFriends) {
                            JSONObject friendJson = new JSONObject();
                            friendJson.put("name", zFriend.mName);
                            friendJson.put("zid", zFriend.mZid);
                            friendJson.put("snid", zFriend.mSNUID);
                            returnVal.put(zFriend.mZid, friendJson);
                        }
                        Utilities.callCallback(context, cbId, returnVal, 0, "");
                    } catch (Exception e) {
                        Log.e(ZdkANEContext.TAG, e.getMessage(), e);
                    }
                }

                @Override
                public void onError(int statusCode, String statusMsg)
                {
                    try
                    {
                        // Errors use the same callback id, with no data and the status code and
                        // message from the service.
                        Utilities.callCallback(context, cbId, null, statusCode, statusMsg);
                    } catch (Exception e)
                    {
                        Log.e(ZdkANEContext.TAG, e.getMessage(), e);
                    }
                }
            });
        } catch(Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }

}
