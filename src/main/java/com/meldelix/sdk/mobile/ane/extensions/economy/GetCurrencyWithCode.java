/*
 * Looks up a currency on the shared EconomyManager by the code in argument 0 and returns its JSON
 * form as a string.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class GetCurrencyWithCode implements FREFunction
{
    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects)
    {
        FREObject result = null;
        try
        {
            String currencyCode = freObjects[0].getAsString();
            EconomyManager economyManager = EconomyManager.getSharedManager();
            Currency currency = economyManager.getCurrency(currencyCode);

            // If getCurrency returns null, toJsonString throws NullPointerException. Like argument
            // and serialization errors, it is caught and logged with the exception message, and
            // the caller gets null.
            result = FREObject.newObject(currency.toJsonString());
        }
        catch (Exception ex)
        {
            Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
        }
        return result;
    }
}
