/*
 * Checks the key-value store functions. Values survive into a new AirHost, an unset key yields the
 * supplied default, and a key of the wrong type makes getValue return null.
 */
package com.meldelix.sdk.mobile.ane.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adobe.fre.AirHost;
import com.meldelix.sdk.mobile.ane.AneTestCase;

import org.junit.Test;

public class LocalStorageFunctionsTest extends AneTestCase {

    @Test
    public void valuesAreSetReadAndRemoved() {
        call("localstorage_KeyValueStore_initialize");
        // The second argument is the default, returned here because level was never set.
        assertEquals("fallback", call("localstorage_KeyValueStore_getValue", "level", "fallback"));
        call("localstorage_KeyValueStore_setValue", "level", "7");
        call("localstorage_KeyValueStore_synchronize");

        // A fresh host, as after a restart of the app, reads what was stored.
        AirHost restarted = new AirHost(activity);
        restarted.call("localstorage_KeyValueStore_initialize");
        assertEquals("7", restarted.call("localstorage_KeyValueStore_getValue", "level", "fallback"));

        // removeValue stores an empty string over the value.
        restarted.call("localstorage_KeyValueStore_removeValue", "level");
        assertEquals("", restarted.call("localstorage_KeyValueStore_getValue", "level", "fallback"));
    }

    @Test
    public void wrongTypedArgumentReturnsNull() {
        call("localstorage_KeyValueStore_initialize");
        // An int where the key string is expected yields null, not the default.
        assertNull(call("localstorage_KeyValueStore_getValue", 42, "fallback"));
    }
}
