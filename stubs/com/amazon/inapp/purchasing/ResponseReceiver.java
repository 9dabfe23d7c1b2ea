// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing): the receiver the app declares in its
// manifest; the store's NOTIFY broadcast arrives here and the response goes on to the observer.
package com.amazon.inapp.purchasing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ResponseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PurchasingManager.deliver(intent.getStringExtra(PurchasingManager.EXTRA_REQUEST_ID));
    }
}
