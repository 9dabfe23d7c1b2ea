/*
 * Starts the shared economy manager's sync timer with three integers from the call (interval, sync
 * threshold and expire threshold, in that order) and returns null.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class StartSyncTimer implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			int syncInterval = args[0].getAsInt();
			int syncThreshold = args[1].getAsInt();
			int expireThreshold = args[2].getAsInt();
			// A non-integer argument makes getAsInt throw first, so the timer is not started and
			// the error is only logged.
			EconomyManager.getSharedManager().startSyncTimer(syncInterval, syncThreshold, expireThreshold);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}

}
