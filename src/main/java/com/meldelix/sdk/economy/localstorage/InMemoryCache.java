/*
 * Holds the locally cached economy state in memory: catalog, currencies, per-currency balances,
 * goods inventory, goods and player messages. Each collection has its own ReentrantReadWriteLock,
 * so readers of one never wait on writers of another. Getters take the read lock and return copies
 * wrapped as unmodifiable, or a clone for the catalog, so callers can iterate without holding a
 * lock, although the elements are the cached objects themselves. Setters and adjustments take the
 * write lock. wipe takes all six write locks, and setCurrencies takes the currencies lock before
 * the balances lock, the same relative order, so the two cannot deadlock each other.
 */
package com.meldelix.sdk.economy.localstorage;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.TransactionRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

public class InMemoryCache
{
    /**
     * Starts as an empty Catalog rather than null, so wipe, updateCatalog and getCatalog work
     * before setCatalog is ever called. It is volatile because setCatalog swaps the reference.
     */
    private volatile Catalog mCatalog = new Catalog(null);
    private final List<Currency> mCurrencies = new ArrayList<Currency>(10);
    /**
     * Balance per currency code. setCurrencies seeds a 0 entry for each listed currency, and
     * getBalance reads a missing code as 0.
     */
    private final Map<String, Long> mBalances = new HashMap<String, Long>(10);
    private final Map<String, Integer> mInventory = new HashMap<String, Integer>();
    private final List<Good> mGoods = new ArrayList<Good>();
    private final List<PlayerMessage> mPlayerMessages = new ArrayList<PlayerMessage>();
    
    private final ReadWriteLock mCatalogLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mCurrenciesLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mBalancesLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mInventoryLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mGoodsLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mPlayerMessagesLock = new ReentrantReadWriteLock();
    
    
    /**
     * Only currencies are checked: a cache that has goods or messages but an empty currency list
     * reports false.
     */
    public boolean hasData()
    {
        List<Currency> currencies = getCurrencies();
        return !currencies.isEmpty();
    }


    public void wipe()
    {
        // All six write locks are taken before anything is cleared and are released in finally, so
        // no reader sees a partly wiped cache. Any new multi-lock method should take the locks in
        // this same order to avoid deadlock.
        mCatalogLock.writeLock().lock();
        mCurrenciesLock.writeLock().lock();
        mBalancesLock.writeLock().lock();
        mInventoryLock.writeLock().lock();
        mGoodsLock.writeLock().lock();
        mPlayerMessagesLock.writeLock().lock();
        
        try
        {
            // The catalog is cleared in place, not replaced, so the Catalog object last given to
            // setCatalog is emptied too.
            mCatalog.clear();
            mCurrencies.clear();
            mBalances.clear();
            mInventory.clear();
            mGoods.clear();
            mPlayerMessages.clear();
        }
        finally
        {
            mCatalogLock.writeLock().unlock();
            mCurrenciesLock.writeLock().unlock();
            mBalancesLock.writeLock().unlock();
            mInventoryLock.writeLock().unlock();
            mGoodsLock.writeLock().unlock();
            mPlayerMessagesLock.writeLock().unlock();
        }
    }
    
    
    //region: goods methods
    public List<Good> getGoods()
    {
        Lock goodsLock = mGoodsLock.readLock();
        goodsLock.lock();
        
        try
        {
            // Copying under the read lock gives the caller a snapshot that later setGoods calls do
            // not change. The Good objects themselves are shared.
            List<Good> goods = new ArrayList<Good>(mGoods);
            return Collections.unmodifiableList(goods);
        }
        finally
        {
            goodsLock.unlock();
        }
    }
    
    
    public Good getGood(String goodCode)
    {
        Lock goodsLock = mGoodsLock.readLock();
        goodsLock.lock();
        
        try
        {
            // Linear search that returns the first match, or null when nothing matches, including
            // after wipe.
            for (Good good : mGoods)
            {
                if (good.getCode().equals (goodCode))
                {
                    return good;
                }
            }
        }
        finally
        {
            goodsLock.unlock();
        }
        
        return null;
    }
    
    
    void setGoods(List<Good> goods)
    {
        Lock goodsLock = mGoodsLock.writeLock();
        goodsLock.lock();
        
        try
        {
            mGoods.clear();
            mGoods.addAll(goods);
        }
        finally
        {
            goodsLock.unlock();
        }
    }
    //endregion
    
    
    //region: catalog methods
    public Catalog getCatalog()
    {
        Lock catalogLock = mCatalogLock.readLock();
        catalogLock.lock();
        
        try
        {
            // Returns the result of Catalog.clone() rather than the cached instance, so a later
            // setCatalog swap does not change what the caller holds.
            return mCatalog.clone();
        }
        finally
        {
            catalogLock.unlock();
        }
    }


