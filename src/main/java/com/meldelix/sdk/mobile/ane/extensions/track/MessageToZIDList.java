/*
 * Logs a message sent to a list of ids: the first argument is a JSON array of id strings, the
 * second a tag and the third a JSON object of optional fields, all forwarded to Track.logMessage
 * on the shared instance. A parse failure of the array or the object aborts the whole call, while
 * a bad single element only drops that element.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Track;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageToZIDList implements FREFunction
{
    /**
     * Generic FREFunction implementation. Called from ActionScript and executes the appropriate Android SDK function.
     * @param context
     * @param args
     * @return null
     */
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            JSONArray jsonArray = new JSONArray(args[0].getAsString()); 
            String zTag = args[1].getAsString();
            String optionalArgs = args[2].getAsString();
            JSONObject jsonObject = new JSONObject(optionalArgs);
            List<String> zIDList = new ArrayList<String>();
            int length = jsonArray.length();
            for (int i = 0; i<length; i++)
            {
                // Caught per element, so one unreadable entry is skipped and the rest still reach
                // Track in their original order.
                try {
                    String msg = jsonArray.getString(i);
                    zIDList.add(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            Track.getSharedInstance().logMessage(zIDList, zTag, jsonObject);
        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }
}
