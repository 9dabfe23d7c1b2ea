/*
 * Returns Build.VERSION.RELEASE, the user-visible Android release string. If the FRE object cannot
 * be created on this thread, the exception is swallowed and null is returned.
 */
package com.meldelix.sdk.mobile.ane.extensions.misc;

import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class GetOSVersion implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject result = null;

        try {
            result = FREObject.newObject(Build.VERSION.RELEASE);
        } catch(FREWrongThreadException e) {
        }

        return result;
    }

}
