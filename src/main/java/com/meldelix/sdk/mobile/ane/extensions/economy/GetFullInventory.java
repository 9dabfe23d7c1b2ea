/*
 * Returns the manager's full inventory as a JSON object string that maps each key to its integer
 * quantity, ignoring any arguments.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.Map;

import org.json.JSONObject;

public class GetFullInventory implements FREFunction
{
    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects)
    {
        FREObject result = null;
        try
        {
            EconomyManager manager = EconomyManager.getSharedManager();
            Map<String, Integer> inventory = manager.getFullInventory();

            JSONObject balancesJson = new JSONObject();
            // Copies each entry into a JSONObject. For example, an inventory of gold=3 and sword=1
            // becomes {"gold":3,"sword":1}, with no guaranteed key order. An empty map yields {},
            // and a null map fails at entrySet, which gives a logged error and a null result.
            for (Map.Entry<String, Integer> inv : inventory.entrySet())
            {
                balancesJson.put(inv.getKey(), inv.getValue());
            }

            result = FREObject.newObject(balancesJson.toString());
        }
        catch (Exception ex)
        {
            Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
        }
        return result;
    }
}
