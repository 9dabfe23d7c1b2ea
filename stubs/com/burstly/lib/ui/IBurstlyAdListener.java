// Stand-in for the Burstly ads SDK (an ad service that is not rebuilt): only the members the extension calls.
package com.burstly.lib.ui;

public interface IBurstlyAdListener {

    void attemptingToLoad(String adUnitId);

    void didLoad(String adUnitId, boolean foundInCache);

    void failedToLoad(String adUnitId);

    void didPrecacheAd(String adUnitId);

    void failedToDisplayAds();

    void onHide();

    void onShow();

    void adNetworkWasClicked(String adNetworkName);

    void adNetworkDismissFullScreen(String adNetworkName);

    void adNetworkPresentFullScreen(String adNetworkName);

    void requestThrottled(int seconds);

    void startRequestToServer();

    void finishRequestToServer();

    void onExpand(boolean isFullscreen);

    void onCollapse();

    void viewDidChangeSize(AdSize newSize, AdSize oldSize);
}
