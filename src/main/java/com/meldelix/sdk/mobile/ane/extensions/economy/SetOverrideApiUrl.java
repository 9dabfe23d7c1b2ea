/*
 * Hands the URL string from the first argument to the shared economy manager as an API URL
 * override. The call returns null, and failures are only logged.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class SetOverrideApiUrl implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			String url = args[0].getAsString();
			EconomyManager.getSharedManager().setOverrideApiUrl(url);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}

}
