/*
 * Denies a set of neighbor requests on one social network for an AIR caller, taking a callback id,
 * a network id string and a JSON array of neighbor zids. The request is asynchronous and call
 * returns null at once. On success the listener turns the returned friends into one JSON object
 * keyed by zid and passes it to Utilities.callCallback under the callback id. On failure it
 * dispatches a status event on the context that carries the callback id and an {"error": status}
 * JSON text.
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
import org.json.JSONException;
import org.json.JSONObject;

public class DenyNeighbors implements FREFunction
{
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        // The cast sits outside the try, so a context that is not a ZdkANEContext raises
        // ClassCastException to the caller instead of being logged.
        final ZdkANEContext zdkContext = (ZdkANEContext) context;
        
        try {
            String cbId = args[0].getAsString();
            String snid = args[1].getAsString();
            String neighborZidsJson = args[2].getAsString();
            // The third argument must be JSON array text; malformed text throws JSONException, the
            // outer catch logs it, and no request is made.
            JSONArray neighborZids = new JSONArray(neighborZidsJson);
            
            MiSocial.denyNeighbors(SocialUtil.SNID.getSNID(snid), neighborZids, new SocialUtil.SocialResponseListener<ArrayList<Friend>>()
            {
                @Override
                public void onRequestComplete(ArrayList<Friend> response)
                {
                    Log.i(ZdkANEContext.TAG, "GetFriendsOnSN: success");

                    try {
                        JSONObject returnVal = new JSONObject();
                        // Each friend becomes {"name","zid","snid"} stored under its zid, so two
                        // friends with the same zid leave only the later entry.
                        for (Friend f : response) {
                            JSONObject json = new JSONObject();
                            json.put("name", f.mName);
                            json.put("zid", f.mZid);
                            json.put("snid", f.mSNUID);
                            returnVal.put(f.mZid, json);
                        }
                        Utilities.callCallback(context, cbId, returnVal, 0, "");
                    }
                    catch (Exception e) {
                        Log.e(ZdkANEContext.TAG, e.getMessage(), e);
                    }
                }

                @Override
                public void onError(int status, String error)
                {
                    Log.e(ZdkANEContext.TAG, "confirm neighbors: " + error);
                    // The error path does not use Utilities.callCallback; only the numeric status
                    // travels in the event, and the message text goes to the log.
                    JSONObject jsonData = new JSONObject();
                    try {
                        jsonData.put("error", status);
                        zdkContext.dispatchStatusEventAsync(cbId, jsonData.toString());
                    }
                    catch (JSONException e) {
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
