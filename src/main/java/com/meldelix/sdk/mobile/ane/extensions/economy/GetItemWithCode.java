/*
 * Reads an item code from argument 0, looks it up in the manager's catalog with getItemByCode, and
 * returns the item as a JSON string.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class GetItemWithCode implements FREFunction
{
    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects)
    {
        FREObject result = null;
        try
        {
            String code = freObjects[0].getAsString();
            EconomyManager economyManager = EconomyManager.getSharedManager();

            // Depends on a catalog the manager already holds. If getCatalog or the lookup returns
            // null, the next call throws NullPointerException, which is logged and gives a null
            // result.
            Catalog catalog = economyManager.getCatalog();
            Item retVal = catalog.getItemByCode(code);

            result = FREObject.newObject(retVal.toJsonString());
        }
        catch (Exception ex)
        {
            Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
        }
        return result;
    }
}
