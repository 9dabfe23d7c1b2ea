package com.meldelix.sdk.msc.feeds.requests;

/**
 * MSC request that also uploads one media file.
 */
public abstract class MSCMultipartRequest<T> extends MSCRequest<T> {

    /**
     * Null until a subclass sets them.
     */
    protected String mMediaPath;
    protected String mMediaType;

    public String getMediaPath() {
        return mMediaPath;
    }

    public String getMediaType() {
        return mMediaType;
    }
}