    public void setCatalog(Catalog catalog)
    {
        Lock catalogLock = mCatalogLock.writeLock();
        catalogLock.lock();
        
        try
        {
            // The caller's object is stored as is, so the caller and the cache share it, and later
            // updateCatalog and wipe calls change it in place.
            mCatalog = catalog;
        }
        finally
        {
            catalogLock.unlock();
        }
    }
    
    
    public void updateCatalog(JSONObject jsonData)
    {
        Lock catalogLock = mCatalogLock.writeLock();
        catalogLock.lock();
        
        try
        {
            // Changes the current catalog in place under the write lock, so this never runs at the
            // same time as getCatalog's clone.
            mCatalog.updateCatalog (jsonData);
        }
        finally
        {
            catalogLock.unlock();
        }
    }
    //endregion
    
    
    //region: balances methods
    public List<Currency> getCurrencies()
    {
        Lock currenciesLock = mCurrenciesLock.readLock();
        currenciesLock.lock();
        
        try
        {
            List<Currency> currencies = new ArrayList<Currency>(mCurrencies);
            return Collections.unmodifiableList(currencies);
        }
        finally
        {
            currenciesLock.unlock();
        }
    }
    

    public Currency getCurrency(String currencyCode)
    {
        Lock currenciesLock = mCurrenciesLock.readLock();
        currenciesLock.lock();
        
        try
        {
            for (Currency currency : mCurrencies)
            {
                if (currency.getCode().equals (currencyCode))
                {
                    return currency;
                }
            }
        }
        finally
        {
            currenciesLock.unlock();
        }
        
        return null;
    }
    
    
    /**
     * The ordinal is the position in the list last passed to setCurrencies; for example,
     * currencies [A, B, C] give B ordinal 1. -1 means the code is unknown. Ordinals shift if
     * setCurrencies reorders the list.
     */
    public int getCurrencyOrdinal (String currencyCode)
    {
        Lock currenciesLock = mCurrenciesLock.readLock();
        currenciesLock.lock();

        try
        {
            for (int i = 0, currenciesSize = mCurrencies.size(); i < currenciesSize; i++)
            {
                if (mCurrencies.get(i).getCode().equals(currencyCode))
                {
                    return i;
                }
            }
        }
        finally
        {
            currenciesLock.unlock();
        }

        return -1;
    }


    public String getCurrencyCode (int currencyOrdinal)
    {
        Lock currenciesLock = mCurrenciesLock.readLock();
        currenciesLock.lock();

        try
        {
            // This is the inverse of getCurrencyOrdinal. Out-of-range values such as -1 or size()
            // return null instead of throwing.
            if (currencyOrdinal >= 0 && currencyOrdinal < mCurrencies.size())
            {
                return mCurrencies.get (currencyOrdinal).getCode();
            }
        }
        finally
        {
            currenciesLock.unlock();
        }

        return null;
    }

    
    void setCurrencies(List<Currency> currencies)
    {
        Lock currenciesLock = mCurrenciesLock.writeLock();
        Lock balancesLock = mBalancesLock.writeLock();
        
        // The currencies lock is taken before the balances lock, matching wipe's order, and the
        // two are released in reverse order.
        currenciesLock.lock();
        balancesLock.lock();
        
        try
        {
            mCurrencies.clear();
            mCurrencies.addAll(currencies);
            
            for (Currency currency : mCurrencies)
            {
                String currencyCode = currency.getCode();
                
                // Existing balances are kept and only missing codes get 0, and balances for
                // currencies no longer listed are not removed. For example, balances {A=5} with
                // new currencies [A, B] give {A=5, B=0}.
                if (!mBalances.containsKey(currencyCode))
                {
                    mBalances.put(currencyCode, 0L);
                }
            }
        }
        finally
        {
            balancesLock.unlock();
            currenciesLock.unlock();
        }
    }


