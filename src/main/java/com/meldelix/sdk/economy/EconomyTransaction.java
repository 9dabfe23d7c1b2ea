/*
 * Collects signed account adjustments in mAdjustments and then commits them once. They come either
 * from an item and price through the one-shot methods, or step by step after beginTransaction.
 * commitTransaction copies them into a TransactionRecord and stops locally if checkBalance finds a
 * negative result. Otherwise it stores the record as pending in the LocalStorage history and sends
 * a payload built from the purchase or from the record. Every later outcome goes through finish,
 * which saves the final status and, unless it is FAILED, applies the record's adjustments to the
 * shared InMemoryCache before calling the listener.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.localstorage.InMemoryCache;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.EconomyConstants.DapiFields;
import com.meldelix.sdk.economy.util.EconomyConstants.JsonFields;
import com.meldelix.sdk.economy.util.EconomyConstants.ServerMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One transaction: the adjustments it makes to the player's account, built up and then committed.
 * Committing records it in the transaction history, sends it to the economy server and, once the
 * server takes it, applies it to the cached account. The listener hears how it ended.
 */
public class EconomyTransaction
{
    /**
     * Random per instance. It names the history row, the manager's committed entry and every later
     * status, digest and adjustment update for this transaction.
     */
    private final String mTransactionIdentifier = UUID.randomUUID().toString();
    /**
     * Set only by beginTransaction. When non-null, the commit sends the purchase instead of the
     * record and takes extra adjustments from the server's receipt.
     */
    private Purchase mPurchase;
    private String mReason;
    private String mCustomParameters;
    private int mRecipientSnid;
    private long mRecipientZid;
    private boolean mIsTransfer;
    private Item mItem;
    private int mQuantity;
    /**
     * Signed amounts in the order they were added: negative for prices, reductions and removals,
     * positive for grants.
     */
    private final List<AccountAdjustmentRecord> mAdjustments = new ArrayList<AccountAdjustmentRecord>();
    /**
     * Maps a good code to its rental seconds; a second rental of the same good replaces the
     * earlier seconds. It reaches the server only in the non-purchase payload.
     */
    private final JSONObject mGoodExpiries = new JSONObject();


    /**
     * Throws IllegalArgumentException for null or for a code the cache has no currency for, so the
     * cache's currencies must be set before currency adjustments are added. Only the two currency
     * methods call it; prices and item adjustments are not checked.
     */
    public static void validateCurrencyCode(String currencyCode)
    {
        if (currencyCode == null || getCache().getCurrency(currencyCode) == null)
        {
            throw new IllegalArgumentException("Unknown currency code " + currencyCode);
        }
    }


    public String getTransactionIdentifier()
    {
        return mTransactionIdentifier;
    }


    //region one-shot transactions
    public void createVirtualTransaction(Item item, Price price, int quantity, String customReceipt)
    {
        // prepareVirtualTransaction only fills the fields and adjustments; commitTransaction does
        // the rest.
        prepareVirtualTransaction(item, price, quantity, customReceipt);
        commitTransaction();
    }


    /**
     * The sender pays the price; the recipient gets the item.
     */
    public void purchaseVirtualGift(Item item, Price price, int quantity, String customReceipt, int recipientSnid, long recipientZid)
    {
        // Unlike prepareVirtualTransaction, no item adjustments are added here, so locally only
        // the price is taken from the sender. The item code and quantity travel in the payload.
        mItem = item;
        mQuantity = quantity;
        mReason = "gift";
        mCustomParameters = customReceipt;
        mRecipientSnid = recipientSnid;
        mRecipientZid = recipientZid;
        addPrice(price, quantity);
        commitTransaction();
    }


