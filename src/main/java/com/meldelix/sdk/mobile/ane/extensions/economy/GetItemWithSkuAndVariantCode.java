/*
 * Looks up one catalog item by SKU and variant code through the shared economy manager and returns
 * it to ActionScript as a JSON string, or null after logging any failure.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * Return the item matching a given SKU and variant code, as a JSON string
 */
public class GetItemWithSkuAndVariantCode implements FREFunction {

    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {
        FREObject retval = null;

        try {
            String itemSku = pArgs[0].getAsString();
            String variantCode = pArgs[1].getAsString();

            Item item = EconomyManager.getSharedManager().getCatalog().getItemBySkuAndVariantCode(itemSku, variantCode);
            // Should the catalog return null for an unmatched pair, toJsonString throws and the
            // catch leaves the result null.
            retval = FREObject.newObject(item.toJsonString());

        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return retval;
    }

}
