/*
 * Returns the EconomyManager's current catalog serialized as a JSON string, ignoring any
 * arguments.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class GetCatalog implements FREFunction
{
    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects)
    {
        // These two calls sit outside the try block, so an exception from getSharedManager or
        // getCatalog propagates out of call instead of being logged.
        EconomyManager economyManager = EconomyManager.getSharedManager();
        Catalog catalog = economyManager.getCatalog();
        FREObject result = null;

        try
        {
            // A null catalog throws NullPointerException here, which is logged and yields a null
            // result.
            result = FREObject.newObject(catalog.toJsonString());
        }
        catch (Exception ex)
        {
            Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
        }

        return result;
    }
}
