/*
 * Returns, as a JSON array string, the player messages the economy manager reports for the
 * acknowledged flag taken from the first argument; errors are logged and give null.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Return a list of all grants/messages on the device by acknowledged or not
 */
public class GetPlayerMessagesWithAcknowledged implements FREFunction {
    @Override
    public FREObject call(FREContext pContext, FREObject[] pArgs) {
        FREObject retval = null;

        try {
            // getAsBool throws if the first argument is not a Boolean, which the catch turns into
            // a null result.
            boolean ack = pArgs[0].getAsBool();
            List<PlayerMessage> playerMessages = EconomyManager.getSharedManager().getPlayerMessages(ack);
            JSONArray messagesArray = new JSONArray();

            for (int index = 0; index < playerMessages.size(); ++index) {
                PlayerMessage obj = playerMessages.get(index);
                JSONObject jsonObj = new JSONObject(obj.toJsonString());
                // Indexes run from 0 upward, so putting at index appends in list order; an empty
                // list produces "[]".
                messagesArray.put(index, jsonObj);
            }

            retval = FREObject.newObject(messagesArray.toString());

        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return retval;
    }
}
