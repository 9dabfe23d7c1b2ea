/*
 * Returns, as a JSON array string, the goods the manager reports for the type string in argument
 * 0.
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

public class GetGoodsOfType implements FREFunction
{
    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects)
    {
        FREObject result = null;
        try
        {
            String goodsType = freObjects[0].getAsString();

            EconomyManager manager = EconomyManager.getSharedManager();
            // Uses the one-argument getGoods overload, so the manager decides how the type string
            // is matched.
            List<Good> goods = manager.getGoods(goodsType);

            JSONArray goodsJson = new JSONArray();

            // Builds the array index by index in list order; for example, two goods give a
            // two-element array whose entries come from toJsonObject. Any exception, including one
            // from a null list, is logged and leaves the result null.
            for (int i = 0; i < goods.size(); i++)
            {
                Good good = goods.get(i);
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
