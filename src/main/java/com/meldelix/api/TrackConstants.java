package com.meldelix.api;

/**
 * Constants passed to Track. ActionScript passes their ordinals, so the order of each enum is the
 * contract with the ActionScript side; the server gets the constant's name.
 */
public class TrackConstants {

    /**
     * Add new constants at the end only: ActionScript sends ordinals, so moving one changes its
     * meaning.
     */
    public static enum PerfMetric {
        APP_LOAD,
        LEVEL_LOAD,
        FRAME_RATE,
        MEMORY,
        NETWORK_LATENCY
    }

    /**
     * Also sent by name, so renaming a constant changes the value the server records.
     */
    public static enum PaymentProvider {
        GOOGLE_PLAY,
        AMAZON,
        PAYPAL,
        CREDIT_CARD,
        OTHER
    }

    public static enum FriendMetric {
        FRIENDS,
        APP_FRIENDS,
        NEIGHBORS
    }

    public static enum FriendAction {
        ADD,
        REMOVE,
        CONFIRM,
        DENY
    }
}
