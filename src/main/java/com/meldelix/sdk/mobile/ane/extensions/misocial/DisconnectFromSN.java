/*
 * Disconnects the user from the social network named by the single string argument. No request is
 * made when that name maps to SocialUtil.SNID.Anonymous. The result is only logged, no callback
 * reaches the caller, and call returns null.
 */
package com.meldelix.sdk.mobile.ane.extensions.misocial;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class DisconnectFromSN implements FREFunction
{
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        try {
            String snid = args[0].getAsString();

            // The same string is mapped again on the next line, so both lookups give the value
            // that passed this check.
            if (SocialUtil.SNID.getSNID(snid) != SocialUtil.SNID.Anonymous) {
                MiSocial.disconnectFromSN(SocialUtil.SNID.getSNID(snid), new SocialUtil.SocialResponseListener<Integer>()
                {
                    @Override
                    public void onRequestComplete(Integer response)
                    {
                        Log.i(ZdkANEContext.TAG, "disconnect to sn success: " + response);
                    }

                    @Override
                    public void onError(int status, String error)
                    {
                        // Failures are logged at info level, like success, so they show only in
                        // the log and never reach the caller.
                        Log.i(ZdkANEContext.TAG, "disconnect to sn error: " + error);
                    }
                });
            }
        }
        catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }
        return null;
    }
}
