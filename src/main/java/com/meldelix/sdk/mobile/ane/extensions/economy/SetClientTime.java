/*
 * Passes a client time string from the first argument to the shared economy manager and returns
 * null. Read or call failures are logged and not reported back.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class SetClientTime implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			String clientTime = args[0].getAsString();
			EconomyManager.getSharedManager().setClientTime(clientTime);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}

}
