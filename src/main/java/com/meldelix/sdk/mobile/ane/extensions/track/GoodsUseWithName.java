/*
 * Passes a name, SKU, virtual currency and optional JSON fields from ActionScript to
 * Track.logGoodsUse on the shared instance, returning null and logging any exception.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Track;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

public class GoodsUseWithName implements FREFunction
{
    /**
     * Generic FREFunction implementation. Called from ActionScript and executes the appropriate Android SDK function.
     * @param context
     * @param args
     * @return null
     */
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            String name = args[0].getAsString();
            String goodsSKU = args[1].getAsString();
            String goodsVirtualCurrency = args[2].getAsString();
            String optionalArgs = args[3].getAsString();
            JSONObject jsonObject = null;
            // Only the literal, case-sensitive text "null" yields a null JSONObject for Track. Any
            // other text must parse as a JSON object, or the exception skips the log call and is
            // only logged.
            if(!optionalArgs.equals("null")) {
                jsonObject = new JSONObject(optionalArgs);
            }
            
            Track.getSharedInstance().logGoodsUse(name, goodsSKU, goodsVirtualCurrency, jsonObject);
        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }
}
