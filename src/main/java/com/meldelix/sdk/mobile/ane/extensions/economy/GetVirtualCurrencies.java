/*
 * Lists every currency the economy manager knows about as a JSON array string, one object per
 * currency, for ActionScript; any error inside the try is logged and the result is null.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.List;

import org.json.JSONArray;

/**
 * Return an array of all available Currencies to the game
 */
public class GetVirtualCurrencies implements FREFunction {
    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {
        FREObject retval = null;
        try {
            List<Currency> virtualCurrencies = EconomyManager.getSharedManager().getCurrencies();
            JSONArray cArray = new JSONArray();

            for (int index = 0; index < virtualCurrencies.size(); ++index) {
                Currency obj = virtualCurrencies.get(index);
                // Unlike the player-message functions, each currency already yields a JSONObject,
                // so no reparse of a JSON string is needed; an empty list gives "[]".
                cArray.put(index, obj.toJsonObject());
            }

            retval = FREObject.newObject(cArray.toString());

        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return retval;
    }
}
