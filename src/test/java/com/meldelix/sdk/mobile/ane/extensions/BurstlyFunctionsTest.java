/*
 * Drives the burstly_* host calls against the BurstlyView class, whose provideAd call decides
 * whether a zone has an ad to show. setIds registers the publisher id and both zones before each
 * test, and BurstlyView.noFill is called after each one. The tests check where the banner is
 * placed and how it is hidden and shown, the FS_CACHE_EVENT status for a precache with and without
 * an ad, and the FS_DISPLAY_EVENT statuses as the full-screen ad is started, shown and closed.
 */
package com.meldelix.sdk.mobile.ane.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.burstly.lib.component.networkcomponent.burstly.BurstlyFullscreenActivity;
import com.burstly.lib.ui.BurstlyView;
import com.meldelix.sdk.mobile.ane.AneTestCase;
import com.meldelix.sdk.mobile.ane.extensions.burstly.ShowFullScreenAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BurstlyFunctionsTest extends AneTestCase {

    @Before
    public void setIds() {
        call("burstly_startWithApplicationIds", "pub", "bannerZone", "fullZone");
    }

    @After
    public void noFill() {
        BurstlyView.noFill();
    }

    @Test
    public void bannerIsAddedAtTheBottomThenHiddenAndShownAgain() {
        BurstlyView.provideAd("bannerZone", false);
        call("burstly_showAdView");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner slot is taken as the last child of the content view, so the banner must be
        // added on top of what the activity already shows; the slot's first child must be the
        // BurstlyView.
        ViewGroup bannerSlot = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertTrue(bannerSlot.getChildAt(0) instanceof BurstlyView);
        assertEquals(View.VISIBLE, bannerSlot.getVisibility());
        call("burstly_hideAdView");
        // Hiding uses INVISIBLE rather than GONE, and showing again makes the same slot visible.
        assertEquals(View.INVISIBLE, bannerSlot.getVisibility());
        call("burstly_showAdView");
        assertEquals(View.VISIBLE, bannerSlot.getVisibility());
    }

    @Test
    public void precacheReportsFailureWithoutFillAndSuccessWithAnAd() throws Exception {
        // With no ad provided for fullZone the precache reports FAILURE; once an ad is provided,
        // the same call reports SUCCESS.
        call("burstly_fetchFullScreenAd");
        assertEquals("FAILURE", awaitEnvelope("ZDK_BURSTLY_FS_CACHE_EVENT").getJSONObject("data").getString("status"));
        BurstlyView.provideAd("fullZone", true);
        call("burstly_fetchFullScreenAd");
        assertEquals("SUCCESS", awaitEnvelope("ZDK_BURSTLY_FS_CACHE_EVENT").getJSONObject("data").getString("status"));
    }

    @Test
    public void fullScreenAdIsPresentedAndDismissedByItsCloseButton() throws Exception {
        BurstlyView.provideAd("fullZone", true);
        call("burstly_showFullScreenAdView");
        // Robolectric records started activities without launching them, so the test builds
        // FullScreenActivity from the captured intent; that activity starts the Burstly
        // full-screen activity, which is built the same way.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowFullScreenAdView.FullScreenActivity.class.getName(), started.getComponent().getClassName());
        Activity host = Robolectric.buildActivity(ShowFullScreenAdView.FullScreenActivity.class, started).setup().get();

        Intent adIntent = shadowOf(host).getNextStartedActivity();
        Activity ad = Robolectric.buildActivity(BurstlyFullscreenActivity.class, adIntent).setup().get();
        assertEquals("READY", awaitEnvelope("ZDK_BURSTLY_FS_DISPLAY_EVENT").getJSONObject("data").getString("status"));

        // The decorator put the close button over the ad.
        ViewGroup decorated = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        // The close button is the second child of the decorated layout, above the ad at index 0.
        // Clicking it must finish the ad activity, send DISMISSED and also finish the
        // FullScreenActivity that hosted it.
        ImageView close = (ImageView) decorated.getChildAt(1);
        close.performClick();
        assertTrue(ad.isFinishing());
        assertEquals("DISMISSED", awaitEnvelope("ZDK_BURSTLY_FS_DISPLAY_EVENT").getJSONObject("data").getString("status"));
        assertTrue(host.isFinishing());
    }
}
