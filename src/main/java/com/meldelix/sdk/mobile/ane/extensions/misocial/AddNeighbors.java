/*
 * Asks the social service to add neighbors on a given network and hands the resulting friend list
 * back to ActionScript. args[0] is the callback id, args[1] the network name and args[2] a JSON
 * array of neighbor ids. The request runs asynchronously: call returns null, and the listener
 * later answers through Utilities.callCallback. On success it sends friend data; on error it sends
 * a null payload with the status code and message. It also stores the network in ConnectToSN.snid,
 * which ConnectToSNActivity reads.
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

public class AddNeighbors implements FREFunction
{
    @Override
    public FREObject call(final FREContext context, FREObject[] args)
    {
        try
        {
            final String cbId = args[0].getAsString();
            String snid = args[1].getAsString();
            String neighborZidJsonStr = args[2].getAsString();

            // Malformed JSON throws here, before any request is sent, and is only logged, so no
            // callback follows.
            JSONArray neighborZidJson = new JSONArray(neighborZidJsonStr);
            // Overwrites the static field shared with ConnectToSN. If a ConnectToSNActivity is
            // created after this line runs, it sees this network.
            ConnectToSN.snid = SocialUtil.SNID.getSNID(snid);

            MiSocial.addNeighbors(ConnectToSN.snid, neighborZidJson, new SocialUtil.SocialResponseListener<ArrayList<Friend>>()
            {
                @Override
                public void onRequestComplete(ArrayList<Friend> zFriends)
                {
                    Log.i(ZdkANEContext.TAG, "GetFriendsOnSN: success");
                    try {
                        JSONObject returnVal = new JSONObject();
                        // Keys the result by each friend's id. For example, friends with ids "7"
                        // and "9" give {"7":{...},"9":{...}}. A repeated id keeps only the last
                        // entry, and an empty list gives {}.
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
                        // Failures reach the same callback id with a null payload plus the
                        // service's status code and message.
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
