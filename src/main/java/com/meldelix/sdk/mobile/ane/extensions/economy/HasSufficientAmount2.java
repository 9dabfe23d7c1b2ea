/*
 * Checks whether the player can afford a given quantity of the catalog item with the given code,
 * returning the manager's Boolean answer to ActionScript, or null on error.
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
public class HasSufficientAmount2 implements FREFunction {

    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {
        FREObject retval = null;

        try {
            String itemCode = pArgs[0].getAsString();
            int quantity = pArgs[1].getAsInt();

            Catalog catalog = EconomyManager.getSharedManager().getCatalog();
            // The catalog lookup result goes straight into checkBalance along with the requested
            // quantity, with no check of its own here.
            Boolean success = EconomyManager.getSharedManager().checkBalance(catalog.getItemByCode(itemCode), quantity);
            retval = FREObject.newObject(success.booleanValue());

        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return retval;
    }

}
