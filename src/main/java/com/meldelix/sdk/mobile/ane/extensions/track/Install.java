package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Track;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

/**
 * Bridges to Track.logInstall with a referrer string and a JSON object of optional arguments.
 */
public class Install implements FREFunction
{
    /**
     * Generic FREFunction implementation. Called from ActionScript and executes the appropriate Android SDK function.
     * @param context
     * @param args
     * @return null
     */
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            String referrer = args[0].getAsString();
            String optionalArgs = args[1].getAsString();
            // The optional arguments must parse as a JSON object; otherwise the install is not
            // logged.
            JSONObject jsonObject = new JSONObject(optionalArgs);
            Track.getSharedInstance().logInstall(referrer, jsonObject);

        } catch (Exception e) {
            // Failures are only logged, and the caller gets null.
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }
}
