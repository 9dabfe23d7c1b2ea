/*
 * Initializes the preferences manager with the application context of the extension's activity
 * rather than the activity itself, and returns null.
 */
package com.meldelix.sdk.mobile.ane.extensions.localstorage;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class KeyValueStoreInitialize implements FREFunction
{
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        // The cast is outside any try block, so another FREContext type makes this throw
        // ClassCastException to the caller.
        ZdkANEContext zContext = (ZdkANEContext)context;
        LocalStorage.INSTANCE.getPrefsManager().init(zContext.getActivity().getApplicationContext());

        return null;
    }
}
