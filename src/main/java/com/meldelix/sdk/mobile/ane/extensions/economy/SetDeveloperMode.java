/*
 * Switches the shared economy manager's developer mode from the boolean first argument, returning
 * null.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class SetDeveloperMode implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			// getAsBool throws when the ActionScript value is not a Boolean, so a wrong type is
			// only logged and the mode stays unchanged.
			Boolean developerMode = args[0].getAsBool();
			EconomyManager.getSharedManager().setUseDeveloperMode(developerMode);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}

}
