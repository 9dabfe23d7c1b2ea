/*
 * Keeps the publisher, banner zone and interstitial zone ids from the first three arguments in
 * static fields that the ad functions read.
 */
package com.meldelix.sdk.mobile.ane.extensions.burstly;

import android.view.View;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class StartWithApplicationIds implements FREFunction {
    
	public static String pubID;
	public static String bannerId;
	public static String interstitialID;
	public static View bannerView;
	
    public FREObject call(FREContext context, FREObject[] args) {
    	try {
    		// With only two arguments, args[2] throws after pubID and bannerId are set; the error
    		// is logged and interstitialID keeps its old value.
    		pubID = args[0].getAsString();
    		bannerId = args[1].getAsString();
    		interstitialID = args[2].getAsString();
	    }
	    catch(Exception ex) {
			Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
		}
        return null;
    } 

}
