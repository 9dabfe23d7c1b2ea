/*
 * Asks the ad library to precache an interstitial using the publisher and interstitial zone ids
 * that StartWithApplicationIds stored, so burstly_startWithApplicationIds has to run first. The
 * calling context is kept in the static freContext field, and the view gets a MyBurstlyAdListener
 * to hear about the result.
 */
package com.meldelix.sdk.mobile.ane.extensions.burstly;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.burstly.lib.BurstlySdk;
import com.burstly.lib.ui.BurstlyView;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.burstly.MyBurstlyAdListener;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class FetchFullScreenAd implements FREFunction {
	
	public static FREContext freContext;
	
    public FREObject call(FREContext context, FREObject[] args) {
    	try {
    		// Set before the ad is asked for, so an answer that comes at once is reported.
    		freContext = context;
    		BurstlySdk.init( context.getActivity() );
    		
    		BurstlyView interstitialView = new BurstlyView( context.getActivity() );
            interstitialView.setPublisherId( StartWithApplicationIds.pubID );
            interstitialView.setZoneId( StartWithApplicationIds.interstitialID );
            interstitialView.setBurstlyViewId( "interstitialBurstlyView" );
            interstitialView.setDefaultSessionLife( 15 );
            interstitialView.setBurstlyAdListener( new MyBurstlyAdListener() );
            interstitialView.precacheAd(); 
    		
		}
    	catch(Exception ex) {
    		// Any failure, including one from BurstlySdk.init, is only logged; ActionScript still
    		// gets null and sees no error.
    		Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
		}
        return null;
    }
    
}
