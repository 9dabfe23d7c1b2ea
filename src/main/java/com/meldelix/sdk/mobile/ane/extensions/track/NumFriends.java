/*
 * Logs a friend count with a metric on the shared Track instance, taking the count, a metric index
 * and optional JSON fields from ActionScript; it returns null and logs any exception.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Track;
import com.meldelix.api.TrackConstants;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

public class NumFriends implements FREFunction
{
    /**
     * Generic FREFunction implementation. Called from ActionScript and executes the appropriate Android SDK function.
     * @param context
     * @param args
     * @return null
     */
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            int numFriends = args[0].getAsInt();
            int metric=args[1].getAsInt();
            String optionalArgs = args[2].getAsString();
            JSONObject jsonObject = new JSONObject(optionalArgs);
            // The metric int indexes FriendMetric.values() in declaration order, so 1 picks the
            // second constant; out-of-range indexes throw and are caught.
            Track.getSharedInstance().logNumFriends(numFriends,TrackConstants.FriendMetric.values()[metric], jsonObject);
        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }
}
