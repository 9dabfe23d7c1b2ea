/*
 * Registers the six device and dialog functions under their ActionScript names, with
 * misc_initialize backed by NullFREFunction. A put under an existing name replaces the earlier
 * function.
 */
package com.meldelix.sdk.mobile.ane.extensions.misc;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

public class MiscFunctions {
    public static void addFunctions(Map<String, FREFunction> map) {
        map.put("misc_initialize", new NullFREFunction());
        map.put("misc_showDialog", new ShowDialog());
        map.put("misc_getOSVersion", new GetOSVersion());
        map.put("misc_getVendor", new GetVendor());
        map.put("misc_getDeviceVersion", new GetDeviceVersion());

        map.put("misc_canAppHandlePlayUrl", new CanAppHandlePlayUrl());
    }
}
