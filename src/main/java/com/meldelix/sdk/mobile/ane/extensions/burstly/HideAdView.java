package com.meldelix.sdk.mobile.ane.extensions.burstly;

import android.view.View;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 *  Hides the banner ad
 */
public class HideAdView implements FREFunction {	
	/**
	 * Does nothing if ShowAdView has never created the banner, since bannerView is still null.
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		if (StartWithApplicationIds.bannerView != null)
			StartWithApplicationIds.bannerView.setVisibility(View.INVISIBLE);
		return null;
	}
}
