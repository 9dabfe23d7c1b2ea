/*
 * Selects a test environment on the shared economy manager from a numeric string and returns null.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class SetUseTestEnvironment implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			Integer env = Integer.parseInt(args[0].getAsString());
			// The number is an ordinal into TestEnvironment's declared order, so "0" picks the
			// first constant and "1" the second. A value outside that range throws and is only
			// logged.
			EconomyManager.TestEnvironment e = EconomyManager.TestEnvironment.values()[env];
			EconomyManager.getSharedManager().setUseTestEnvironment(e);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}

}
