package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Track;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

/**
 * Bridges to Track.logVisit with an optional JSON object of arguments.
 */
public class Visit implements FREFunction
{
    /**
     * Generic FREFunction implementation. Called from ActionScript and executes the appropriate Android SDK function.
     * @param context
     * @param args
     * @return null
     */
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            String optionalArgs = args[0].getAsString();
            JSONObject jsonObject = null;
            // The text "null", in any letter case, sends a null object. Any other text must parse
            // as a JSON object.
            if(!optionalArgs.equalsIgnoreCase("null")) {
                jsonObject = new JSONObject(optionalArgs);
            }
            Track.getSharedInstance().logVisit(jsonObject);
        } catch (Exception e) {
            // Failures are only logged, and the method returns null.
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }
}
