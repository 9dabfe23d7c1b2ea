/*
 * Starts a purchase by SKU, passing a base price and a localized price, each parsed from its own
 * JSON argument; the function always returns null and only logs failures.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * Purchase an Item through the Meldelix Economy SDK using the SKU of that item.
 */
public class PurchaseItemWithSKU implements FREFunction {

    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {

        try {
            String sku = pArgs[0].getAsString();
            String price = pArgs[1].getAsString();
            String localizedPrice = pArgs[2].getAsString();

            // Both Price values are parsed before purchase runs, so a malformed price string stops
            // the purchase and is logged instead.
            EconomyManager.getSharedManager().purchase(sku, Price.fromJsonString(price), Price.fromJsonString(localizedPrice));

        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }

}
