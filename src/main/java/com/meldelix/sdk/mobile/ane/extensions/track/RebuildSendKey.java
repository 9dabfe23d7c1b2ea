/*
 * Asks the shared Track instance to rebuild an existing send key and answers ActionScript through
 * the callback id in the first argument, since call itself returns null. An anonymous
 * TrackListener captures that id and the FREContext. On success it forwards Track's response
 * string under "response" with code 0 and an empty message. On error it forwards the action name
 * under "trackAction" together with Track's code and message.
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

public class RebuildSendKey implements FREFunction
{
    /**
     * Generic FREFunction implementation. Called from ActionScript and executes the appropriate Android SDK function.
     * @param context
     * @param args
     * @return null
     */
    public FREObject call(final FREContext context, FREObject[] args) {
        try {
            // Final so the anonymous listener can read it when Track invokes onSuccess or onError.
            final String cbId = args[0].getAsString();
            String sendKey = args[1].getAsString();
            String optionalArgs = args[2].getAsString();
            JSONObject jsonObject = new JSONObject(optionalArgs);
            
             Track.TrackListener trackListener = new Track.TrackListener()
            {
                public void onSuccess(String action, String response)
                {
                    
                    JSONObject alertEvent = new JSONObject();
                     try
                     {  
                         // If put or callCallback throws, the exception is only logged here, so
                         // ActionScript gets no callback for this request.
                         alertEvent.put("response", response);
                         Log.i(ZdkANEContext.TAG,"connect to cbIdString: " + cbId);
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
            
            // The listener is handed over here; a failure in reading arguments or parsing JSON
            // above skips this line, so neither callback ever fires.
            Track.getSharedInstance().rebuildSendKey(sendKey, jsonObject,trackListener);
            
        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }
}
