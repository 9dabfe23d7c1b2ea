package com.meldelix.sdk.economy.model;

/**
 * One change a transaction makes to the player's account: a signed amount of a currency, or a
 * signed quantity of a good.
 */
public class AccountAdjustmentRecord {
    private final boolean mCurrencyAdjustment;
    private final String mCode;
    /**
     * Positive adds to the account, negative takes from it. For a currency it is an amount, for a
     * good a quantity.
     */
    private final long mAmountPlusOrMinus;

    public AccountAdjustmentRecord(boolean currencyAdjustment, String code, long amountPlusOrMinus) {
        mCurrencyAdjustment = currencyAdjustment;
        mCode = code;
        mAmountPlusOrMinus = amountPlusOrMinus;
    }

    public boolean isCurrencyAdjustment() {
        return mCurrencyAdjustment;
    }

    public String getCode() {
        return mCode;
    }

    public long getAmountPlusOrMinus() {
        return mAmountPlusOrMinus;
    }
}
