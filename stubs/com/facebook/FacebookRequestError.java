// Stand-in for the Facebook Android SDK 3.x (com.facebook): only the members the project calls. The stand-in
// makes these errors itself, since no request reaches Facebook.
package com.facebook;

public class FacebookRequestError {

    /**
     * Lacks the SDK's PERMISSION, SERVER and THROTTLING categories.
     */
    public enum Category {
        AUTHENTICATION_RETRY, AUTHENTICATION_REOPEN_SESSION, OTHER
    }

    private final int errorCode;
    private final String errorMessage;
    private final Category category;

    FacebookRequestError(int errorCode, String errorMessage, Category category) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: " + errorCode + " " + category + " " + errorMessage + "}";
    }
}
