/*
 * Connects the SDK's store-front contract to the Amazon in-app purchasing library's
 * PurchasingManager. The constructor restores a saved paging offset from a JSON file in the cache
 * directory, registers an anonymous observer, and requests the user id; a failed user id response
 * turns billing off. purchase() starts a request and records the item's SKU and variant code under
 * the returned request id. The observer's purchase callback looks that entry up through
 * mRequestId, builds a RealMoneyPurchase and passes it to createPurchase.
 * restoreNonConsumablePurchases() and the updates callback loop page by page from mOffset, and the
 * final offset is saved once no pages remain.
 */
package com.meldelix.sdk.economy.stores.amazon;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

public class AmazonStoreFront extends BaseStoreFront {
    private static final String AMAZON_CONFIG_JSON = "amazon_config.json";
    private static final String LOG_TAG = AmazonStoreFront.class.getSimpleName();
    private static final String JSON_FIELD_OFFSET = "offset";

    // Keep track of initiated requests
    private String mRequestId;
    // Amazon reference to offset for restore purchases calls
    private Offset mOffset;
    // Amazon Specific Code for BasePurchasingObserver callbacks
    private BasePurchasingObserver mPurchasingObserver;

    /**
     * loadConfig runs before the observer exists, so mOffset already holds a saved or starting
     * offset when any restore callback arrives.
     */
    public AmazonStoreFront(Context context, EconomyListener listener) {
        super(context, listener);
        loadConfig();
        mPurchasingObserver = new BasePurchasingObserver(context) {
            // Handles the response to the request started in purchase(): granted and already-owned
            // results become a purchase record, and other statuses reach the listener as purchase
            // errors.
            @Override
            public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
                if (null == purchaseResponse) {
                    onError(null);
                } else {
                    if(mRequestId == null || purchaseResponse ==null || !mRequestId.equals(purchaseResponse.getRequestId())){
                        onError(purchaseResponse == null ? null : purchaseResponse.getReceipt());
                    }
                    final Receipt receipt = purchaseResponse.getReceipt();
                    // SUCCESSFUL and ALREADY_ENTITLED take the same path, so buying something
                    // already owned still creates a purchase from its receipt token and SKU.
                    switch (purchaseResponse.getPurchaseRequestStatus()) {
                        case SUCCESSFUL:
                        case ALREADY_ENTITLED:
                            processReceipt(receipt.getPurchaseToken(), receipt.getSku(), purchaseResponse.getUserId());
                            break;
                        // FAILED and INVALID_SKU both report InvalidItemSKU, with the SKU when a
                        // receipt is present and null otherwise.
                        case FAILED:
                        case INVALID_SKU:
                            EconomyLog.d(LOG_TAG, "Amazon Purchase Response failed due to INVALID_SKU");
                            mListener.onPurchaseError(receipt == null ? null : receipt.getSku(), EconomyErrorCode.InvalidItemSKU, "Amazon Purchase Response failed due to INVALID_SKU");
                            break;
                        // Any other status is reported as UnknownError with no SKU.
                        default:
                            onError(null);
                            break;
                    }
                }
            }

            // Handles one page of restore results. A null or FAILED response stops paging with
            // FailedToRestore and leaves mOffset unchanged, so the next restore resumes from the
            // same place.
            @Override
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
                if (purchaseUpdatesResponse == null || PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED == purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
                    mListener.onRestoreNonConsumablePurchasesError(EconomyErrorCode.FailedToRestore, "An unknown server error occurred");
                } else {
                    for (Receipt r : purchaseUpdatesResponse.getReceipts()) {
                        // Restored receipts go through the same processReceipt as live purchases.
                        // Because restoreNonConsumablePurchases overwrote mRequestId, the variant
                        // lookup there uses the updates request id.
                        processReceipt(r.getPurchaseToken(), r.getSku(), purchaseUpdatesResponse.getUserId());
                    }

                    // After each call returns, Amazon will return an offset for the next "page" of results
                    // If "more" is true, there are more records to be returned, so restore purchases is initiated again
                    mOffset = purchaseUpdatesResponse.getOffset();
                    // Example: with three pages, the first two return isMore true and each
                    // triggers a new request from the offset just stored. Only the third writes
                    // the offset to the file and notifies the listener, and it does so once.
                    if (purchaseUpdatesResponse.isMore()) {
                        restoreNonConsumablePurchases();
                    } else {
                        writeConfig();
                        mListener.onRestoreNonConsumablePurchasesInitiated();
                    }
                }
            }

