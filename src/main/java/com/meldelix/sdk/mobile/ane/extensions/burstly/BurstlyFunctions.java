/*
 * Registers the ActionScript-visible burstly_ function names with their Java handlers in the map
 * the caller supplies. Each name gets a new handler instance, and a repeated name would replace
 * the earlier entry.
 */
package com.meldelix.sdk.mobile.ane.extensions.burstly;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

public class BurstlyFunctions {

    public static void addFunctions(Map<String, FREFunction> functionMap) {
    	functionMap.put("burstly_initialize", new NullFREFunction());
    	functionMap.put("burstly_startWithApplicationIds", new StartWithApplicationIds());
    	functionMap.put("burstly_showAdView", new ShowAdView());
    	functionMap.put("burstly_hideAdView", new HideAdView());
    	functionMap.put("burstly_showFullScreenAdView", new ShowFullScreenAdView());
    	functionMap.put("burstly_fetchFullScreenAd", new FetchFullScreenAd());


	}
}
