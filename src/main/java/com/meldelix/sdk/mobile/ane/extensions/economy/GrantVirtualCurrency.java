/*
 * Credits an amount of one virtual currency to the player's balance through the economy manager;
 * ActionScript always gets null back, and failures are only logged.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * Grant a specific amount of virtual currency to the user's balance.
 */
public class GrantVirtualCurrency implements FREFunction {

    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {

        try {
            String currencyCode = pArgs[0].getAsString();
            int amount = pArgs[1].getAsInt();
            String remoteId = pArgs[2].getAsString();

            // The manager takes remoteId first, although script passes it third after the currency
            // code and amount.
            EconomyManager.getSharedManager().grantVirtualCurrency(remoteId, currencyCode, amount);

        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }

}
