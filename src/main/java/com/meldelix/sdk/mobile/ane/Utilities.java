package com.meldelix.sdk.mobile.ane;

import android.os.Bundle;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for returning results to the AS3 side and converting JSON for Android APIs.
 */
public class Utilities {

    /**
     * Call an FREContext with details of completing a task.
     * 
     * @param context - Active fre context
     * @param id - ID of task to report on.
     * @param jsonObject - standard JSON payload to pass back to AS3
     * @param errorCode - error code for reporting errors 
     * @param errorMsg - error message for reporting errors
     * 
     * @throws JSONException - If there's some sort of issue with the input parameters
     */
    public static void callCallback(FREContext context, final String id, final JSONObject jsonObject,
            final int errorCode, final String errorMsg) throws JSONException {

        final JSONObject object = new JSONObject();
        object.put("errorCode", errorCode);
        object.put("errorMsg", errorMsg);
        object.put("data", jsonObject);

        context.dispatchStatusEventAsync(id, object.toString());
    }
    
    /**
     * Same as callCallback but names the message field "errorStr" instead of "errorMsg"; listeners
     * must read the matching key.
     */
    public static void callCallback2(FREContext context, final String id, final JSONObject jsonObject,
            final int errorCode, final String errorMsg) throws JSONException {

        final JSONObject object = new JSONObject();
        object.put("errorCode", errorCode);
        object.put("errorStr", errorMsg);
        object.put("data", jsonObject);

        context.dispatchStatusEventAsync(id, object.toString());
    }
    
    /**
     * Only string values are copied; a non-string value throws ClassCastException, which the
     * JSONException handler does not catch.
     */
    public static Bundle getBundle(final JSONObject jsonObject) {

        final Bundle bundle = new Bundle();

        String key;
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            key = iter.next();
            try {
                String value = (String) jsonObject.get(key);
                bundle.putString(key, value);
                
            } catch (final JSONException e) {
                Log.e(ZdkANEContext.TAG, e.getMessage(), e);
            }
        }

        return bundle;
    }
}
