package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Track;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

/**
 * Bridges to Track.logCount with a counter name and a JSON object of optional arguments.
 */
public class Count implements FREFunction
{
    /**
     * Generic FREFunction implementation. Called from ActionScript and executes the appropriate Android SDK function.
     * @param context
     * @param args
     * @return null
     */
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            String name = args[0].getAsString();
            String optionalArgs = args[1].getAsString();
            // Unlike Visit, the text "null" is not special here; it fails to parse and the count
            // is dropped.
            JSONObject jsonObject = new JSONObject(optionalArgs);
            Track.getSharedInstance().logCount(name, jsonObject);
        } catch (Exception e) {
            // Any failure is only logged, and the method returns null.
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }
}
