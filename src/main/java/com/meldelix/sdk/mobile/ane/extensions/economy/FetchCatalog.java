/*
 * Starts a catalog fetch on the shared EconomyManager and reports the outcome through
 * Utilities.callCallback, passing back the callback id from argument 0. The function itself always
 * returns null, so the result reaches the caller only through the callback. On success it sends an
 * empty JSON object with code 0 and an empty message. On failure it sends a null payload with the
 * numeric code from EconomyErrorCode and the listener's error message.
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

public class FetchCatalog implements FREFunction
{
    @Override
    public FREObject call(final FREContext context, FREObject[] freObjects)
    {
        try
        {
            // cbId is final so that the anonymous listener can capture it, and it is passed back
            // unchanged in both the success and error callbacks.
            final String cbId = freObjects[0].getAsString();

            EconomyManager manager = EconomyManager.getSharedManager();
            manager.fetchCatalog(new GenericRequestListener() {
                @Override
                public void onSuccess() {
                    // The catalog is not included in the payload; the empty object only signals
                    // success, and GetCatalog is what reads the catalog data from the manager.
                    JSONObject returnData = new JSONObject();
                    try {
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
            // Reached only if reading the argument or starting the fetch throws; no callback is
            // sent in that case, so nothing ever comes back for that cbId.
            Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
        }

        return null;
    }
}
