package com.meldelix.sdk.economy.stores;

import android.content.Context;

import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.EconomyTransaction;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;

/**
 * A store that takes real money. Subclasses talk to their store; once the store confirms a purchase
 * they hand it to createPurchase, which records it, sends its receipt to the server and tells the
 * listener.
 */
public abstract class BaseStoreFront {
    protected Context mContext;
    protected EconomyListener mListener;
    // Subclasses only ever turn billing off
    protected boolean mIsBillingSupported = true;

    public BaseStoreFront(Context context, EconomyListener listener) {
        mContext = context;
        mListener = listener;
    }

    public boolean isBillingSupported() {
        return mIsBillingSupported;
    }

    public void onDestroy() {
        // Nothing held here to release
    }

    public abstract void purchase(Item item);

    public abstract void finishPurchase(RealMoneyPurchase purchase);

    public abstract void restoreNonConsumablePurchases();

    /**
     * The store took the money: the purchase becomes a transaction that carries its receipt to the
     * server, and the game decides in handlePurchase whether to finish it now.
     */
    protected void createPurchase(RealMoneyPurchase purchase) {
        EconomyTransaction transaction = new EconomyTransaction();
        transaction.beginTransaction(purchase, "purchase", null, 0, 0, false);
        transaction.commitTransaction();

        if (mListener.handlePurchase(purchase)) {
            finishPurchase(purchase);
        }
    }
}
