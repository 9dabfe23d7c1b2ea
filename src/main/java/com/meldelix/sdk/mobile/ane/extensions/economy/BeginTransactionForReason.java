/*
 * Starts an economy transaction for a reason and checkpoint string, registers it with
 * TransactionManager and returns its identifier to ActionScript as a String.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.EconomyTransaction;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class BeginTransactionForReason implements FREFunction {
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		FREObject returnData = null;
		try {
			String reason = args[0].getAsString();
			String checkpoint = args[1].getAsString();

			EconomyTransaction transaction;
			transaction = EconomyManager.getSharedManager().beginTransaction(reason, checkpoint);
			TransactionManager.getInstance().registerTransaction(transaction);
			// If anything throws, returnData stays null and ActionScript receives null rather than
			// an identifier.
			returnData = FREObject.newObject(transaction.getTransactionIdentifier());
		}
		catch(Exception ex) {
			Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
		}

		//return transaction identifier
		return returnData;
	}
}
