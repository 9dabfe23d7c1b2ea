/*
 * Reads a string from the preferences manager for the calling ActionScript code. args[0] is the
 * key and args[1] the fallback passed to getString. Any failure, such as a missing argument or an
 * exception from the getter, is logged and yields null.
 */
package com.meldelix.sdk.mobile.ane.extensions.localstorage;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class KeyValueStoreGetValue implements FREFunction
{
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        FREObject returnObj = null;
        try
        {
            String key = args[0].getAsString();
            String defaultValue = args[1].getAsString();
            returnObj = FREObject.newObject(LocalStorage.INSTANCE.getPrefsManager().getString(key, defaultValue));
        } catch (Exception e)
        {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }
        return returnObj;
    }
}
