/*
 * Shows a full-screen interstitial with a close button. call caches the close drawable, registers
 * a FullScreenDecorator with BurstlyFullscreenActivity under "burstlyImage" and starts
 * FullScreenActivity. That activity requests the ad and reports its display and dismissal as
 * ZDK_BURSTLY_FS_DISPLAY_EVENT through the static freContext. On destroy the activity unregisters
 * the decorator and clears the static, so the next call registers a new one.
 */
package com.meldelix.sdk.mobile.ane.extensions.burstly;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.burstly.lib.BurstlySdk;
import com.burstly.lib.component.networkcomponent.burstly.BurstlyFullscreenActivity;
import com.burstly.lib.ui.AdSize;
import com.burstly.lib.ui.BurstlyView;
import com.burstly.lib.ui.IBurstlyAdListener;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ShowFullScreenAdView implements FREFunction {
	
	/**
	 * Set on every call and read by FullScreenActivity when it reports ad events, so events go to
	 * the context of the most recent call.
	 */
	public static FREContext freContext;
	/**
	 * Loaded once from the extension's resources and kept for the life of the process; while it is
	 * null, decorate adds no close button.
	 */
	public static Drawable mCloseButton = null;
	/**
	 * Non-null from the first call until a FullScreenActivity is destroyed, which stops a second
	 * decorator being registered under the same key.
	 */
	public static FullScreenDecorator mFullScreenDecorator = null;
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		
		try {
			freContext = context;
			if(mCloseButton == null){
				mCloseButton = context.getActivity().getApplicationContext().getResources().getDrawable(context.getResourceId("drawable.close"));
			}
			if(mFullScreenDecorator == null) {
				mFullScreenDecorator = new FullScreenDecorator();
				BurstlyFullscreenActivity.addDecorator("burstlyImage", mFullScreenDecorator);
			}
			
			Intent myIntent = new Intent( context.getActivity().getApplicationContext(), FullScreenActivity.class );
    		myIntent.setFlags(  Intent.FLAG_ACTIVITY_NEW_TASK );
    		context.getActivity().startActivity( myIntent );
		}
    	catch(Exception ex) {
    		Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
		}
		return null;
	}
	
	/**
	 * Wraps the interstitial's view with a close button and finishes the decorated activity when
	 * that button is clicked.
	 */
	public static class FullScreenDecorator implements BurstlyFullscreenActivity.IDecorator, View.OnClickListener {
		
		/**
		 * Weak, so the decorator, reachable from a static field, does not keep a finished activity
		 * from being collected.
		 */
		Reference <Activity> mInterstitialActivity;

		/**
		 * Finishes the activity at most once: the reference is cleared after finish, so later
		 * clicks do nothing. If the activity was already collected, nothing happens and the
		 * reference is kept.
		 */
		@Override
		public synchronized void onClick(View v) {
			
			if( mInterstitialActivity != null) {
				
				Activity a = mInterstitialActivity.get();
				if( a != null ) {
					a.finish();
					mInterstitialActivity = null;
				}
			}
		}

		@Override
		public View decorate(View contentView, Activity activityContext) {

			if(mCloseButton == null) {
				return contentView;
			}
			else{
				mInterstitialActivity = new WeakReference<Activity>( activityContext );
				ImageView close = new ImageView( mInterstitialActivity.get() );
				close.setImageDrawable( mCloseButton );
				close.setOnClickListener( this );
				RelativeLayout rl = new RelativeLayout( mInterstitialActivity.get() ); 

				// The button keeps its drawable's size and sits in the top-right corner; it is
				// added after the ad view, so it draws on top of it.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);


				rl.addView( contentView );
				rl.addView( close, params );
				return rl;
			}
		}

	}
	
	/**
	 * Requests an interstitial as soon as it is created and listens to its own ad; only the
	 * present and dismiss events do anything.
	 */
	public static class FullScreenActivity extends android.app.Activity implements IBurstlyAdListener {
		
		public  String zoneId;
		public static BurstlyView mInterstitialView;	
		public final String FULLSCREEN_DISPLAY_EVENT = "ZDK_BURSTLY_FS_DISPLAY_EVENT" ;
		/**
		 * True only when this instance's onCreate completed, so onDestroy destroys the view only
		 * in that case.
		 */
		private boolean mViewCreated = false;

		@Override
		public void onCreate( Bundle savedInstanceState )
			{
			super.onCreate(savedInstanceState);
			try {
				BurstlySdk.init( this );
				BurstlyView interstitialView = new BurstlyView( this );
				interstitialView.setPublisherId( StartWithApplicationIds.pubID );
				interstitialView.setZoneId( StartWithApplicationIds.interstitialID );
				interstitialView.setBurstlyViewId( "interstitialBurstlyView" );
				interstitialView.setDefaultSessionLife( 15 );
				interstitialView.setBurstlyAdListener( this );
				interstitialView.sendRequestForAd();
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
				addContentView( interstitialView, params );
				// Not set if setup above throws; the activity then finishes without using it.
				mInterstitialView = interstitialView;
				mViewCreated = true;
			}
	    	catch(Exception ex) {
	    		Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
	    		finish();
			}
		}
	
		@Override
		public void onPause() {
			super.onPause();
			// Tells the ad view the activity is hidden; onResume tells it the activity is shown
			// again.
			mInterstitialView.onHideActivity(); 
		}
	
		@Override
		public void onResume() {
			super.onResume();
			mInterstitialView.onShowActivity(); 
		}
	
		@Override
		protected void onDestroy() {
			if( mViewCreated ) {
				mInterstitialView.destroy();
			}
			// unregister the close button decorator
			BurstlyFullscreenActivity.removeDecorator( "burstlyImage" );
			mFullScreenDecorator = null;
			super.onDestroy();
		}
	
		/**
		 * The remaining listener methods are left empty, so those ad events are ignored.
		 */
		@Override
		public void failedToLoad(String arg0) {
			
		}
	
		@Override
		public void adNetworkPresentFullScreen(String arg0) {
			// Sends {"status":"READY"} with error code 0 and an empty message through the context
			// saved by the last ShowFullScreenAdView call.
			JSONObject returnData = new JSONObject();
			try {
				returnData.put("status", "READY");
				Utilities.callCallback( freContext, FULLSCREEN_DISPLAY_EVENT, returnData, 0, "" );
	        } 
	        catch (Exception e) {
	        	Log.e(ZdkANEContext.TAG, e.getMessage(), e);
	        }
		}
	
		@Override
		public void adNetworkDismissFullScreen(String arg0) {
			JSONObject returnData = new JSONObject();
			try {
				returnData.put("status", "DISMISSED");
				Utilities.callCallback( freContext, FULLSCREEN_DISPLAY_EVENT, returnData, 0, "" );
				// Reports DISMISSED before finishing, and finishing leads to onDestroy, which
				// unregisters the decorator.
				finish();
	        } 
	        catch (Exception e) {
	        	Log.e(ZdkANEContext.TAG, e.getMessage(), e);
	        }
		}
	
		@Override
		public void didLoad(String arg0, boolean arg1) {
			
		}
	
		@Override
		public void attemptingToLoad(String arg0) {
			
		}
	
		@Override
		public void adNetworkWasClicked(String arg0) {
			
		}
	
		@Override
		public void startRequestToServer() {
			
		}
	
		@Override
		public void finishRequestToServer() {
			
		}
	
		@Override
		public void failedToDisplayAds() {
			
		}
	
		@Override
		public void viewDidChangeSize(AdSize arg0, AdSize arg1) {
			
		}
	
		@Override
		public void requestThrottled(int arg0) {
			
		}
	
		@Override
		public void didPrecacheAd(String arg0) {
			
		}
	
		@Override
		public void onHide() {
			
		}
	
		@Override
		public void onCollapse() {
			
		}
	
		@Override
		public void onShow() {
			
		}
	
		@Override
		public void onExpand(boolean arg0) {
			
		}

	}
	
}
