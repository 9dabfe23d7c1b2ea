/*
 * Hands a purchase to EconomyManager.finishPurchase. The purchase arrives as a JSON string in
 * argument 0 and is rebuilt with Purchase.fromJsonString. The function always returns null, so the
 * caller gets no confirmation.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class FinishPurchase implements FREFunction
{
    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects)
    {
        try
        {
            String purchaseJsonString = freObjects[0].getAsString();
            Purchase purchase = Purchase.fromJsonString(purchaseJsonString);

            EconomyManager economyManager = EconomyManager.getSharedManager();
            economyManager.finishPurchase(purchase);
        }
        catch (Exception e)
        {
            // Parse errors and manager errors are only logged, so a failed finish cannot be seen
            // from the return value.
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }
}
