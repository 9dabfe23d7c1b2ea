/*
 * Clears a value by writing the empty string under the key in args[0], so the entry is overwritten
 * rather than deleted. Errors are logged, and null is returned either way.
 */
package com.meldelix.sdk.mobile.ane.extensions.localstorage;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class KeyValueStoreRemoveValue implements FREFunction
{
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        try
        {
            String key = args[0].getAsString();
            LocalStorage.INSTANCE.getPrefsManager().setString(key, "");
        } catch (Exception e)
        {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }
}
