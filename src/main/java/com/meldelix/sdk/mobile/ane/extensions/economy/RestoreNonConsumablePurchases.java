/*
 * Asks the shared economy manager to restore non-consumable purchases and returns null. There is
 * no catch here, so an exception reaches the caller.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.economy.EconomyManager;

public class RestoreNonConsumablePurchases implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		EconomyManager.getSharedManager().restoreNonConsumablePurchases();
		return null;
	}

}
