/*
 * Registers the two MSC functions: initialize maps to NullFREFunction and launchMSC maps to
 * AppLaunchRequest.
 */
package com.meldelix.sdk.mobile.ane.extensions.msc;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

public class MSCFunctions {
	public static void addFunctions(Map<String, FREFunction> freFunctionMap) {
		freFunctionMap.put("zmsc_MscManager_initialize", new NullFREFunction());
		freFunctionMap.put("zmsc_MscManager_launchMSC", new AppLaunchRequest());
	}
}
