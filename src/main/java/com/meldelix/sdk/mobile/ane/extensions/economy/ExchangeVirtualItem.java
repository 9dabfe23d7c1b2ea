/*
 * Passes an exchange to EconomyManager.exchangeVirtual. It reads an item as a JSON string from
 * argument 0, a quantity from argument 2 and a checkpoint string from argument 3, rebuilds the
 * Item with Item.fromJsonString, and returns the exchange id string the manager produces.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class ExchangeVirtualItem implements FREFunction
{
    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects)
    {
        FREObject result = null;
        try
        {
            String itemJsonString = freObjects[0].getAsString();
            int quantity = freObjects[2].getAsInt();
            String checkpoint = freObjects[3].getAsString();

            Item item = Item.fromJsonString(itemJsonString);

            EconomyManager manager = EconomyManager.getSharedManager();
            String exchangeId = manager.exchangeVirtual(item, quantity, checkpoint);
            result = FREObject.newObject(exchangeId);
        }
        catch (Exception ex)
        {
            // Any failure here is logged and the function returns null instead of an id. That
            // includes too few arguments, a wrong argument type, unparsable item JSON or an
            // exception from the manager.
            Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
        }

        return result;
    }
}
