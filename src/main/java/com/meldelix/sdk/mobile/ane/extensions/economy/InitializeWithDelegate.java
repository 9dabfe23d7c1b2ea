/*
 * Starts the economy SDK from ActionScript: it parses the callback list, reads game id, SKU id and
 * app version, picks the installation source from the device make and model, then initializes the
 * shared manager in full-economy mode with an EconomyDelegate bound to this context. Failures are
 * logged and null is returned either way.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import android.content.Context;
import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONArray;

/**
 * Initializes the economy with your callbacks.
 * This is required to notify the game when certain operations either fail or succeed.
 */
public class InitializeWithDelegate implements FREFunction {

    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {
        // Read before the try, so a null activity throws out of call rather than being logged.
        Context applicationContext = pContext.getActivity().getApplicationContext();

        try {
            JSONArray callbacks = new JSONArray(pArgs[0].getAsString());
            int gameId = pArgs[1].getAsInt();
            int gameSkuId = pArgs[2].getAsInt();
            String app_version = pArgs[3].getAsString();
            pArgs[4].getAsString();
            String hmackey = null;

            // Amazon App Store is chosen only for manufacturer Amazon with model Kindle Fire or
            // one starting with KF, such as KFTT; every other device gets Google Play.
            EconomyManager.InstallationSource is;

            // detect that we're running on a kindle
            if (Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"))) {
                is = EconomyManager.InstallationSource.AMAZON_APP_STORE;
                Log.d(ZdkANEContext.TAG, "Device is kindle");
            }
            else {
                is = EconomyManager.InstallationSource.GOOGLE_PLAY_STORE;
                Log.d(ZdkANEContext.TAG, "Device is not kindle");
            }

            // Logging is enabled below only if initialize returns without throwing.
            EconomyManager.getSharedManager().initialize(
                applicationContext,
                new EconomyDelegate(pContext, callbacks),
                EconomyManager.FeatureMode.FULL_ECONOMY,
                app_version,
                gameId,
                gameSkuId,
                is,
                hmackey
            );

            // enable internal logging
            EconomyManager.getSharedManager().enableLogging();

        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }
}
