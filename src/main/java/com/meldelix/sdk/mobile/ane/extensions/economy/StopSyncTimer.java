/*
 * Stops the shared economy manager's sync timer, reading no arguments and returning null. An
 * exception from the manager is logged instead of reaching the caller.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class StopSyncTimer implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			EconomyManager.getSharedManager().stopSyncTimer();
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}

}