            // Only a failed or missing user id response changes state; success leaves the billing
            // flag at the value BaseStoreFront gave it.
            @Override
            public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
                // Billing is only supported when the user id request succeeds
                if (getUserIdResponse != null &&
                        getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                    // Nothing to do here
                } else {
                    // The response arrives asynchronously, so a purchase made before it arrives
                    // sees the earlier flag value.
                    mIsBillingSupported = false;
                }
            }

            // Callers pass the purchase token as productId. The stored variant code is read, the
            // purchase is built, and then the stored entry is deleted, so each entry saved by
            // purchase() serves a single response.
            private void processReceipt(String productId, String sku, String userId) {
                EconomyLog.d(LOG_TAG, "Amazon Purchase Response successful! sku: " + sku + " token: " + productId);
                String itemVariantCode = LocalStorage.getInstance().getItemPurchaseVariantCode(mRequestId);

                RealMoneyPurchase purchase = new RealMoneyPurchase(sku, itemVariantCode, mRequestId, null, productId, userId);
                LocalStorage.getInstance().deleteItemPurchaseInfo(mRequestId);
                createPurchase(purchase);
            }

            private void onError(Receipt r){
                mListener.onPurchaseError(r == null ? null : r.getSku(), EconomyErrorCode.UnknownError, "Error completing purchase");
            }
        };

        // The observer is registered before the user id request so that it is in place when that
        // response comes back.
        PurchasingManager.registerObserver(mPurchasingObserver);

        // Tell Amazon to check that this is a valid user for Billing
        PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Drops this store front's reference to the observer after the base class cleanup.
        mPurchasingObserver = null;
    }

    @Override
    public void purchase(Item item) {
        // Without billing support no request is started and nothing is stored; the error carries
        // the SKU, or null when item is null.
        if(isBillingSupported()){
            // Returns a requestId to be used to validate the callback
            mRequestId = PurchasingManager.initiatePurchaseRequest(item.getSku());
            // Store the item purchase data so it can be used in the purchase response callback
            LocalStorage.getInstance().addItemPurchaseInfo(item.getSku(), item.getVariantCode(), mRequestId);
        } else {
            mListener.onPurchaseError(item == null ? null : item.getSku(), EconomyErrorCode.BillingNotSupported, "Billing is not supported");
        }
    }

    @Override
    public void finishPurchase(RealMoneyPurchase purchase) {
        // Only notifies the listener; no PurchasingManager call is made here.
        mListener.onPurchaseFinished(purchase);
    }

    @Override
    public void restoreNonConsumablePurchases() {
        // Each call replaces mRequestId with the updates request id and starts from mOffset; with
        // Offset.BEGINNING the whole purchase history is requested.
        mRequestId = PurchasingManager.initiatePurchaseUpdatesRequest(mOffset);
    }

    // Keep track of the user's place in the list of previously purchased products
    private void loadConfig() {
        // The file sits in the cache directory, which Android may clear. When no file exists, the
        // offset falls back to the beginning and the full history is requested again.
        File config = new File(mContext.getCacheDir(), AMAZON_CONFIG_JSON);
        if (config.exists()) {
            try {
                // Any read or JSON failure is swallowed and falls through to the beginning offset
                // below.
                JSONObject json = new JSONObject(readFile(config));
                String offset = json.optString(JSON_FIELD_OFFSET);
                if (offset != null) {
                    mOffset = Offset.fromString(offset);
                    return;
                }
            } catch (Exception e) {
                // Ignore
            }
        }
        //Config file doesn't exist or is in a weird state, restart from the beginning
        mOffset = Offset.BEGINNING;
        // Writing the starting offset right away leaves a readable file for the next launch.
        writeConfig();
    }

    // Keep track of the user's place in the list of previously purchased products
    private void writeConfig() {
        // Stores mOffset in its string form under the offset key. Any I/O or JSON failure is
        // ignored, so the file can keep an older offset.
        try {
            File config = new File(mContext.getCacheDir(), AMAZON_CONFIG_JSON);
            if (config.exists()) {
                config.delete();
                config.createNewFile();
            }
            FileWriter fw = new FileWriter(config);
            try {
                JSONObject json = new JSONObject();
                json.put(JSON_FIELD_OFFSET, mOffset.toString());
                fw.write(json.toString());
                fw.flush();
            } finally {
                fw.close();
            }
        } catch (Exception e) {
           // Ignore
        }
    }

    private String readFile(File file) throws IOException {
        // Lines are re-joined with the platform separator, so the returned text ends with a
        // separator; the JSON parser accepts that trailing whitespace.
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line = null;
        StringBuilder stringBuilder = new StringBuilder();
        String ls = System.getProperty("line.separator");
        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line);
            stringBuilder.append(ls);
        }
        return stringBuilder.toString();
    }
}