    /**
     * The item's price (if any) is paid and its currency and good adjustments granted, quantity
     * times.
     */
    public void prepareVirtualTransaction(Item item, Price price, int quantity, String customReceipt)
    {
        mItem = item;
        mQuantity = quantity;
        // Locale.US keeps the lower-casing of the stereotype name the same under every device
        // locale.
        mReason = item.getStereotype().name().toLowerCase(Locale.US);
        mCustomParameters = customReceipt;
        // The price comes first, then currencies, then goods. For an item granting 5 gold per unit
        // bought 3 times, the list gets the price total and then a gold adjustment of 15.
        addPrice(price, quantity);
        addAdjustments(item.getCurrencyAdjustments(), true, quantity);
        addAdjustments(item.getGoodAdjustments(), false, quantity);
    }
    //endregion


    //region multi-step transactions
    public void beginTransaction(Purchase purchase, String reason, String customParameters, int recipientSnid, long recipientZid, boolean isTransfer)
    {
        // Only sets the fields. The adjustments are added afterwards with the grant, reduce and
        // remove methods, and nothing is sent until commitTransaction.
        mPurchase = purchase;
        mReason = reason;
        mCustomParameters = customParameters;
        mRecipientSnid = recipientSnid;
        mRecipientZid = recipientZid;
        mIsTransfer = isTransfer;
    }


    public void grantVirtualCurrency(String currencyCode, long amount)
    {
        validateCurrencyCode(currencyCode);
        mAdjustments.add(new AccountAdjustmentRecord(true, currencyCode, amount));
    }


    public void reduceVirtualCurrency(String currencyCode, long amount)
    {
        validateCurrencyCode(currencyCode);
        // The amount is negated here, so callers pass a positive amount to take away; 30 is stored
        // as -30.
        mAdjustments.add(new AccountAdjustmentRecord(true, currencyCode, -amount));
    }


    public void grantGood(String goodCode, int quantity)
    {
        mAdjustments.add(new AccountAdjustmentRecord(false, goodCode, quantity));
    }


    /**
     * One of the good, which the server takes back after rentalSeconds.
     */
    public void grantGoodForDuration(String goodCode, int rentalSeconds)
    {
        // A rental is always a quantity of one.
        mAdjustments.add(new AccountAdjustmentRecord(false, goodCode, 1));
        try
        {
            mGoodExpiries.put(goodCode, rentalSeconds);
        }
        catch (JSONException e)
        {
            // The JSON error becomes an unchecked IllegalArgumentException, so the method declares
            // no checked exception.
            throw new IllegalArgumentException(e);
        }
    }


    public void removeGood(String goodCode, int quantity)
    {
        // Negated like reduceVirtualCurrency: removing 2 stores -2.
        mAdjustments.add(new AccountAdjustmentRecord(false, goodCode, -quantity));
    }
    //endregion


    /**
     * @return true if no currency balance and no good quantity would drop below zero
     */
    public boolean checkBalance()
    {
        // Amounts are summed per code first, so several adjustments to one code are checked
        // together. With a balance of 100, reductions of 30 and 80 sum to -110 and fail, although
        // each alone would pass.
        Map<String, Long> currencies = new HashMap<String, Long>();
        Map<String, Long> goods = new HashMap<String, Long>();
        // Transfers are applied with the opposite sign (InMemoryCache.processAccountAdjustmentRecord)
        long sign = mIsTransfer ? -1 : 1;

        for (AccountAdjustmentRecord adjustment : mAdjustments)
        {
            Map<String, Long> sums = adjustment.isCurrencyAdjustment() ? currencies : goods;
            Long sum = sums.get(adjustment.getCode());
            sums.put(adjustment.getCode(), (sum == null ? 0 : sum) + sign * adjustment.getAmountPlusOrMinus());
        }

        InMemoryCache cache = getCache();
        // Any single currency or good going negative fails the whole check; codes with no
        // adjustment are not looked at.
        for (Map.Entry<String, Long> entry : currencies.entrySet())
        {
            if (cache.getBalance(entry.getKey()) + entry.getValue() < 0)
            {
                return false;
            }
        }
        for (Map.Entry<String, Long> entry : goods.entrySet())
        {
            if (cache.getGoodQuantity(entry.getKey()) + entry.getValue() < 0)
            {
                return false;
            }
        }
        return true;
    }


