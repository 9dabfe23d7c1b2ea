/*
 * Wipes the transaction history kept by LocalStorage's shared instance and logs any exception; the
 * function returns null whether or not the wipe succeeded.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class ClearLocalTransactionHistory implements FREFunction {
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			LocalStorage.getInstance().wipeTransactionHistory();
		}
		catch(Exception ex) {
			Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
		}

		return null;
	}
}
