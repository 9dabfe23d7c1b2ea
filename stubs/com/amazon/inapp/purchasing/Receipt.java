// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing): only the members the app calls.
// A receipt: the sku bought and the token the store issued for it.
package com.amazon.inapp.purchasing;

public class Receipt {

    private final String sku;
    private final String purchaseToken;

    Receipt(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
