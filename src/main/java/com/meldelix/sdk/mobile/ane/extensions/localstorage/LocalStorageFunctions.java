/*
 * Registers the five key-value store functions under the names ActionScript uses to call them. The
 * synchronize entry is backed by NullFREFunction instead of a class from this package.
 */
package com.meldelix.sdk.mobile.ane.extensions.localstorage;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

public class LocalStorageFunctions
{
    /**
     * Map.put replaces any function already registered under one of these names.
     */
    public static void addFunctions(Map<String, FREFunction> map)
    {
        map.put("localstorage_KeyValueStore_initialize", new KeyValueStoreInitialize());
        map.put("localstorage_KeyValueStore_synchronize", new NullFREFunction());
        map.put("localstorage_KeyValueStore_setValue", new KeyValueStoreSetValue());
        map.put("localstorage_KeyValueStore_removeValue", new KeyValueStoreRemoveValue());
        map.put("localstorage_KeyValueStore_getValue", new KeyValueStoreGetValue());
    }
}
