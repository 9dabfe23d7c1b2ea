/*
 * Maps each feed category to its short code. optValueOf looks a code up ignoring case and falls
 * back to the given default, so "GF" yields GAME_FEED, while null or an unknown code yields
 * defaultCategory.
 */
package com.meldelix.sdk.msc.feeds.enums;

public enum FeedCategory {

    GAME_FEED("gf"),

    DYNAMIC_ACTOR_FEED("daf"),

    FRIEND_FEED("ff"),

    FRIENDS_WALL_POST_FEED("fwpf"),

    JUST_JOINED_FEED("jjf"),

    GIFT_FEED("gif"),

    APP_WALL_POST_FEED("awpf"),

    STATUS_UPDATE("su"),

    IMPLICIT_FEED("if"),

    TRACER_FEED("tf");

    public final String category;

    private FeedCategory(String category) {
        this.category = category;
    }

    public static FeedCategory optValueOf(String category, FeedCategory defaultCategory) {
        for (FeedCategory type : values()) {
            if (type.category.equalsIgnoreCase(category)) {
                return type;
            }
        }
        return defaultCategory;
    }
}
