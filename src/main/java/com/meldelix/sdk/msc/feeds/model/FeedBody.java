package com.meldelix.sdk.msc.feeds.model;

import org.json.JSONObject;

/**
 * Body of a feed entry, kept as the JSON object it is read from and written back as.
 */
public class FeedBody {

    private final JSONObject mJson;

    public FeedBody(JSONObject json) {
        mJson = json;
    }

    /**
     * Returns the held object itself, so changes to it change this body.
     */
    public JSONObject toJson() {
        return mJson;
    }
}
