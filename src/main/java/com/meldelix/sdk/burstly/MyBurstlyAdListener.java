package com.meldelix.sdk.burstly;

import com.burstly.lib.ui.AdSize;
import com.burstly.lib.ui.IBurstlyAdListener;
import com.meldelix.core.util.Log;

/**
 * Bridges Burstly ad callbacks to the native extension. Only prefetch outcome and full-screen
 * present/dismiss are forwarded; every other callback is left empty.
 */
public class MyBurstlyAdListener implements IBurstlyAdListener
{
    /**
     * Event name for prefetch results; failedToLoad sends FAILURE on it and didPrecacheAd sends
     * SUCCESS.
     */
    public final String PREFETCH_EVENT                 = "ZDK_BURSTLY_FS_CACHE_EVENT";
    /**
     * Event name for full-screen display state; adNetworkPresentFullScreen sends READY on it and
     * adNetworkDismissFullScreen sends DISMISSED.
     */
    public final String FULLSCREEN_DISPLAY_EVENT       = "ZDK_BURSTLY_FS_DISPLAY_EVENT";
    
    /**
     * attemptingToLoad is part of the IBurstlyAdListener interface.
     * It is called when a request is being made to the Burstly server to fetch ads.
     *
     * It will be a no-op for ZDK.
     *
     * @param adUnitId - ID of the ad unit being requested
     */
    public void attemptingToLoad(String adUnitId)
    {
        //no-op
    }
    
    
    /**
     * didLoad is a callback defined by the IBurstlyAdListener interface.
     * It is called ONLY when ads are requested but found fresh in cache incurring no requests to the ad networks for fulfillment.
     *
     * It will be a no-op for ZDK.
     *
     * @param adUnitId - ID of the ad unit being requested
     * @param foundInCache - true if ads were found valid in cache and were not requested
     */
    public void didLoad(String adUnitId, boolean foundInCache)
    {
        //no-op
    }
    
    
    /**
     * failedToLoad is a callback defined by the IBurstlyAdListener interface.
     * It is called whenever an ad request to the ad networks has failed.
     *
     * It may, for example, be called when the Burstly server responds with "no-ad to fill".
     *
     * Reports a FAILURE status on the prefetch event.
     *
     * @param adUnitId - ID of the ad unit being requested
     */
    public void failedToLoad(String adUnitId)
    {
        // The payload is a single "status" field, so listeners on PREFETCH_EVENT tell success from
        // failure only by that value.
        org.json.JSONObject jsonResp = new org.json.JSONObject();
        try {
            jsonResp.put("status", "FAILURE");
            // Prefetch results go to the FetchFullScreenAd context, while display events go to the
            // ShowFullScreenAdView context. Swapping them would send the event to the wrong side.
            com.meldelix.sdk.mobile.ane.Utilities.callCallback(com.meldelix.sdk.mobile.ane.extensions.burstly.FetchFullScreenAd.freContext, PREFETCH_EVENT, jsonResp, 0, "");
        } catch (Exception ex) {
            // Any failure to build or dispatch the event is only logged, so the caller never hears
            // about this failure.
            Log.e(com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext.TAG, ex.getMessage(), ex);
        }
    }
    
    
    /**
     * didPrecacheAd is a callback defined by the IBurstlyAdListener interface.
     * It is called whenever ad content has been successfully fetched to satisfy an ad request.
     *
     * Reports a SUCCESS status on the prefetch event.
     *
     * @param adUnitId - ID of the ad unit being requested
     */
    public void didPrecacheAd(String adUnitId)
    {
        
        org.json.JSONObject jsonResp = new org.json.JSONObject();
        try {
            jsonResp.put("status", "SUCCESS");
            // Uses the same context and event as failedToLoad, so one listener sees both outcomes
            // of a prefetch.
            com.meldelix.sdk.mobile.ane.Utilities.callCallback(com.meldelix.sdk.mobile.ane.extensions.burstly.FetchFullScreenAd.freContext, PREFETCH_EVENT, jsonResp, 0, "");
        } catch (Exception ex) {
            Log.e(com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext.TAG, ex.getMessage(), ex);
        }
        
    }
    
    
    /**
     * failedToDisplayAds is a callback defined by the IBurstlyAdListener interface.
     * It is called whenever the Burstly SDK is unable to render the ad content
     * received from the ad networks.
     *
     * It will be a no-op for ZDK.
     */
    public void failedToDisplayAds()
    {
        //no-op
    }
    
    
    /**
     * onHide is part of the ViewListener interface
     * It is called when the view should be hidden
     */
    public void onHide()
    {
        //no-op
    }
    
    
    /**
     * onShow is part of the ViewListener interface
     * It is called when the view should be displayed
     */
    public void onShow()
    {
        //no-op
    }
    
    
    /**
     * adNetworkWasClicked is a callback defined by the IBurstlyAdListener interface.
     * It is called whenever the user interacts with the ad content.
     *
     * It will be a no-op for ZDK.
     *
     * @param adNetworkName - name of the ad network
     */
    public void adNetworkWasClicked(String adNetworkName)
    {
        //no-op

    }
    
    
    /**
     * adNetworkDismissFullScreen is a callback defined by the IBurstlyAdListener interface.
     * It is called whenever the user dismisses the full-screen ad content.
     *
     * @param adNetworkName - name of the ad network
     */
    public void adNetworkDismissFullScreen(String adNetworkName)
    {
        org.json.JSONObject jsonResp = new org.json.JSONObject();
        try {
            jsonResp.put("status", "DISMISSED");
            // DISMISSED pairs with the READY sent from adNetworkPresentFullScreen on the same
            // event and context.
            com.meldelix.sdk.mobile.ane.Utilities.callCallback(com.meldelix.sdk.mobile.ane.extensions.burstly.ShowFullScreenAdView.freContext, FULLSCREEN_DISPLAY_EVENT, jsonResp, 0, "");
        } catch (Exception ex) {
            // A dispatch error is logged and swallowed, so the script side may never get DISMISSED
            // for this ad.
            Log.e(com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext.TAG, ex.getMessage(), ex);
        }
        
    }
    
    
    /**
     * adNetworkPresentFullScreen is a callback defined by the IBurstlyAdListener interface.
     * It is called whenever full-screen ad content has been rendered.
     *
     * @param adNetworkName - name of the ad network
     */
    public void adNetworkPresentFullScreen(String adNetworkName)
    {
        org.json.JSONObject jsonResp = new org.json.JSONObject();
        try {
            // READY is sent once the full-screen content has been rendered, not when it was
            // fetched.
            jsonResp.put("status", "READY");
            com.meldelix.sdk.mobile.ane.Utilities.callCallback(com.meldelix.sdk.mobile.ane.extensions.burstly.ShowFullScreenAdView.freContext, FULLSCREEN_DISPLAY_EVENT, jsonResp, 0, "");
        } catch (Exception ex) {
            Log.e(com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext.TAG, ex.getMessage(), ex);
        }
        
    }
    
    
    /**
     * requestThrottled is part of the ViewListener interface.
     * It is called when ad requests are throttled by the Burstly SDK.
     * This may happen, for example, if ad requests are made too frequently.
     *
     * It is defined for implementation by banner ad views but will be a no-op for ZDK.
     *
     * @param nextAttemptSeconds - time to next ad request
     */
    public void requestThrottled(int nextAttemptSeconds)
    {
        //no-op
    }
    
    
    /**
     * startRequestToServer is part of the ViewListener interface.
     * Burstly implements it but it won't be used by the ZDK.
     */
    public void startRequestToServer()
    {
        //no-op
    }
    
    
    /**
     * finishRequestToServer is part of the ViewListener interface.
     * Burstly implements it but it won't be used by the ZDK.
     */
    public void finishRequestToServer()
    {
        //no-op
    }
    
    
    /**
     * onExpand is part of the ViewListener interface
     * Burstly implements it but it won't be used by the ZDK.
     *
     * @param expandedToFullScreen if true then ad is fullscreen, otherwise a partial screen
     */
    public void onExpand(boolean expandedToFullScreen)
    {
        //no-op
    }
    
    
    /**
     * onCollapse is part of the ViewListener interface
     * Burstly implements it but it won't be used by the ZDK.
     */
    public void onCollapse()
    {
        //no-op
    }
    
    
    /**
     * viewDidChangeSize is a callback defined by the IBurstlyAdListener interface.
     * It is called when the view's size has changed.
     *
     * @param oldSize ad size before changing
     * @param newSize ad size after changing
     */
    public void viewDidChangeSize(AdSize oldSize, AdSize newSize)
    {
        //no-op
    }
    
}