    /**
     * A virtual transaction goes to the server as VirtualGoods.createTransaction, a purchase with
     * its receipt as InAppPurchase.handle. If the server cannot be reached the transaction is
     * applied anyway and ends with a warning.
     */
    public void commitTransaction()
    {
        // The manager is told before the balance check, so a transaction rejected for balance has
        // also been reported as committed.
        EconomyTransactionManager.getInstance().transactionCommitted(mTransactionIdentifier);

        final EconomyListener listener = EconomyManager.getSharedManager().getListener();
        // The date is whole seconds since the epoch, stored as text.
        final TransactionRecord record = new TransactionRecord(mTransactionIdentifier, String.valueOf(System.currentTimeMillis() / 1000),
            TransactionRecord.Status.PENDING, mReason, mCustomParameters, null, mRecipientSnid, mRecipientZid, mIsTransfer);
        record.setPurchase(mPurchase);
        for (AccountAdjustmentRecord adjustment : mAdjustments)
        {
            record.addAdjustment(adjustment);
        }

        // A rejected transaction is stored as FAILED directly and does not go through finish, so
        // nothing touches the cache.
        if (!checkBalance())
        {
            record.setStatus(TransactionRecord.Status.FAILED);
            LocalStorage.getInstance().addTransactionRecord(record);
            listener.onTransactionFailed(record, EconomyErrorCode.InsufficientBalance, "Insufficient balance");
            return;
        }

        // Stored as PENDING before the server call, so a later finish only updates the status of
        // an existing row.
        LocalStorage.getInstance().addTransactionRecord(record);

        String method;
        JSONObject fields = new JSONObject();
        try
        {
            // With a purchase, only the purchase's JSON is sent. Otherwise the record's JSON is
            // sent, plus the item code, quantity and rental expiries.
            if (mPurchase != null)
            {
                method = ServerMethods.CREATE_TRANSACTION;
                fields.put(DapiFields.IAP_PURCHASE, mPurchase.toJsonObject());
            }
            else
            {
                method = ServerMethods.VIRTUAL_TRANSACTIONS;
                JSONObject transaction = record.toJsonObject();
                // Transactions built through beginTransaction have no item, so the item code is
                // null there and the quantity is 0.
                transaction.put(JsonFields.ITEM_CODE, mItem == null ? null : mItem.getCode());
                transaction.put(JsonFields.QUANTITY, mQuantity);
                transaction.put(JsonFields.GOOD_ADJUSTMENT_EXPIRIES, mGoodExpiries);
                fields.put(DapiFields.VIRTUAL_TRANSACTION, transaction);
            }
        }
        catch (JSONException e)
        {
            // A payload that cannot be built ends the transaction as FAILED before any server
            // call.
            finish(record, TransactionRecord.Status.FAILED, EconomyErrorCode.UnknownError, e.getMessage());
            return;
        }

        EconomyManager.getSharedManager().callServer(method, fields, new EconomyManager.ServerCallback()
        {
            @Override
            void onData(JSONObject data) throws JSONException
            {
                // A reject object ends the transaction as FAILED with the server's message, and
                // nothing is applied.
                JSONObject reject = data.optJSONObject(JsonFields.REJECT);
                if (reject != null)
                {
                    finish(record, TransactionRecord.Status.FAILED, EconomyErrorCode.ServerError, reject.optString(JsonFields.MESSAGE));
                    return;
                }

                JSONObject receipt = data.optJSONObject(JsonFields.VIRTUAL_TRANSACTION_RECEIPT);
                if (receipt != null)
                {
                    // What a purchase grants is the server's to say
                    if (mPurchase != null)
                    {
                        // The server's adjustments are taken per purchase, so a quantity of 1 adds
                        // them unscaled.
                        addAdjustments(receipt.optJSONObject(JsonFields.VIRTUAL_CURRENCY_ADJUSTMENTS), true, 1);
                        addAdjustments(receipt.optJSONObject(JsonFields.GOOD_ADJUSTMENTS), false, 1);
                        // The record already holds every adjustment from before the call, so
                        // starting at its size copies only the ones just appended. With 2 local
                        // adjustments and 3 from the receipt, indices 2 to 4 are added to the
                        // record and to the stored history.
                        for (int i = record.getAdjustmentRecords().size(); i < mAdjustments.size(); i++)
                        {
                            record.addAdjustment(mAdjustments.get(i));
                            LocalStorage.getInstance().addAdjustmentToTransaction(mAdjustments.get(i), mTransactionIdentifier);
                        }
                    }
                    // The digest is saved only when the receipt holds a non-null value for it.
                    if (!receipt.isNull(JsonFields.ECONOMY_DIGEST))
                    {
                        record.setEconomyDigest(receipt.getString(JsonFields.ECONOMY_DIGEST));
                        LocalStorage.getInstance().updateTransactionEconomyDigest(mTransactionIdentifier, record.getEconomyDigest());
                    }
                }
                // Also reached when the answer has no receipt; the transaction then finishes with
                // its local adjustments only.
                finish(record, TransactionRecord.Status.FINISHED, null, null);
            }

            @Override
            void onFailure(EconomyErrorCode errorCode, String errorMessage)
            {
                // Only a network error still applies the adjustments, ending as WARNING; every
                // other error code fails the transaction.
                if (errorCode == EconomyErrorCode.NetworkError)
                {
                    finish(record, TransactionRecord.Status.WARNING, errorCode, errorMessage);
                }
                else
                {
                    finish(record, TransactionRecord.Status.FAILED, errorCode, errorMessage);
                }
            }
        });
    }


