/*
 * Holds the economy's local state behind one lazily created instance. That state is an
 * InMemoryCache, which exists from construction, and two DataHome stores, which init opens and
 * close releases. Most methods pass straight through to one of these. The player-message methods
 * write the cache and the database together. Currency, balance, good and inventory data live only
 * in the cache, and the transaction history and purchase queue only in the database.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.Context;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.TransactionRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The economy's local state: the in-memory cache, usable at any time, and the two databases
 * (player messages, transaction history), usable after init.
 */
public class LocalStorage {
    private static LocalStorage sInstance;

    private final InMemoryCache mInMemoryCache = new InMemoryCache();
    private PlayerMessageDataHome mPlayerMessageDataHome;
    private TransactionHistoryDataHome mTransactionHistoryDataHome;

    /**
     * Synchronized, so callers racing on the first call all get the same instance.
     */
    public static synchronized LocalStorage getInstance() {
        if (sInstance == null) {
            sInstance = new LocalStorage();
        }
        return sInstance;
    }

    private LocalStorage() {
    }

    /**
     * Opens both databases (closing any opened before) and loads the stored player messages into
     * the cache.
     */
    public synchronized void init(Context context) {
        // Closing first means a second init releases the earlier helpers instead of leaving them
        // open.
        close();
        mPlayerMessageDataHome = new PlayerMessageDataHome(context);
        mPlayerMessageDataHome.open();
        mTransactionHistoryDataHome = new TransactionHistoryDataHome(context);
        mTransactionHistoryDataHome.open();

        // Only stored messages reach the cache here; currencies, balances, goods and inventory
        // stay as they are until the server's data is set.
        List<PlayerMessage> playerMessages = mPlayerMessageDataHome.getPlayerMessages();
        // A null result leaves the cached messages unchanged.
        if (playerMessages != null) {
            mInMemoryCache.setPlayerMessages(playerMessages);
        }
    }

    public synchronized void close() {
        // The fields are set to null after closing, so calling close twice, or before init, does
        // nothing.
        if (mPlayerMessageDataHome != null) {
            mPlayerMessageDataHome.close();
            mPlayerMessageDataHome = null;
        }
        if (mTransactionHistoryDataHome != null) {
            mTransactionHistoryDataHome.close();
            mTransactionHistoryDataHome = null;
        }
    }

    public InMemoryCache getInMemoryCache() {
        return mInMemoryCache;
    }

    /**
     * Empties the cache, the stored player messages and the transaction history.
     */
    public void wipe() {
        mInMemoryCache.wipe();
        // Player messages are cleared by storing an empty list. Both stores must be open, since
        // this and every history and queue method reach the DataHome fields directly.
        mPlayerMessageDataHome.setPlayerMessages(new ArrayList<PlayerMessage>());
        mTransactionHistoryDataHome.wipe();
    }

    //region: cache contents the server sends
    public void setCurrencies(List<Currency> currencies) {
        mInMemoryCache.setCurrencies(currencies);
    }

    public void setBalances(Map<String, Long> balances) {
        mInMemoryCache.setBalances(balances);
    }

    public void setGoods(List<Good> goods) {
        mInMemoryCache.setGoods(goods);
    }

    public void setInventory(Map<String, Integer> inventory) {
        mInMemoryCache.setInventory(inventory);
    }
    //endregion

    //region: player messages
    /**
     * Replaces the stored messages and the cached ones.
     */
    public boolean setPlayerMessages(List<PlayerMessage> playerMessages) {
        // The cache is changed even when the database write fails; the return value reports only
        // the database.
        mInMemoryCache.setPlayerMessages(playerMessages);
        return mPlayerMessageDataHome.setPlayerMessages(playerMessages);
    }

    public boolean acknowledgePlayerMessage(String code) {
        // As with setPlayerMessages, the cache is updated first and the result reflects only the
        // stored row.
        mInMemoryCache.acknowledgePlayerMessage(code);
        return mPlayerMessageDataHome.acknowledgePlayerMessage(code);
    }
    //endregion

    //region: transaction history
    public boolean addTransactionRecord(TransactionRecord transactionRecord) {
        return mTransactionHistoryDataHome.addTransactionRecord(transactionRecord);
    }

    public boolean addAdjustmentToTransaction(AccountAdjustmentRecord adjustment, String transactionIdentifier) {
        return mTransactionHistoryDataHome.addAdjustmentToTransaction(adjustment, transactionIdentifier);
    }

    public boolean updateTransactionStatus(String transactionIdentifier, TransactionRecord.Status status) {
        return mTransactionHistoryDataHome.updateTransactionStatus(transactionIdentifier, status);
    }

    public boolean updateTransactionEconomyDigest(String transactionIdentifier, String digest) {
        return mTransactionHistoryDataHome.updateTransactionEconomyDigest(transactionIdentifier, digest);
    }

    public void wipeTransactionHistory() {
        mTransactionHistoryDataHome.wipe();
    }
    //endregion

    //region: purchase queue (store request id -> item sku and variant)
    public boolean addItemPurchaseInfo(String sku, String variantCode, String requestId) {
        // Keyed by the store's request id, so the variant can be looked up and the row deleted
        // once that request comes back.
        return mTransactionHistoryDataHome.addItemPurchaseToQueueTable(sku, variantCode, requestId);
    }

    public String getItemPurchaseVariantCode(String requestId) {
        return mTransactionHistoryDataHome.getItemVariantCodeFromQueueTable(requestId);
    }

    public boolean deleteItemPurchaseInfo(String requestId) {
        return mTransactionHistoryDataHome.deleteItemPurchaseFromQueueTable(requestId);
    }
    //endregion
}
