/*
 * Logs an economy event on the shared Track instance from an integer amount, a goods or currency
 * string and a JSON object of optional fields, then returns null; any failure is caught and
 * logged.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Track;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

public class EconomyWithAmount implements FREFunction
{
    /**
     * Generic FREFunction implementation. Called from ActionScript and executes the appropriate Android SDK function.
     * @param context
     * @param args
     * @return null
     */
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            int amount = args[0].getAsInt();
            String goodsCurrency = args[1].getAsString();
            String optionalArgs = args[2].getAsString();
            JSONObject jsonObject = new JSONObject(optionalArgs);
            
            // Track takes the amount as text, so an amount of 250 is passed as "250".
            Track.getSharedInstance().logEconomy(String.valueOf(amount), goodsCurrency, jsonObject);
        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }
}
