/*
 * A store price: an amount in a currency, formatted for the current locale.
 */
package com.garridex.readerlibrary.content;

import android.text.TextUtils;

import java.text.NumberFormat;
import java.util.Currency;

public class Price {
    private final double mAmount;
    private final String mCurrencyCode;

    public Price(double amount, String currencyCode) {
        mAmount = amount;
        mCurrencyCode = currencyCode;
    }

    public double getAmount() {
        return mAmount;
    }

    public String formatPriceAsString() {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        if (!TextUtils.isEmpty(mCurrencyCode)) {
            try {
                format.setCurrency(Currency.getInstance(mCurrencyCode));
            } catch (IllegalArgumentException e) {
                // unknown code: keep the locale's currency
            }
        }
        return format.format(mAmount);
    }
}
