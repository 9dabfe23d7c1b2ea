/*
 * Returns to ActionScript the economy manager's answer on whether offline mode is available, as a
 * Boolean, or null when the query throws.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * Return a boolean indicating whether or not offline mode is available
 */
public class OfflineModeAvailable implements FREFunction {

    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {
        FREObject retval = null;

        try {
            Boolean offlineModeAvailable = EconomyManager.getSharedManager().isOfflineModeAvailable();
            // Unboxing the Boolean means a null answer would throw and be turned into a null
            // result by the catch.
            retval = FREObject.newObject(offlineModeAvailable.booleanValue());

        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return retval;
    }

}
