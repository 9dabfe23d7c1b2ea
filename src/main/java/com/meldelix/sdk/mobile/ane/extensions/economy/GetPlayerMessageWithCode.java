/*
 * Fetches a single player message by its code from the shared economy manager and returns it as a
 * JSON string, or null when the lookup or conversion fails.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * Return a Player Message that matches the given code if it exists, else, null
 */
public class GetPlayerMessageWithCode implements FREFunction {
    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {
        FREObject retval = null;

        try {
            String code = pArgs[0].getAsString();
            PlayerMessage pm = EconomyManager.getSharedManager().getPlayerMessage(code);
            // Should the lookup return null, toJsonString throws here and the catch leaves the
            // result null.
            retval = FREObject.newObject(pm.toJsonString());
        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return retval;
    }
}
