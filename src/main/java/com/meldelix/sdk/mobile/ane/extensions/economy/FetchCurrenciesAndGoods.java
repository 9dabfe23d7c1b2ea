/*
 * Asks the shared EconomyManager to fetch currencies and goods and reports the result later
 * through Utilities.callCallback, using the callback id from argument 0. Success sends an empty
 * JSON object with code 0 and an empty message. An error sends a null payload with the
 * EconomyErrorCode number and its message. The function's own return value is always null.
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

public class FetchCurrenciesAndGoods implements FREFunction
{
    @Override
    public FREObject call(final FREContext context, FREObject[] freObjects)
    {
        try
        {
            final String cbId = freObjects[0].getAsString();

            EconomyManager manager = EconomyManager.getSharedManager();
            // The listener is the only way the outcome reaches the caller, so any change to the
            // callback arguments must keep the cbId and the code/message pairing intact.
            manager.fetchCurrenciesAndGoods(new GenericRequestListener() {
                @Override
                public void onSuccess() {
                    // The payload carries no data; after a success the goods and currencies are
                    // read through the synchronous getters such as GetGoods and
                    // GetCurrencyWithCode.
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
            // Only synchronous failures land here, such as a missing or non-string argument or a
            // throw from fetchCurrenciesAndGoods. They are logged, and no callback is sent for
            // this cbId.
            Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
        }

        return null;
    }
}
