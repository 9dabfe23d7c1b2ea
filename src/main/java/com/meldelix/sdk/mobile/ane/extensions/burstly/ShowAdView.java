/*
 * Shows a banner ad at the bottom of the screen. The first call builds a BurstlyView from the ids
 * in StartWithApplicationIds, requests an ad and adds it, wrapped, over the activity's content.
 * Later calls only make the stored wrapper visible again, which undoes HideAdView.
 */
package com.meldelix.sdk.mobile.ane.extensions.burstly;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.burstly.lib.BurstlySdk;
import com.burstly.lib.ui.BurstlyView;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class ShowAdView implements FREFunction {
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			if (StartWithApplicationIds.bannerView == null) {
				// only create the banner once
				
	            BurstlySdk.init( context.getActivity() );
	            
	            BurstlyView bannerView = new BurstlyView( context.getActivity() );
	            bannerView.setPublisherId( StartWithApplicationIds.pubID );
	            bannerView.setZoneId( StartWithApplicationIds.bannerId  );
	            bannerView.setBurstlyViewId( "bannerBurstlyView" );
	            bannerView.setDefaultSessionLife( 15 );
	            bannerView.sendRequestForAd();
	            // The wrapper, not the BurstlyView, becomes bannerView, so showing and hiding act
	            // on the whole full-window overlay.
	            LinearLayout mSlot = new LinearLayout( context.getActivity().getApplicationContext() );
	            mSlot.setOrientation(  LinearLayout.VERTICAL );
	            mSlot.setGravity( Gravity.BOTTOM );
	            mSlot.addView( bannerView );
	    		context.getActivity().addContentView(mSlot, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	    		
	    		// Stored only after addContentView returns, so if any step throws, bannerView
	    		// stays null and the next call builds again.
	    		StartWithApplicationIds.bannerView = mSlot;
			}
			else { 
				StartWithApplicationIds.bannerView.setVisibility(View.VISIBLE);
			}
			
		}
    	catch(Exception ex) {
    		Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
		}
		
		return null;
	}
	
}
