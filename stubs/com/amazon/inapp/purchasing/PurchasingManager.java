// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing): only the members the app calls,
// plus the Amazon Appstore's side of them. Each request gets an id at once; its response comes later as the
// store's NOTIFY broadcast to ResponseReceiver, which hands it to the registered observer on the main thread.
// Nobody pays: the user id request fails until a test's own call signs a user in, and a purchase fails unless
// a test's own call paid for that sku first.
package com.amazon.inapp.purchasing;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {

    static final String ACTION_NOTIFY = "com.amazon.inapp.purchasing.NOTIFY";
    static final String EXTRA_REQUEST_ID = "requestId";

    private static BasePurchasingObserver sObserver;
    private static String sUserId;
    private static final Set<String> sPaidSkus = new HashSet<String>();
    private static final List<Receipt> sReceipts = new ArrayList<Receipt>();
    private static final Map<String, Object> sPending = new HashMap<String, Object>();

    private PurchasingManager() {
    }

    /** A test's own call: the Amazon user signed in on the device (null: nobody), with nothing bought yet. */
    public static synchronized void signIn(String userId) {
        sUserId = userId;
        sPaidSkus.clear();
        sReceipts.clear();
    }

    /** A test's own call: the signed-in user pays for the next purchase of sku. */
    public static synchronized void pay(String sku) {
        sPaidSkus.add(sku);
    }

    /**
     * Unlike the v1 library, registering sends no onSdkAvailable callback.
     */
    public static synchronized void registerObserver(BasePurchasingObserver observer) {
        sObserver = observer;
    }

    public static String initiateGetUserIdRequest() {
        return send(new GetUserIdResponse(sUserId != null
                ? GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL : GetUserIdResponse.GetUserIdRequestStatus.FAILED));
    }

    public static synchronized String initiatePurchaseRequest(String sku) {
        final String requestId = UUID.randomUUID().toString();
        // Only SUCCESSFUL or FAILED come back; this stub never answers INVALID_SKU or
        // ALREADY_ENTITLED, which the v1 library can.
        if (sUserId != null && sPaidSkus.remove(sku)) {
            final Receipt receipt = new Receipt(sku, UUID.randomUUID().toString());
            sReceipts.add(receipt);
            return send(requestId, new PurchaseResponse(requestId, sUserId, receipt, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL));
        }
        return send(requestId, new PurchaseResponse(requestId, sUserId, null, PurchaseResponse.PurchaseRequestStatus.FAILED));
    }

    public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
        if (sUserId == null) {
            return send(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED, null, null, offset, false));
        }
        final int from = Math.min(offset == null ? 0 : offset.position, sReceipts.size());
        final Set<Receipt> page = new LinkedHashSet<Receipt>(sReceipts.subList(from, sReceipts.size()));
        // Every receipt from offset on comes back in one page, so isMore is always false.
        return send(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                sUserId, page, Offset.at(sReceipts.size()), false));
    }

    private static String send(Object response) {
        return send(UUID.randomUUID().toString(), response);
    }

    /** The store answers later: it keeps the response and broadcasts NOTIFY to the app's ResponseReceiver. */
    private static synchronized String send(String requestId, Object response) {
        if (sObserver == null) {
            return requestId;
        }
        sPending.put(requestId, response);
        final Context context = sObserver.context;
        context.sendBroadcast(new Intent(ACTION_NOTIFY).setPackage(context.getPackageName()).putExtra(EXTRA_REQUEST_ID, requestId));
        return requestId;
    }

    /** Called by ResponseReceiver: the response for requestId goes to the observer. */
    static void deliver(String requestId) {
        final Object response;
        final BasePurchasingObserver observer;
        synchronized (PurchasingManager.class) {
            response = sPending.remove(requestId);
            observer = sObserver;
        }
        if (observer == null || response == null) {
            return;
        }
        if (response instanceof GetUserIdResponse) {
            observer.onGetUserIdResponse((GetUserIdResponse) response);
        } else if (response instanceof PurchaseResponse) {
            observer.onPurchaseResponse((PurchaseResponse) response);
        } else {
            observer.onPurchaseUpdatesResponse((PurchaseUpdatesResponse) response);
        }
    }
}
