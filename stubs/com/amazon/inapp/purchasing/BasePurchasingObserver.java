// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing): only the members the app calls.
// The observer the app registers; the responses the store sends reach it here, on the main thread.
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Lacks the v1 library's onSdkAvailable and onItemDataResponse callbacks.
 */
public abstract class BasePurchasingObserver {

    final Context context;

    public BasePurchasingObserver(Context context) {
        this.context = context.getApplicationContext();
    }

    public void onGetUserIdResponse(GetUserIdResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
