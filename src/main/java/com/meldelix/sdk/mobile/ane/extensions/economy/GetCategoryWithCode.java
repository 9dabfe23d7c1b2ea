/*
 * Reads a category code from argument 0, finds the matching category in the manager's catalog with
 * getCategoryByCode, and returns it as a JSON string.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Category;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class GetCategoryWithCode implements FREFunction
{
    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects)
    {
        FREObject result = null;

        try
        {
            String code = freObjects[0].getAsString();
            EconomyManager manager = EconomyManager.getSharedManager();
            Catalog catalog = manager.getCatalog();
            Category category = catalog.getCategoryByCode(code);

            // A missing category or an absent catalog shows up as an exception at the lookup or at
            // toJsonString. It is logged, and the caller receives null, the same as for a missing
            // or non-string argument.
            result = FREObject.newObject(category.toJsonString());
        }
        catch (Exception e)
        {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return result;
    }
}
