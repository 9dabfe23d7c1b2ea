package com.meldelix.sdk.mobile.ane.extensions.track;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Track;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * Setup is an ANE wrapper function class that calls the Track Android SDK function.
 */
public class Setup implements FREFunction {

    /**
     * Generic FREFunction implementation. Called from ActionScript and executes the appropriate Android SDK function.
     * @param context
     * @param args
     * @return a boolean telling whether a Track instance was obtained, or null on error
     */
    public FREObject call(FREContext context, FREObject[] args)
    {
        // This stays null on failure, so ActionScript sees null rather than false when setup
        // throws.
        FREObject freObject = null;
        try {
            // The application context is used rather than the activity, so the shared instance
            // does not hold on to the activity.
            Context appContext = context.getActivity().getApplicationContext();
            String appId = args[0].getAsString();
            int snid = args[1].getAsInt();

            // The integer snid is converted to its decimal text, for example 1 becomes "1",
            // because getSNID takes a string.
            Track track = Track.getSharedInstance(appContext, appId, SocialUtil.SNID.getSNID(String.valueOf(snid)));
            // Returns true only if a Track instance came back.
            freObject = FREObject.newObject((track != null));
        }
        catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return freObject;
    }
}
