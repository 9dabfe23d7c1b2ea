package com.meldelix.sdk.economy.stores;

import android.content.Context;

import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.EconomyTransaction;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;

import java.util.HashMap;
import java.util.Map;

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
    // The real and localized prices given, by sku, for the purchases under way
    private final Map<String, Price> mRealPrices = new HashMap<String, Price>();
    private final Map<String, Price> mLocalizedRealPrices = new HashMap<String, Price>();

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

    /**
     * Buys the item; the purchase the store confirms carries the given prices (null: none).
     */
    public void purchase(Item item, Price realPrice, Price localizedRealPrice) {
        // Prices are stored before purchase(item) runs, so they are in place even if the store
        // confirms at once. Keyed by sku, so a second purchase of the same sku replaces the first
        // one's prices.
        mRealPrices.put(item.getSku(), realPrice);
        mLocalizedRealPrices.put(item.getSku(), localizedRealPrice);
        purchase(item);
    }

    public abstract void finishPurchase(RealMoneyPurchase purchase);

    public abstract void restoreNonConsumablePurchases();

    /**
     * The store took the money: the purchase becomes a transaction that carries its receipt to the
     * server, and the game decides in handlePurchase whether to finish it now.
     */
    protected void createPurchase(RealMoneyPurchase purchase) {
        // Prices are removed once used, so a later purchase of the sku cannot pick them up. A sku
        // with no entry gets null prices.
        purchase.setRealPrices(mRealPrices.remove(purchase.getSku()), mLocalizedRealPrices.remove(purchase.getSku()));
        EconomyTransaction transaction = new EconomyTransaction();
        // The transaction is committed before the listener is asked, so the purchase is recorded
        // even when the game defers finishing it.
        transaction.beginTransaction(purchase, "purchase", null, 0, 0, false);
        transaction.commitTransaction();

        // A true result finishes the purchase now. With false, the game must call finishPurchase
        // itself later.
        if (mListener.handlePurchase(purchase)) {
            finishPurchase(purchase);
        }
    }
}
