/*
 * Logs a performance metric on the shared Track instance. The first argument is an index into
 * PerfMetric.values() by declaration order, so 0 gives the first constant, and the second is a
 * JSON object of optional fields. An invalid index or invalid JSON is caught and logged, the event
 * is dropped, and null is returned.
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

public class Perf implements FREFunction
{
    /**
     * Generic FREFunction implementation. Called from ActionScript and executes the appropriate Android SDK function.
     * @param context
     * @param args
     * @return null
     */
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            int metric = args[0].getAsInt();
            String optionalArgs = args[1].getAsString();
            JSONObject jsonObject = new JSONObject(optionalArgs);
            Track.getSharedInstance().logPerf(TrackConstants.PerfMetric.values()[metric], jsonObject);
        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }
}
