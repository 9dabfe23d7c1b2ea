/*
 * Pairs each feed kind with a numeric id. optValueOf needs an exact match, so 2 gives FEED_ACTION
 * and 3 gives defaultType.
 */
package com.meldelix.sdk.msc.feeds.enums;

public enum FeedType {

    FEED_PUBLISH(1),

    FEED_ACTION(2);

    public final int typeId;

    private FeedType(int type) {
        typeId = type;
    }

    public static FeedType optValueOf(int type, FeedType defaultType) {
        for (FeedType feedType : values()) {
            if (feedType.typeId == type) {
                return feedType;
            }
        }
        return defaultType;
    }
}
