/*
 * Returns the player's balance for one currency code, taken from the first argument, as a decimal
 * string; failures are logged and return null.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * Return the balance for a given currency
 */
public class GetVirtualBalanceForCurrency implements FREFunction {

    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {
        FREObject retval = null;

        try {
            String currencyCode = pArgs[0].getAsString();
            long balance = EconomyManager.getSharedManager().getVirtualBalance(currencyCode);
            // FREObject.newObject has no long overload, so the balance is sent as text to keep
            // every digit, e.g. 1234 becomes "1234".
            retval = FREObject.newObject(String.format("%d", balance));

        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return retval;
    }

}