    /**
     * Saves the status on both the record and the stored row before any listener call. FAILED
     * stops there. WARNING and FINISHED first apply every adjustment on the record to the cache,
     * so the listener sees the updated balances.
     */
    private void finish(TransactionRecord record, TransactionRecord.Status status, EconomyErrorCode errorCode, String errorMessage)
    {
        EconomyListener listener = EconomyManager.getSharedManager().getListener();
        record.setStatus(status);
        LocalStorage.getInstance().updateTransactionStatus(mTransactionIdentifier, status);

        if (status == TransactionRecord.Status.FAILED)
        {
            listener.onTransactionFailed(record, errorCode, errorMessage);
            return;
        }

        for (AccountAdjustmentRecord adjustment : record.getAdjustmentRecords())
        {
            getCache().processAccountAdjustmentRecord(adjustment, record);
        }

        if (status == TransactionRecord.Status.WARNING)
        {
            listener.onTransactionWarning(record);
        }
        else
        {
            listener.onTransactionFinished(record);
        }
    }


    private void addPrice(Price price, int quantity)
    {
        if (price != null && price.getAmount() != 0)
        {
            // The total is rounded once, after multiplying: a price of 2.5 for 3 units gives
            // -Math.round(7.5), which is -8. A null price or an amount of 0 adds nothing.
            mAdjustments.add(new AccountAdjustmentRecord(true, price.getCurrencyCode(), -Math.round(price.getAmount() * quantity)));
        }
    }


    /**
     * @param adjustments code to signed amount per unit, or null for none
     */
    private void addAdjustments(JSONObject adjustments, boolean currency, int quantity)
    {
        if (adjustments == null)
        {
            return;
        }
        for (Iterator<String> codes = adjustments.keys(); codes.hasNext(); )
        {
            String code = codes.next();
            // Each per-unit amount is multiplied by quantity; optLong gives 0 for a value that is
            // not a number.
            mAdjustments.add(new AccountAdjustmentRecord(currency, code, adjustments.optLong(code) * quantity));
        }
    }


    /**
     * Every cache access goes through the LocalStorage singleton, so all transactions share one
     * cache.
     */
    private static InMemoryCache getCache()
    {
        return LocalStorage.getInstance().getInMemoryCache();
    }
}
