/*
 * Bridges an ActionScript call into Track.logAppFriend. It reads a friend-action index, a JSON
 * array of ids and a JSON object of extra fields from the argument array, converts them, and logs
 * them on the shared Track instance. Any failure in reading or parsing is caught and logged, and
 * the call then returns null without logging the event.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Track;
import com.meldelix.api.TrackConstants;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppFriendAction implements FREFunction
{
    /**
     * Generic FREFunction implementation. Called from ActionScript and executes the appropriate Android SDK function.
     * @param context
     * @param args
     * @return null
     */
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            // The int indexes FriendAction.values() in declaration order, so 0 selects the first
            // constant; an index outside the enum throws and is caught below.
            int friendAction = args[0].getAsInt();
            String neighborZidsJson = args[1].getAsString();

            JSONArray neighborZids = new JSONArray(neighborZidsJson);
            ArrayList<String> list = new ArrayList<String>();

            if(neighborZids != null) {
                int len = neighborZids.length();
                for(int i = 0; i < len; i++) {
                    // Each element is turned into text with toString, so [123, "abc"] yields "123"
                    // and "abc".
                    list.add(neighborZids.get(i).toString());
                }
            }

            String optionalArgs = args[2].getAsString();
            JSONObject jsonObject = new JSONObject(optionalArgs);

            Track.getSharedInstance().logAppFriend(TrackConstants.FriendAction.values()[friendAction], list, jsonObject);
        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }
}
