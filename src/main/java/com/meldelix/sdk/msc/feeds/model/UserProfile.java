package com.meldelix.sdk.msc.feeds.model;

import org.json.JSONObject;

/**
 * Profile of a user named in a feed, kept as the server sent it.
 */
public class UserProfile {

    private final JSONObject mProfile;

    public UserProfile(JSONObject profile) {
        mProfile = profile;
    }

    /**
     * Returns the held object itself, so changes to it change this profile.
     */
    public JSONObject toJson() {
        return mProfile;
    }
}
