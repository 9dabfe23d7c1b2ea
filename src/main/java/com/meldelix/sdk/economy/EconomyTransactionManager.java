/*
 * Keeps one process-wide manager that checks virtual-economy requests and creates
 * EconomyTransaction objects for them. The one-shot calls (purchase, reward, spend, exchange,
 * gift) check quantity, item stereotype and currency code, build a transaction and return only its
 * identifier; they never put it into the ongoing-transaction map. beginTransaction and
 * beginTransferTransaction instead register the new transaction under its identifier, and callers
 * then use that id to grant or reduce currency, grant or remove goods, check the balance and
 * commit. Every access to the map holds its monitor, and transactionCommitted is the only method
 * here that removes an entry.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Item.Stereotype;
import com.meldelix.sdk.economy.model.Price;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages transactions.
 */
public class EconomyTransactionManager
{
    private static final String LOG_TAG = EconomyTransactionManager.class.getSimpleName();

    /**
     * Created lazily by getInstance. Because that static method is synchronized, racing first
     * calls still create only one instance.
     */
    private static EconomyTransactionManager mInstance = null;
    /**
     * Holds open multi-step transactions, keyed by their identifier. HashMap is not thread-safe,
     * so every read and write below runs inside synchronized (mOngoingTransactions).
     */
    private final Map<String, EconomyTransaction> mOngoingTransactions = new HashMap<String, EconomyTransaction>();


