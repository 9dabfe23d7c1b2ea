/*
 * Asks the shared Track instance to build a send key for a channel and reports the outcome back to
 * ActionScript through a callback id; the return value is always null. The id and the FREContext
 * are captured by an anonymous TrackListener. On success it sends the key under "response" with
 * code 0 and an empty message. On error it sends the action name under "trackAction" with Track's
 * code and message.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Track;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

public class BuildSendKeyForChannel implements FREFunction
{
    /**
     * Generic FREFunction implementation. Called from ActionScript and executes the appropriate Android SDK function.
     * @param context
     * @param args
     * @return null
     */
    public FREObject call(final FREContext context, FREObject[] args) {
        try {
            // Final so the listener can capture it; the same id is sent back in both the success
            // and the error callback, so ActionScript can match the result to its request.
            final String cbId = args[0].getAsString();
            String channel = args[1].getAsString();
            String optionalArgs = args[2].getAsString();
            JSONObject jsonObject = new JSONObject(optionalArgs);
            
             Track.TrackListener trackListener = new Track.TrackListener()
            {
                public void onSuccess(String action, String sendKey)
                {
                    JSONObject alertEvent = new JSONObject();
                    try
                    {  
                        alertEvent.put("response", sendKey);
                        Log.i(ZdkANEContext.TAG, "connect to cbIdString: " + cbId);
                        Utilities.callCallback(context, cbId, alertEvent, 0, "");
                    }
                    catch (Exception e)
                    {
                        Log.e(ZdkANEContext.TAG, e.getMessage(), e);
                    }
                    
                }
                public void onError(String action, int errorCode, String errorMessage)
                {
                    try
                    {
                        JSONObject alertEvent = new JSONObject();
                        alertEvent.put("trackAction", action);

                        Utilities.callCallback(context, cbId, alertEvent, errorCode, errorMessage);
                    }
                    catch (Exception e)
                    {
                        Log.e(ZdkANEContext.TAG, e.getMessage(), e);
                    }
                }
            };

            // If anything before this line throws, no request is made and no callback fires.
            Track.getSharedInstance().buildSendKey(channel, jsonObject, trackListener);
        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }
}
