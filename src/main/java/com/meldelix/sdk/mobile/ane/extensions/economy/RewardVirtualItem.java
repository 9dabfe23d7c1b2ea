/*
 * Grants a virtual item through the shared economy manager and returns the transaction id as the
 * call's result, or null when anything throws.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class RewardVirtualItem implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject ret = null;
		try {
			String itemIdentifier = args[0].getAsString();
			// The quantity is read from slot 2 and the checkpoint from slot 3, so slot 1 is not
			// read here.
			int quantity = args[2].getAsInt();
			String checkpointString = args[3].getAsString();
			Item i = Item.fromJsonString(itemIdentifier);
			String tId = EconomyManager.getSharedManager().rewardVirtual(i, quantity, checkpointString);
			ret = FREObject.newObject(tId);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return ret;
	}

}
