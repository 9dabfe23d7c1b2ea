/*
 * Answers the locale query from ActionScript with null every time; the context and arguments are
 * ignored.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Locale lookup; always returns null.
 */
public class GetLocale implements FREFunction {
    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {
        return null;
    }
}
