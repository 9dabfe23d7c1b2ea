/*
 * Serialises every player message held in the local in-memory cache into a JSON array string for
 * ActionScript; on any error inside the try it logs and returns null.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Return a list of all grants/messages on the device in memory cache
 */
public class GetPlayerMessages implements FREFunction {

    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {
        FREObject retval = null;
        // Read outside the try, so an exception here is not logged by this method and propagates
        // out of call.
        List<PlayerMessage> playerMessages = LocalStorage.getInstance().getInMemoryCache().getAllPlayerMessages();

        try {
            JSONArray messagesArray = new JSONArray();

            for (int index = 0; index < playerMessages.size(); ++index) {
                PlayerMessage obj = playerMessages.get(index);
                // Each message is reparsed from its own JSON text so the array nests real objects
                // rather than quoted strings.
                JSONObject jsonObj = new JSONObject(obj.toJsonString());
                messagesArray.put(index, jsonObj);
            }

            retval = FREObject.newObject(messagesArray.toString());

        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return retval;
    }
}
