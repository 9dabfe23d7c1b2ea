// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing): only the members the app calls.
package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * Lacks the v1 library's revoked skus and request id.
 */
public class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

    private final PurchaseUpdatesRequestStatus status;
    private final String userId;
    private final Set<Receipt> receipts;
    private final Offset offset;
    private final boolean more;

    PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, String userId, Set<Receipt> receipts, Offset offset, boolean more) {
        this.status = status;
        this.userId = userId;
        this.receipts = receipts;
        this.offset = offset;
        this.more = more;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }

    public Offset getOffset() {
        return offset;
    }

    public boolean isMore() {
        return more;
    }
}
