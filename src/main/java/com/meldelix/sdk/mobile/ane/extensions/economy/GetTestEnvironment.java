/*
 * Reports the configured test environment to ActionScript as the integer ordinal of its enum
 * constant, or null if reading the configuration fails.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * Get the ordinal of the configured test environment.
 */
public class GetTestEnvironment implements FREFunction {
    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {
        FREObject retval = null;

        try {
            EconomyManager.TestEnvironment env = EconomyConfiguration.sharedConfiguration().getTestEnvironment();
            // The ordinal follows declaration order in TestEnvironment, so reordering or inserting
            // constants changes the number ActionScript receives.
            retval = FREObject.newObject(env.ordinal());

        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return retval;
    }
}