    public void processAccountAdjustmentRecord (AccountAdjustmentRecord accountAdjustmentRecord, TransactionRecord parentTransactionRecord)
    {
        long adjustment;

        // Transfer records are applied with the opposite sign: an amount of +50 on a transfer
        // transaction adjusts the local value by -50.
        if (parentTransactionRecord.isTransfer())
        {
            adjustment = accountAdjustmentRecord.getAmountPlusOrMinus() * -1;
        }
        else
        {
            adjustment = accountAdjustmentRecord.getAmountPlusOrMinus();
        }
        
        // No lock is held here, because adjustBalance and adjustGoodQuantity each take their own
        // write lock. Goods quantities are int, so the cast narrows the long adjustment.
        if (accountAdjustmentRecord.isCurrencyAdjustment ())
        {
            adjustBalance (accountAdjustmentRecord.getCode(), adjustment);
        }
        else
        {
            adjustGoodQuantity (accountAdjustmentRecord.getCode(), (int) adjustment);
        }
    }

    
    public Map<String, Long> getBalances()
    {
        Lock balancesLock = mBalancesLock.readLock();
        balancesLock.lock();
        
        try
        {
            Map<String, Long> balances = new HashMap<String, Long>(mBalances);
            return Collections.unmodifiableMap(balances);
        }
        finally
        {
            balancesLock.unlock();
        }
    }
    
    
    void setBalances(Map<String, Long> balances)
    {
        Lock balancesLock = mBalancesLock.writeLock();
        balancesLock.lock();
        
        try
        {
            mBalances.clear();
            mBalances.putAll(balances);
        }
        finally
        {
            balancesLock.unlock();
        }
    }

    
    public long getBalance(String currencyCode)
    {
        Lock balancesLock = mBalancesLock.readLock();
        balancesLock.lock();
        
        try
        {
            // A code never seeded by setCurrencies or setBalances, and never credited, reads as 0
            // rather than null.
            if (!mBalances.containsKey(currencyCode))
            {
                return 0;
            }
            
            return mBalances.get(currencyCode);
        }
        finally
        {
            balancesLock.unlock();
        }
    }
    
    
    private void adjustBalance(String currencyCode, long adjustment)
    {
        Lock balancesLock = mBalancesLock.writeLock();
        balancesLock.lock();
        
        try
        {
            // An existing entry is added to with no lower bound: 10 adjusted by -30 becomes -20. A
            // missing code gets an entry only for a positive adjustment; +25 creates 25, while -25
            // is dropped and the code still reads 0.
            if (mBalances.containsKey(currencyCode))
            {
                long balance = mBalances.get(currencyCode);
                mBalances.put(currencyCode, balance + adjustment);
            }
            else if (adjustment > 0)
            {
                mBalances.put(currencyCode, adjustment);
            }
        }
        finally
        {
            balancesLock.unlock();
        }
    }
    //endregion

    
    //region: inventory methods
    public Map<String, Integer> getInventory()
    {
        Lock inventoryLock = mInventoryLock.readLock();
        inventoryLock.lock();
        
        try
        {
            Map<String, Integer> inventory = new HashMap<String, Integer>(mInventory);
            return Collections.unmodifiableMap(inventory);
        }
        finally
        {
            inventoryLock.unlock();
        }
    }
    
    
    void setInventory(Map<String, Integer> inventory)
    {
        Lock inventoryLock = mInventoryLock.writeLock();
        inventoryLock.lock();
        
        try
        {
            mInventory.clear();
            mInventory.putAll(inventory);
        }
        finally
        {
            inventoryLock.unlock();
        }
    }
    
    
    public int getGoodQuantity(String goodCode)
    {
        Lock inventoryLock = mInventoryLock.readLock();
        inventoryLock.lock();
        
        try
        {
            // A good with no entry reads as 0, just as getBalance treats a missing currency.
            if (!mInventory.containsKey(goodCode))
            {
                return 0;
            }
            
            return mInventory.get(goodCode);
        }
        finally
        {
            inventoryLock.unlock();
        }
    }
    
    
    private void adjustGoodQuantity(String goodCode, int adjustment)
    {
        Lock inventoryLock = mInventoryLock.writeLock();
        inventoryLock.lock();
        
        try
        {
            // Follows the same rules as adjustBalance: an existing quantity may go negative, and a
            // missing good is added only for a positive adjustment.
            if (mInventory.containsKey(goodCode))
            {
                int quantity = mInventory.get(goodCode);
                mInventory.put(goodCode, quantity + adjustment);
            }
            else if (adjustment > 0)
            {
                mInventory.put (goodCode, adjustment);
            }
        }
        finally
        {
            inventoryLock.unlock();
        }
    }
    //endregion

    
    //region: player message methods
    public List<PlayerMessage> getPlayerMessages(boolean acknowledged)
    {
        // Builds a new filtered list and returns it without the unmodifiable wrapper, so callers
        // may change the list. The messages in it are the cached objects.
        List<PlayerMessage> playerMessages = new ArrayList<PlayerMessage>();
        Lock playerMessagesLock = mPlayerMessagesLock.readLock();
        
        playerMessagesLock.lock();
        
        try
        {
            for (PlayerMessage playerMessage : mPlayerMessages)
            {
                if (playerMessage.isAcknowledged() == acknowledged)
                {
                    playerMessages.add (playerMessage);
                }
            }
        }
        finally
        {
            playerMessagesLock.unlock();
        }
        
        return playerMessages;
    }
    
    
    public List<PlayerMessage> getAllPlayerMessages()
    {
        Lock playerMessagesLock = mPlayerMessagesLock.readLock();
        playerMessagesLock.lock();
        
        try
        {
            List<PlayerMessage> playerMessages = new ArrayList<PlayerMessage>(mPlayerMessages);
            return Collections.unmodifiableList(playerMessages);
        }
        finally
        {
            playerMessagesLock.unlock();
        }
    }


