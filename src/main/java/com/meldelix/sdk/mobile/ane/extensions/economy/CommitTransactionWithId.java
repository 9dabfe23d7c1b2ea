/*
 * Commits the economy transaction whose identifier is the first argument.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class CommitTransactionWithId implements FREFunction {
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		FREObject nullObject = null;

		try {

			String identifier = args[0].getAsString();
			EconomyManager.getSharedManager().commitTransaction(identifier);
			// An empty String signals success. If the commit or the argument read throws, null is
			// returned instead, which is how ActionScript tells the two apart.
			nullObject  = FREObject.newObject("");
		}
		catch(Exception ex) {
			Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
		}

		return nullObject;
	}
}
