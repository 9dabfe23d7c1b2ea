package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * Accepts the code of an Item or Currency, and returns its quantity/amount actually present in the player's inventory.
 */
public class GetQuantityInInventoryForGoodCode implements FREFunction {

    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {
        // Null signals an error; a real quantity, including zero, is always a number.
        FREObject retval = null;

        try {
            String itemCode = pArgs[0].getAsString();
            int quantityInInventory = EconomyManager.getSharedManager().getQuantityInInventory(itemCode);
            // Sent as an int, so the ActionScript side receives a Number.
            retval = FREObject.newObject(quantityInInventory);

        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return retval;
    }

}