    public PlayerMessage getPlayerMessage(String playerMessageCode)
    {
        Lock playerMessagesLock = mPlayerMessagesLock.readLock();
        playerMessagesLock.lock();
        
        try
        {
            for (PlayerMessage playerMessage : mPlayerMessages)
            {
                // Returns the first match only, whereas acknowledgePlayerMessage marks every
                // message with the code.
                if (playerMessage.getCode().equals(playerMessageCode))
                {
                    return playerMessage;
                }
            }
        }
        finally
        {
            playerMessagesLock.unlock();
        }

        return null;
    }


    public void setPlayerMessages(List<PlayerMessage> playerMessages)
    {
        Lock playerMessagesLock = mPlayerMessagesLock.writeLock();
        playerMessagesLock.lock();
        
        try
        {
            mPlayerMessages.clear();
            mPlayerMessages.addAll (playerMessages);
        }
        finally
        {
            playerMessagesLock.unlock();
        }
    }
    
    
    public boolean hasUnacknowledgedPlayerMessages()
    {
        Lock playerMessagesLock = mPlayerMessagesLock.readLock();
        playerMessagesLock.lock();
        
        try
        {
            // Stops at the first unacknowledged message; an empty list gives false.
            for (PlayerMessage playerMessage : mPlayerMessages)
            {
                if (!playerMessage.isAcknowledged())
                {
                    return true;
                }
            }
        }
        finally
        {
            playerMessagesLock.unlock();
        }
        
        return false;
    }
    
    
    public void acknowledgePlayerMessage(String playerMessageCode)
    {
        // The write lock is taken even though only message fields change, so no reader is
        // iterating while the flag is set. An unknown code changes nothing.
        Lock playerMessagesLock = mPlayerMessagesLock.writeLock();
        playerMessagesLock.lock();
        
        try
        {
            for (PlayerMessage playerMessage : mPlayerMessages)
            {
                if (playerMessage.getCode().equals(playerMessageCode))
                {
                    playerMessage.setAcknowledged(true);
                }
            }
        }
        finally
        {
            playerMessagesLock.unlock();
        }
    }
    //endregion
}
