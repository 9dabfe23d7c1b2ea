/*
 * Collects every currency balance from the shared economy manager into one JSON object keyed by
 * currency code and returns its text to ActionScript, or null after a logged error.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.Map;

import org.json.JSONObject;

/**
 * Return all of the balances for currencies
 */
public class GetVirtualBalances implements FREFunction {

    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {

        FREObject retval = null;
        try {
            Map<String, Long> balances = EconomyManager.getSharedManager().getVirtualBalances();
            JSONObject balanceAsJSON = new JSONObject();

            for (Map.Entry<String, Long> entry : balances.entrySet()) {
                // Each Long goes in as a JSON number, so a map of gold to 150 gives {"gold":150};
                // an empty map gives "{}".
                balanceAsJSON.put(entry.getKey(), entry.getValue());
            }

            retval = FREObject.newObject(balanceAsJSON.toString());

        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return retval;
    }

}
