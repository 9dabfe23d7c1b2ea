/*
 * Creates the ZdkANEContext on request from the runtime, ignoring the extension ID, and records
 * each new context in ZdkANEContext.instance, so the most recently created one replaces earlier
 * ones.
 */
package com.meldelix.sdk.mobile.ane.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ZDKAneExtension implements FREExtension {

    /**
     * {@inheritDoc}
     */
    @Override
    public FREContext createContext(String extensionId) {

        final ZdkANEContext extContext = new ZdkANEContext();
        ZdkANEContext.instance = extContext;
        return extContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {

        // Do nothing.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize() {

        // Do nothing.
    }
}
