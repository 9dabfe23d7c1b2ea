package com.meldelix.core;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
