/*
 * Handles the result of a token-extension request. On success it copies the refreshed token and
 * expiry from the wrapper's Facebook handle into the wrapper's stored preferences, then notifies
 * each registered token update listener. Errors are only logged.
 */
package com.meldelix.sdk.snwrappers;

import android.os.Bundle;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.meldelix.core.util.Log;

class ExtendTokenServiceListener implements Facebook.ServiceListener
{
    private static final String TAG = "FacebookWrapper";

    final FacebookWrapper mWrapper;

    ExtendTokenServiceListener(final FacebookWrapper wrapper)
    {
        mWrapper = wrapper;
    }

    @Override
    public void onComplete(Bundle values)
    {
        // Token and expiry are read from the handle, not from the values bundle.
        String token = mWrapper.mFacebook.getAccessToken();
        long expires = mWrapper.mFacebook.getAccessExpires();
        mWrapper.setAccessTokenAndExp(token, expires);

        // The listener list stays null until the first listener is added, so this check guards
        // against a null list.
        if (mWrapper.mTokenUpdateListeners != null)  {
            for(FacebookWrapper.FaceBookTokenUpdateListener listener : mWrapper.mTokenUpdateListeners) {
                listener.onTokenUpdated(token, expires);
            }
        }
        // Logs the remaining lifetime in milliseconds. For example, an expiry 5000 ms after now
        // logs 5000.
        Log.d(TAG, "Extend token if needed successful - expires in: "
            + (expires - System.currentTimeMillis()));

    }

    @Override
    public void onFacebookError(FacebookError e)
    {
        Log.e(TAG, " FacebookError", e);

    }

    @Override
    public void onError(Error e)
    {
        Log.e(TAG, "Error", e);

    }

}
