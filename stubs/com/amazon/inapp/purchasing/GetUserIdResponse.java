// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing): only the members the app calls.
package com.amazon.inapp.purchasing;

/**
 * Carries no user id or request id, unlike the v1 library's response.
 */
public class GetUserIdResponse {

    public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

    private final GetUserIdRequestStatus status;

    GetUserIdResponse(GetUserIdRequestStatus status) {
        this.status = status;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() {
        return status;
    }
}
