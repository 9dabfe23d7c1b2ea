package com.meldelix.sdk.msc.feeds.model;

/**
 * Image to attach to a feed entry: its file path and MIME type.
 */
public class FeedImage {

    private final String mName;

    private final String mType;

    /**
     * The name holds the image's file path, and the type holds its MIME type.
     */
    public FeedImage(String name, String type) {
        mName = name;
        mType = type;
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }
}
