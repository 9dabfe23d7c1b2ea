/*
 * Forwards a send key, a tag and a JSON object of optional fields from ActionScript to
 * Track.logMessageSendKey on the shared instance and returns null. All three arguments are read
 * and the JSON is parsed before the Track call, so any failure there means no event is logged,
 * only an error entry.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Track;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

public class MessageWithSendKey implements FREFunction
{
    /**
     * Generic FREFunction implementation. Called from ActionScript and executes the appropriate Android SDK function.
     * @param context
     * @param args
     * @return null
     */
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            String sendKey = args[0].getAsString();
            String zTag = args[1].getAsString();
            String optionalArgs = args[2].getAsString();
            JSONObject jsonObject = new JSONObject(optionalArgs);
            Track.getSharedInstance().logMessageSendKey(sendKey, zTag, jsonObject);
        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }
}
