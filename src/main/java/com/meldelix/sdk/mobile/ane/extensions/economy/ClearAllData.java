/*
 * Tells the shared EconomyManager to clear all its data; any exception is logged and ActionScript
 * always receives null.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class ClearAllData implements FREFunction {
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			EconomyManager.getSharedManager().clearAllData();
		}
		catch(Exception ex) {
			Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
		}

		return null;
	}
}
