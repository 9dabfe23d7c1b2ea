/*
 * Reports to ActionScript whether the economy manager holds any player messages not yet
 * acknowledged, as a boolean, or null if the query throws.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * Send up a boolean indicating whether or not the user has messages they haven't acknowledged.
 */
public class HasUnacknowledgedPlayerMessages implements FREFunction {

    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {
        FREObject retval = null;

        try {
            boolean unacknowlegedPlayerMessages = EconomyManager.getSharedManager().hasUnacknowledgedPlayerMessages();
            // FREObject.newObject declares FRE exceptions, such as when used off the runtime's
            // thread; the catch logs them and leaves null.
            retval = FREObject.newObject(unacknowlegedPlayerMessages);

        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return retval;
    }

}
