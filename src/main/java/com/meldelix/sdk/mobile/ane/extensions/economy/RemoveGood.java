/*
 * Reads a good code, quantity and checkpoint and forwards them to the shared economy manager's
 * removeGood. The call always returns null, and any failure is only logged.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class RemoveGood implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			String gCode = args[0].getAsString();
			int quantity = args[1].getAsInt();
			String checkpoint = args[2].getAsString();
			// The checkpoint is passed first, ahead of the code and quantity that were read before
			// it.
			EconomyManager.getSharedManager().removeGood(checkpoint, gCode, quantity);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}

}
