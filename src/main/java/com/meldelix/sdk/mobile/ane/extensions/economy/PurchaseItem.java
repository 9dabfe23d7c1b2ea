/*
 * Starts a purchase of an Item rebuilt from the JSON string in the first argument; ActionScript
 * gets null back at once, and a bad JSON string or any thrown error is only logged.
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
 * Purchase an Item through the Meldelix Economy SDK.
 */
public class PurchaseItem implements FREFunction {

    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {

        try {
            String itemJsonString = pArgs[0].getAsString();

            Item item = Item.fromJsonString(itemJsonString);
            // purchase returns nothing used here, so this call cannot report the outcome.
            EconomyManager.getSharedManager().purchase(item);

        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }

}
