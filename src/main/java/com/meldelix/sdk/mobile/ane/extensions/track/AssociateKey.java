/*
 * Forwards two key strings and a JSON object of optional fields from ActionScript to
 * Track.logAssociate on the shared instance, returning null. If the third argument is not a JSON
 * object, the constructor throws and the catch logs it, so nothing is sent to Track.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Track;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

public class AssociateKey implements FREFunction
{
    /**
     * Generic FREFunction implementation. Called from ActionScript and executes the appropriate Android SDK function.
     * @param context
     * @param args
     * @return null
     */
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            String fromkey = args[0].getAsString();
            String tokey = args[1].getAsString();
            String optionalArgs = args[2].getAsString();
            JSONObject jsonObject = new JSONObject(optionalArgs);
            Track.getSharedInstance().logAssociate(fromkey, tokey, jsonObject);
        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }
}
