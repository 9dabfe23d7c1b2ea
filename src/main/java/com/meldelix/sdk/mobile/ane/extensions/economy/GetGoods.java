/*
 * Serializes every good the EconomyManager returns from getGoods into a JSON array string,
 * ignoring any arguments.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.List;

import org.json.JSONArray;

public class GetGoods  implements FREFunction
{
    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects)
    {
        // These calls sit outside the try block, so an exception from the manager propagates out
        // of call. A null list is caught below, because it fails at goods.size().
        EconomyManager manager = EconomyManager.getSharedManager();
        List<Good> goods = manager.getGoods();
        FREObject result = null;

        try
        {
            JSONArray goodsJson = new JSONArray();

            for (int i = 0; i < goods.size(); i++)
            {
                Good good = goods.get(i);
                // Index i fills the array in list order, so position 0 of the result is the first
                // good from getGoods. An empty list yields "[]".
                goodsJson.put(i, good.toJsonObject());
            }

            result = FREObject.newObject(goodsJson.toString());
        }
        catch (Exception ex)
        {
            Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
        }

        return result;
    }
}
