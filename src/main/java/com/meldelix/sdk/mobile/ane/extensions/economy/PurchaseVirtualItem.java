/*
 * Turns a native-extension call into a virtual purchase. It reads the item JSON, currency code,
 * quantity and checkpoint from the first four arguments and hands them to the shared economy
 * manager, wrapping the returned transaction id as the result.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class PurchaseVirtualItem implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// Left null when reading, parsing or purchasing throws, and that null is what the caller
		// receives.
		FREObject ret = null;
		try {
			String itemIdentifier = args[0].getAsString();
			String cVCode = args[1].getAsString();
			int quantity = args[2].getAsInt();
			String checkpointString = args[3].getAsString();
			Item i = Item.fromJsonString(itemIdentifier);
			String tId = EconomyManager.getSharedManager().purchaseVirtual(i, cVCode, quantity, checkpointString);
			ret = FREObject.newObject(tId);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return ret;
	}

}
