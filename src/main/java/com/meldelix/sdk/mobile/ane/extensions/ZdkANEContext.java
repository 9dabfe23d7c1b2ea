/*
 * Holds the native function table for the extension together with a few static values shared
 * across it. getFunctions builds a new map on each call by letting each feature's addFunctions
 * register its entries, then adds NativeFunctions under "_native". Because the map is a HashMap, a
 * name registered twice keeps only the last value put.
 */
package com.meldelix.sdk.mobile.ane.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.burstly.BurstlyFunctions;
import com.meldelix.sdk.mobile.ane.extensions.economy.EconomyFunctions;
import com.meldelix.sdk.mobile.ane.extensions.experiment.ExperimentFunctions;
import com.meldelix.sdk.mobile.ane.extensions.installtracker.InstallTrackerFunctions;
import com.meldelix.sdk.mobile.ane.extensions.leaderboard.LeaderBoardFunctions;
import com.meldelix.sdk.mobile.ane.extensions.localnotifications.LocalNotificationFunctions;
import com.meldelix.sdk.mobile.ane.extensions.localstorage.LocalStorageFunctions;
import com.meldelix.sdk.mobile.ane.extensions.misc.MiscFunctions;
import com.meldelix.sdk.mobile.ane.extensions.misocial.MiSocialFunctions;
import com.meldelix.sdk.mobile.ane.extensions.msc.MSCFunctions;
import com.meldelix.sdk.mobile.ane.extensions.patcher.PatcherFunctions;
import com.meldelix.sdk.mobile.ane.extensions.pushnotifications.PushNotificationFunctions;
import com.meldelix.sdk.mobile.ane.extensions.track.TrackFunctions;

import java.util.HashMap;
import java.util.Map;

public class ZdkANEContext extends FREContext {

    /**
     * Set by ZDKAneExtension.createContext to the most recently created context.
     */
    public static ZdkANEContext instance = null;
    
    public static Map<String, Integer> resources = new HashMap<String, Integer>();
    
    public static String pubID = null;
    
    /**
     * Used as the log tag by NativeFunctions and by Utilities.getBundle.
     */
    public static String TAG = "ZDK_ANE";
    
    @Override
    public void dispose() {

        // Do nothing.
    }

    @Override
    public Map<String, FREFunction> getFunctions() {

        // A fresh map is built on each call, so no map is shared between calls.
        final Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
        // Add the functions to the map here
        MiSocialFunctions.addFunctions(functionMap);
        LocalStorageFunctions.addFunctions(functionMap);
        PushNotificationFunctions.addFunctions(functionMap);
        LocalNotificationFunctions.addFunctions(functionMap);
        InstallTrackerFunctions.addFunctions(functionMap);
        MSCFunctions.addFunctions(functionMap);
        TrackFunctions.addFunctions(functionMap);
        BurstlyFunctions.addFunctions( functionMap );
        MiscFunctions.addFunctions(functionMap);
        LeaderBoardFunctions.addFunctions(functionMap);
        ExperimentFunctions.addFunctions(functionMap);
        EconomyFunctions.addFunctions(functionMap);
        PatcherFunctions.addFunctions(functionMap);
        
        // Put last, so "_native" maps to NativeFunctions even if a feature above registered the
        // same name.
        functionMap.put( "_native", new NativeFunctions() );
        
        return functionMap;
    }
}
