package com.meldelix.sdk.msc.feeds.enums;

/**
 * DAPI methods of the SGS feed service.
 */
public enum SGSMethods {

    GET_FEED("sgs.getFeed"),

    PUBLISH_FEED("sgs.publishFeed"),

    ADD_FEED_ATTACHMENT("sgs.addFeedAttachment");

    /**
     * The name sent as the DAPI method. It is read directly and has no getter.
     */
    public final String method;

    private SGSMethods(String method) {
        this.method = method;
    }
}
