/*
 * Stores the string args[1] under the key args[0] in the preferences manager. Failures, including
 * a missing second argument, are logged rather than thrown, so the caller gets null whether or not
 * the write happened.
 */
package com.meldelix.sdk.mobile.ane.extensions.localstorage;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class KeyValueStoreSetValue implements FREFunction
{
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        try
        {
            String key = args[0].getAsString();
            String value = args[1].getAsString();
            LocalStorage.INSTANCE.getPrefsManager().setString(key, value);
        } catch (Exception e)
        {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }
}
