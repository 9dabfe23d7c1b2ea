package com.meldelix.sdk.msc.feeds.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a get feed request: the feed items and the profiles of the users they name.
 */
public class GetFeedResponse {

    /**
     * Both lists start empty and keep the order in which items are added. The getters return the
     * live lists.
     */
    private final List<UserProfile> mProfiles = new ArrayList<UserProfile>();

    private final List<Feed> mFeeds = new ArrayList<Feed>();

    public void addProfileData(UserProfile profile) {
        mProfiles.add(profile);
    }

    public void addFeedData(Feed feed) {
        mFeeds.add(feed);
    }

    public List<UserProfile> getProfiles() {
        return mProfiles;
    }

    public List<Feed> getFeeds() {
        return mFeeds;
    }
}
