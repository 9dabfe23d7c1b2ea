/*
 * Returns the good whose code is in argument 0, found through EconomyManager.getGoodByCode, as a
 * JSON string.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class GetGoodWithCode implements FREFunction
{
    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects)
    {
        FREObject result = null;
        try
        {
            String goodCode = freObjects[0].getAsString();

            EconomyManager manager = EconomyManager.getSharedManager();
            Good good = manager.getGoodByCode(goodCode);
            // If the lookup returns null, toJsonString throws. The catch logs it, and the caller
            // receives null rather than an error.
            result = FREObject.newObject(good.toJsonString());
        }
        catch (Exception e)
        {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return result;
    }
}
