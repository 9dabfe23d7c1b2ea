package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Registered as MeldelixTrack_logDemographic; on Android it always returns null.
 */
public class DemographicAge implements FREFunction
{
    /**
     * Called from ActionScript. Does nothing on Android.
     * @param context
     * @param args
     * @return null
     */
    public FREObject call(FREContext context, FREObject[] args) {
        return null;
    }
}
