package com.meldelix.sdk.msc.feeds.model;

/**
 * One comment on a feed entry, stored under its key.
 */
public class FeedComment {

    private final String mKey;

    private final String mComment;

    /**
     * Both values are kept exactly as given. Neither is checked or copied.
     */
    public FeedComment(String key, String comment) {
        mKey = key;
        mComment = comment;
    }

    public String getKey() {
        return mKey;
    }

    public String getComment() {
        return mComment;
    }
}
