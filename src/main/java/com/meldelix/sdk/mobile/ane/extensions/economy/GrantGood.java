/*
 * Adds a quantity of an item or currency, named by code, to the player's inventory via the economy
 * manager; ActionScript always gets null back, and errors are only logged.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * Accept the code of an Item or Currency, and position it in the user's inventory.
 */
public class GrantGood implements FREFunction {

    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {

        try {
            String itemCode = pArgs[0].getAsString();
            int quantity = pArgs[1].getAsInt();
            String remoteId = pArgs[2].getAsString();

            // Argument order differs here: the third script argument, remoteId, goes first.
            EconomyManager.getSharedManager().grantGood(remoteId, itemCode, quantity);

        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }

}
