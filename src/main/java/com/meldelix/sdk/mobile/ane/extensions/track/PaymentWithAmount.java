/*
 * Logs a payment on the shared Track instance from an int amount, a currency code, a
 * payment-provider index and a JSON object of optional fields, returning null and logging any
 * exception.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Track;
import com.meldelix.api.TrackConstants;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

public class PaymentWithAmount implements FREFunction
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
            String currencyCode = args[1].getAsString();
            int provider = args[2].getAsInt();
            String optionalArgs = args[3].getAsString();
            JSONObject jsonObject = new JSONObject(optionalArgs);
            
            // The amount is passed as text (199 becomes "199"), and the provider int selects
            // PaymentProvider.values()[provider] by declaration order; an out-of-range index
            // throws before Track is called.
            Track.getSharedInstance().logPayment(String.valueOf(amount), currencyCode, TrackConstants.PaymentProvider.values()[provider], jsonObject);
            
        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }
}
