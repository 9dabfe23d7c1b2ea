/*
 * Requests player details through the shared EconomyManager and answers later via
 * Utilities.callCallback, keyed by the callback id in argument 0. The call returns null right
 * away. A success callback carries an empty JSON object, code 0 and an empty message. An error
 * callback carries a null payload, the EconomyErrorCode number and the error text.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchPlayerDetails implements FREFunction
{
    @Override
    public FREObject call(final FREContext context, FREObject[] freObjects)
    {
        try
        {
            final String cbId = freObjects[0].getAsString();

            EconomyManager economyManager = EconomyManager.getSharedManager();
            // Both listener methods use the captured context and cbId, so these must be final for
            // the anonymous class to reach them.
            economyManager.fetchPlayerDetails(new GenericRequestListener() {
                @Override
                public void onSuccess() {
                    // Only completion is signalled; the details themselves are not serialized into
                    // returnData.
                    JSONObject returnData = new JSONObject();
                    try {
                        // A JSONException from the callback helper is logged and also printed to
                        // the stack trace; the error path below only logs it.
                        Utilities.callCallback(context, cbId, returnData, 0, "");
                    } catch (JSONException e) {
                        Log.e(ZdkANEContext.TAG, e.getMessage(), e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(EconomyErrorCode economyErrorCode, String errorMessage) {
                    try {
                        Utilities.callCallback(context, cbId, null, economyErrorCode.getErrorCode(), errorMessage);
                    } catch (JSONException e) {
                        Log.e(ZdkANEContext.TAG, e.getMessage(), e);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            // Covers failures before the request starts, such as a bad argument or a throw from
            // fetchPlayerDetails. No callback follows, so the cbId stays unanswered.
            Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
        }

        return null;
    }
}
