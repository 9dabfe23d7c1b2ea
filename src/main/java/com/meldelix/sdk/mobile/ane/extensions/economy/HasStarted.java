/*
 * Tells ActionScript whether the shared economy manager reports itself started, as a Boolean, or
 * null if the query throws.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * Return a boolean indicating whether or not the economy has started.
 */
public class HasStarted implements FREFunction {

    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {
        FREObject retval = null;

        try {
            Boolean started = EconomyManager.getSharedManager().hasStarted();
            // The boxed result is unboxed here, so a null from hasStarted would throw and end in
            // the catch with a null result.
            retval = FREObject.newObject(started.booleanValue());

        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return retval;
    }

}
