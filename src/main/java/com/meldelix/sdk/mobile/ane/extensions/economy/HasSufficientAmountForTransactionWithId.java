package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyTransaction;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * Find a transaction by ID, and check its funds to ensure we have
 * sufficient funds to accept this transaction.
 */
public class HasSufficientAmountForTransactionWithId implements FREFunction {

    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {
        // Null if the transaction id is unknown or the check fails.
        FREObject retval = null;

        try {
            String transactionId = pArgs[0].getAsString();

            EconomyTransaction tr = TransactionManager.getInstance().getTransaction(transactionId);
            // An unknown id gives a null transaction, which throws here and is caught below.
            Boolean success = tr.checkBalance();
            retval = FREObject.newObject(success.booleanValue());

        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return retval;
    }

}
