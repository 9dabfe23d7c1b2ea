package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;

/**
 * Receives the outcome of transactions, real-money purchases, restores and syncs.
 */
public interface EconomyListener {
    void onTransactionFailed(TransactionRecord transactionRecord, EconomyErrorCode errorCode, String errorMessage);

    void onTransactionWarning(TransactionRecord transactionRecord);

    void onTransactionFinished(TransactionRecord transactionRecord);

    void onRestoreNonConsumablePurchasesInitiated();

    void onRestoreNonConsumablePurchasesError(EconomyErrorCode errorCode, String errorMessage);

    void onPurchaseCancel(String itemSku);

    void onPurchaseWarning(String itemSku);

    /**
     * EconomyManager sends BillingNotSupported here when there is no store front, and
     * InvalidItemSKU when the sku is not in the catalog.
     */
    void onPurchaseError(String itemSku, EconomyErrorCode errorCode, String reason);

    /**
     * @return true if the purchase was handled and may be finished right away
     */
    boolean handlePurchase(RealMoneyPurchase purchase);

    void onPurchaseFinished(Purchase purchase);

    /**
     * Called only when a timed sync fails and the last good sync is at least expireThreshold
     * seconds old.
     */
    void onSyncTimeout();

    /**
     * fullSync is true when all startup data was fetched, false when only the player's account
     * was.
     */
    void onSync(boolean fullSync);
}
