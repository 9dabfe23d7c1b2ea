package com.meldelix.sdk.economy.util;

import com.meldelix.core.util.Log;

/**
 * The economy's name for the SDK's logging; every call goes to com.meldelix.core.util.Log.
 */
public class EconomyLog extends Log {
}