    public synchronized static EconomyTransactionManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new EconomyTransactionManager();
        }
        
        return mInstance;
    }


    private EconomyTransactionManager()
    {
        //purposely empty constructor
    }

    //region virtual good transactions

    public String purchaseVirtual(Item item, String currencyCode, int quantity, String customReceipt)
    {
        // Zero or negative quantities are rejected before any transaction object is made; for
        // example, quantity 0 throws IllegalArgumentException.
        if (quantity <= 0)
        {
            throw new IllegalArgumentException("quantity must be greater than zero");
        }

        if (item.getStereotype() != Stereotype.PURCHASABLE)
        {
            throw new IllegalArgumentException("item's stereotype must be purchasable");
        }

        // Validation is skipped for free items, so they may be bought with any currencyCode,
        // including null. The code is still passed to getVirtualPrice below.
        if (!item.isFree())
        {
            EconomyTransaction.validateCurrencyCode(currencyCode);
        }

        // This transaction is never added to mOngoingTransactions, so its identifier is rejected
        // by the id-based methods such as grantGood or commitTransaction.
        EconomyTransaction transaction = new EconomyTransaction();
        Price price = item.getVirtualPrice(currencyCode);
        
        transaction.createVirtualTransaction(item, price, quantity, customReceipt);
        
        return transaction.getTransactionIdentifier();
    }

    
    public String rewardVirtual(Item item, int quantity, String customReceipt)
    {
        if (quantity <= 0)
        {
            throw new IllegalArgumentException("quantity must be greater than zero");
        }

        if (item.getStereotype() != Stereotype.REWARD)
        {
            throw new IllegalArgumentException("item's stereotype must be reward");
        }

        EconomyTransaction transaction = new EconomyTransaction();

        // Rewards carry no price, so null goes where purchaseVirtual passes the looked-up Price.
        transaction.createVirtualTransaction(item, null, quantity, customReceipt);
        
        return transaction.getTransactionIdentifier();
    }

    
    public String spendVirtual(Item item, int quantity, String customReceipt)
    {
        if (quantity <= 0)
        {
            throw new IllegalArgumentException("quantity must be greater than zero");
        }

        if (item.getStereotype() != Stereotype.SPEND)
        {
            throw new IllegalArgumentException("item's stereotype must be spend");
        }

        EconomyTransaction transaction = new EconomyTransaction();

        transaction.createVirtualTransaction(item, null, quantity, customReceipt);
        
        return transaction.getTransactionIdentifier();
    }

    
    public String exchangeVirtual(Item item, int quantity, String customReceipt)
    {
        if (quantity <= 0)
        {
            throw new IllegalArgumentException("quantity must be greater than zero");
        }

        if (item.getStereotype() != Stereotype.EXCHANGE)
        {
            throw new IllegalArgumentException("item's stereotype must be exchange");
        }

        EconomyTransaction transaction = new EconomyTransaction();

        // Spend and exchange, like reward, differ only in the stereotype they require. All three
        // build the transaction without a price and do not register it.
        transaction.createVirtualTransaction(item, null, quantity, customReceipt);
        
        return transaction.getTransactionIdentifier();
    }
    //endregion

    
    //region gift transactions
    public String purchaseVirtualGift(Item item, String currencyCode, int quantity, String customReceipt, int giftRecipientSnid, long giftRecipientZid)
    {
        if (quantity <= 0)
        {
            throw new IllegalArgumentException("quantity must be greater than zero");
        }

        // Unlike purchaseVirtual, this validates the currency code even for free items and does
        // not check the item's stereotype.
        EconomyTransaction.validateCurrencyCode(currencyCode);

        EconomyTransaction transaction = new EconomyTransaction();

        Price price = item.getVirtualPrice(currencyCode);
        transaction.purchaseVirtualGift(item, price, quantity, customReceipt, giftRecipientSnid, giftRecipientZid);
        
        return transaction.getTransactionIdentifier();
    }
    //endregion

    
    //region check balance
    /**
     * Validate that the player can afford to purchase or spend an item. Throw if currencyCode is null
     * and the item is not a reward, free, spend or exchange item.
     * @param item the item being spent or purchased
     * @param currencyCode the code of the currency being used to purchase the item; null for other item types
     * @param quantity a positive integer
     */
    public boolean checkBalance(Item item, String currencyCode, int quantity)
    {
        if (quantity <= 0)
        {
            throw new IllegalArgumentException("quantity must be greater than zero");
        }

        // With no currency code, reward items and free purchasable items count as affordable and
        // return true without building a transaction. Spend and exchange items fall through to an
        // unpriced check, and anything else, such as a non-free purchasable item, throws.
        if (currencyCode == null)
        {
            if (item.getStereotype() == Stereotype.REWARD || //always rewardable
                item.getStereotype() == Stereotype.PURCHASABLE && item.isFree()) //free item
            {
                return true;
            }
            else if (item.getStereotype() != Stereotype.SPEND &&
                     item.getStereotype() != Stereotype.EXCHANGE)//not a spendable item
            {
                throw new IllegalArgumentException("Check balance expected an item with stereotype Spend or Exchange");
            }
        }
        else
        {
            EconomyTransaction.validateCurrencyCode(currencyCode); //non-null currency code
        }

        // A valid code given for a non-purchasable item is dropped. For example, a spend item
        // checked with a currency code ends up with price null, the same as passing null.
        if (currencyCode != null && item.getStereotype() != Stereotype.PURCHASABLE)
        {
            currencyCode = null; //null currency code for non-purchasable items
        }

        EconomyTransaction transaction = new EconomyTransaction();
        Price price = null;

        if (currencyCode != null)
        {
            price = item.getVirtualPrice(currencyCode);
        }
        
        // The temporary transaction is only prepared and is never registered in
        // mOngoingTransactions; its checkBalance result is returned directly.
        transaction.prepareVirtualTransaction(item, price, quantity, null);

        return transaction.checkBalance();
    }
    //endregion

    
    //region start new transaction
    public EconomyTransaction beginTransferTransaction(String reason, String customParameters, int recipientSnid, long recipientZid)
    {
        EconomyTransaction transaction = new EconomyTransaction();
        // The transfer variant passes the recipient ids and true. beginTransaction below passes 0,
        // 0 and false in the same slots.
        transaction.beginTransaction(null, reason, customParameters, recipientSnid, recipientZid, true);

        // The transaction is built before the lock is taken, so the lock covers only the map
        // insert. After this, the returned object's identifier works with the id-based methods.
        synchronized (mOngoingTransactions)
        {
            mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
            return transaction;
        }
    }

    public EconomyTransaction beginTransaction(String reason, String customParameters)
    {
        EconomyTransaction transaction = new EconomyTransaction();

        transaction.beginTransaction(null, reason, customParameters, 0, 0, false);

        synchronized (mOngoingTransactions)
        {
            mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
            return transaction;
        }
    }
    //endregion

    
    //region existing transactions
    /**
     * Call this from another object's methods to give virtual currency.
     */
    public void grantVirtualCurrency(String transactionUuid, String currencyCode, long amount)
    {
        synchronized (mOngoingTransactions)
        {
            // throwIfInvalidId synchronizes on the same map, which is allowed because Java
            // monitors are reentrant. Doing the check and the get under one held lock stops
            // another thread from removing the entry in between, which would make get return null.
            throwIfInvalidId(transactionUuid);

            EconomyTransaction transaction = mOngoingTransactions.get(transactionUuid);
            transaction.grantVirtualCurrency(currencyCode, amount);
        }
    }

    
    /**
     * Call this from another object's methods to reduce virtual currency.
     */
    public void reduceVirtualCurrency(String transactionUuid, String currencyCode, long amount)
    {
        synchronized (mOngoingTransactions)
        {
            throwIfInvalidId(transactionUuid);

            EconomyTransaction transaction = mOngoingTransactions.get(transactionUuid);
            transaction.reduceVirtualCurrency(currencyCode, amount);
        }
    }

    
    /**
     * Call this from another object's methods to add inventory to a transaction for later commit
     */
    public void grantGood(String transactionUuid, String goodCode, int quantity)
    {
        synchronized (mOngoingTransactions)
        {
            throwIfInvalidId(transactionUuid);

            EconomyTransaction transaction = mOngoingTransactions.get(transactionUuid);
            transaction.grantGood(goodCode, quantity);
        }
    }

    
    /**
     * Call this from another object's methods to add inventory to a transaction with a duration for the good to last.
     */
    public void grantGoodForDuration(String transactionUuid, String goodCode, int rentalSeconds)
    {
        synchronized (mOngoingTransactions)
        {
            throwIfInvalidId(transactionUuid);

            EconomyTransaction transaction = mOngoingTransactions.get(transactionUuid);
            transaction.grantGoodForDuration(goodCode, rentalSeconds);
        }
    }

    
    /**
     * Call this from another object's methods to remove inventory in a transaction for later commit
     */
    public void removeGood(String transactionUuid, String goodCode, int quantity)
    {
        synchronized (mOngoingTransactions)
        {
            throwIfInvalidId(transactionUuid);

            EconomyTransaction transaction = mOngoingTransactions.get(transactionUuid);
            transaction.removeGood(goodCode, quantity);
        }
    }

    
    /**
     * Determine whether the player can afford all the currency adjustments involved
     * in the transaction.
     * @return true if player can afford, false if not.
     */
    public boolean checkBalance(String transactionUuid)
    {
        synchronized (mOngoingTransactions)
        {
            throwIfInvalidId(transactionUuid);

            EconomyTransaction transaction = mOngoingTransactions.get(transactionUuid);
            return transaction.checkBalance();
        }
    }

    
    public void commitTransaction(String transactionUuid)
    {
        synchronized (mOngoingTransactions)
        {
            // The entry stays in the map after commitTransaction returns unless
            // transactionCommitted is called for this id. Until then, hasActiveTransaction still
            // reports true for it.
            throwIfInvalidId(transactionUuid);

            EconomyTransaction transaction = mOngoingTransactions.get(transactionUuid);
            transaction.commitTransaction();
        }
    }
    //endregion

    
    //region: helper methods
    public boolean hasActiveTransaction(String transactionUuid)
    {
        synchronized (mOngoingTransactions)
        {
            // Unlike the other id-based methods, this returns false for an unknown id instead of
            // throwing, so it can test an id before those calls.
            return mOngoingTransactions.containsKey(transactionUuid);
        }
    }

    
    private void throwIfInvalidId(String transactionUuid)
    {
        synchronized (mOngoingTransactions)
        {
            // This throws for ids that were never registered, for ids returned by the one-shot
            // methods, and for ids already removed through transactionCommitted.
            if (!mOngoingTransactions.containsKey(transactionUuid))
            {
                throw new IllegalArgumentException("No ongoing transaction found with id " + transactionUuid +
                    ". Did you already commit it?");
            }
        }
    }
    //endregion

    
    //region: package methods
    void transactionCommitted(String transactionUuid)
    {
        synchronized (mOngoingTransactions)
        {
            // Removing an absent key does nothing in a HashMap, so repeated calls for the same id
            // have no further effect.
            mOngoingTransactions.remove(transactionUuid);
        }
    }
    //endregion
}
