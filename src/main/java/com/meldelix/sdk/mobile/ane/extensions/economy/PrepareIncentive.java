/*
 * Rebuilds an Item from JSON, parses the incentive data into a JSON object, and asks the economy
 * manager to prepare it; the outcome arrives later through a listener that forwards it to the
 * ActionScript callback whose id is the third argument. The call itself returns null at once, and
 * a parse failure is only logged, reaching no callback.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to 'prepare' an economy incentive item with extra data,
 * reporting the result through the given callback id.
 */

public class PrepareIncentive implements FREFunction {

    @Override
    public FREObject call(final FREContext pContext, FREObject[] pArgs) {

        try {
            String itemJsonString = pArgs[0].getAsString();
            String incentiveDataJson = pArgs[1].getAsString();
            // cbId is final so the anonymous listener can capture it and pass it back with the
            // result.
            final String cbId = pArgs[2].getAsString();

            Item item = Item.fromJsonString(itemJsonString);

            EconomyManager.getSharedManager().prepareIncentive(item, new JSONObject(incentiveDataJson), new GenericRequestListener() {
                @Override
                public void onSuccess() {
                    JSONObject jsonResponse = new JSONObject();

                    try {
                        // org.json drops a key put with a null value, so the success payload
                        // reaches the callback as an empty object, with error code 0.
                        jsonResponse.put("response", null);
                        Utilities.callCallback(pContext, cbId, jsonResponse, 0, "");

                    } catch (JSONException e) {
                        Log.e(ZdkANEContext.TAG, e.getMessage(), e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(EconomyErrorCode pErrorCode, String pErrorMessage) {
                    try {
                        // On failure no payload is sent; the SDK's numeric error code and message
                        // go to the same callback id.
                        Utilities.callCallback(pContext, cbId, null, pErrorCode.getErrorCode(), pErrorMessage);

                    } catch (JSONException e) {
                        Log.e(ZdkANEContext.TAG, e.getMessage(), e);
                    }
                }
            });

        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }

}
