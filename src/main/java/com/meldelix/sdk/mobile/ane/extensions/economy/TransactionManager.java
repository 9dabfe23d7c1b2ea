/*
 * Keeps a single process-wide registry of economy transactions keyed by their transaction
 * identifier, created lazily on the first getInstance call.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.meldelix.sdk.economy.EconomyTransaction;

import java.util.HashMap;
import java.util.Map;

public class TransactionManager {

	private static TransactionManager mInstance = null;

	private Map<String,EconomyTransaction> currentTransactions = new HashMap<String,EconomyTransaction>();

	public static synchronized TransactionManager getInstance(){
		if (mInstance == null){
			mInstance = new TransactionManager();
		}

		return mInstance;

	}

	public void registerTransaction(EconomyTransaction tr){
		// A transaction whose identifier is already present replaces the earlier entry.
		currentTransactions.put(tr.getTransactionIdentifier(), tr);
	}

	public void removeTransaction(String trId){
		currentTransactions.remove(trId);
	}

	public EconomyTransaction getTransaction(String trId){
		// Returns null for an unknown or removed id.
		return currentTransactions.get(trId);
	}


}
