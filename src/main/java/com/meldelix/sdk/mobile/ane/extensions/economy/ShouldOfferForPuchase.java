/*
 * Asks the shared economy manager whether an item, rebuilt from the JSON in the first argument,
 * should be offered for purchase, and returns that boolean as an FREObject.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class ShouldOfferForPuchase implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// Remains null if parsing or the query throws, so the caller then gets null rather than
		// false.
		FREObject ret = null;
		try {
			String itemIdentifier = args[0].getAsString();
			Boolean shouldOffer = EconomyManager.getSharedManager().shouldOfferForPurchase(Item.fromJsonString(itemIdentifier));
			ret = FREObject.newObject(shouldOffer);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return ret;
	}

}
