/*
 * Bridges a native-extension call to a virtual gift purchase. It reads six positional arguments,
 * rebuilds the item from JSON and has the shared economy manager buy it. The transaction id
 * becomes the result, or null if any step throws.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class PurchaseVirtualGift implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject ret = null;
		try {
			String itemIdentifier = args[0].getAsString();
			String cVCode = args[1].getAsString();
			int quantity = args[2].getAsInt();
			String checkpointString = args[3].getAsString();
			String snid = args[4].getAsString();
			// The user id and, below, the network id arrive as strings and are parsed, so a
			// non-numeric value throws and is only logged.
			long userId = Long.parseLong(args[5].getAsString());
			Item i = Item.fromJsonString(itemIdentifier);
			String tId = EconomyManager.getSharedManager().purchaseVirtualGift(i, cVCode, quantity, checkpointString, Integer.parseInt(snid), userId);
			ret = FREObject.newObject(tId);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return ret;
	}

}
