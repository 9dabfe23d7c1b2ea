/*
 * Checks whether the player has enough of one named currency to buy a quantity of the item with
 * the given SKU, and returns that boolean to ActionScript, or null after a logged error.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * Checks an item & inventory to ensure we have
 * sufficient funds to accept a transaction.
 */
public class HasSufficientAmount3 implements FREFunction {

    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {
        FREObject retval = null;

        try {
            String itemSku = pArgs[0].getAsString();
            String currencyCode = pArgs[1].getAsString();
            int quantity = pArgs[2].getAsInt();

            Catalog catalog = EconomyManager.getSharedManager().getCatalog();
            // Unlike the two-argument variant, the cost is checked against a specific currency
            // code, and the item is fetched by SKU with an empty variant code.
            boolean success = EconomyManager.getSharedManager().checkBalance(catalog.getItemBySkuAndVariantCode(itemSku,""), currencyCode, quantity);
            retval = FREObject.newObject(success);

        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return retval;
    }

}
