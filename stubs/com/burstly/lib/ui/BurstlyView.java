// Stand-in for the Burstly ads SDK (an ad service that is not rebuilt): only the members the extension calls.
// The stand-in's ad network has no fill: a request fails to load unless a test's own call to provideAd
// gave the zone an ad. A banner ad is drawn in the view; an interstitial opens BurstlyFullscreenActivity.
package com.burstly.lib.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.burstly.lib.component.networkcomponent.burstly.BurstlyFullscreenActivity;

import java.util.HashMap;
import java.util.Map;

public class BurstlyView extends View {

    /** Zone id -> whether its ad is an interstitial. */
    private static final Map<String, Boolean> ADS = new HashMap<String, Boolean>();

    private String mZoneId;
    private IBurstlyAdListener mListener;

    public BurstlyView(Context context) {
        super(context);
    }

    /** Gives the zone an ad to fill its requests with (tests only). */
    public static void provideAd(String zoneId, boolean interstitial) {
        ADS.put(zoneId, interstitial);
    }

    /** Takes every ad back: no fill again (tests only). */
    public static void noFill() {
        ADS.clear();
    }

    public void setPublisherId(String publisherId) {
    }

    public void setZoneId(String zoneId) {
        mZoneId = zoneId;
    }

    public void setBurstlyViewId(String viewId) {
    }

    public void setDefaultSessionLife(int seconds) {
    }

    public void setBurstlyAdListener(IBurstlyAdListener listener) {
        mListener = listener;
    }

    public void sendRequestForAd() {
        if (!ADS.containsKey(mZoneId)) {
            failed();
        } else if (ADS.get(mZoneId)) {
            BurstlyFullscreenActivity.sListener = mListener;
            getContext().startActivity(new Intent(getContext(), BurstlyFullscreenActivity.class));
        } else {
            setBackgroundColor(Color.rgb(255, 193, 7));
            if (mListener != null) {
                mListener.didLoad(mZoneId, false);
            }
        }
    }

    public void precacheAd() {
        if (!ADS.containsKey(mZoneId)) {
            failed();
        } else if (mListener != null) {
            mListener.didPrecacheAd(mZoneId);
        }
    }

    private void failed() {
        if (mListener != null) {
            mListener.failedToLoad(mZoneId);
        }
    }

    public void onHideActivity() {
    }

    public void onShowActivity() {
    }

    public void destroy() {
    }
}
