/*
 * Builds the name-to-function table through which ActionScript reaches the install tracker. Setter
 * functions store values in InstallTrackerSetup fields or on the InstallTracker instance, and the
 * send functions later read those fields. ActionScript must therefore call the setup and setter
 * names before the send names for the stored values to be used. Five names are bound to
 * NullFREFunction instead of a handler of their own.
 */
package com.meldelix.sdk.mobile.ane.extensions.installtracker;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

/**
 * InstallTrackerANE
 *
 * Interface between InstallTracker SDK and AS3
 */
public class InstallTrackerFunctions {

	/**
	 * Adds entries to the caller's map rather than creating one; Map.put replaces any function
	 * already stored under the same name, so later entries win, and a null map throws
	 * NullPointerException at the first put.
	 */
	public static void addFunctions(final Map<String, FREFunction> functionMap) {
		functionMap.put("installtracker_initialize", new NullFREFunction());

		functionMap.put("installtracker_setupWithGameID", new SetUpWithGameID());			//-- copy appId over to local placeholder

		functionMap.put("installtracker_setUserZID", new SetUserZID());			//-- put in placeholder data but don't set on object

		functionMap.put("installtracker_setServer", new SetServer());

		functionMap.put("installtracker_setCreative", new SetCreative());

		functionMap.put("installtracker_setCampaign", new NullFREFunction());

		functionMap.put("installtracker_setSource", new SetSource());

		functionMap.put("installtracker_setAffiliate", new SetAffiliate());

		functionMap.put("installtracker_setAppversion", new NullFREFunction());

		functionMap.put("installtracker_setClientID", new SetClientID());

		functionMap.put("installtracker_sendAppFirstLaunchRequest", new AppLaunchRequest());

		functionMap.put("installtracker_sendAdClickRequestForGameId", new AdClickRequestForGameId());

		functionMap.put("installtracker_sendAdClickRequestForGameUrl", new AdClickRequestForGameUrl());

		functionMap.put("installtracker_sendFTUECompletedRequest", new FTUECompletedRequest());

		functionMap.put("installtracker_sendNetworkMap", new SendNetworkMapForUser());

		functionMap.put("installtracker_sendADNetworkConfirmDownloadRequest", new NullFREFunction());

		functionMap.put("installtracker_sendConfirmDownloadRequest", new ConfirmDownloadRequest());

		functionMap.put("installtracker_sendPaymentEventForAmountRequest", new PaymentEventForAmountRequest());

		functionMap.put("installtracker_sendAppOpenRequest", new AppOpenRequest());

		functionMap.put("installtracker_sendAppCloseRequest", new AppCloseRequest());

		functionMap.put("installtracker_createAdConfirm", new NullFREFunction());

	}
}
