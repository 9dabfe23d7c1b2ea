/*
 * Reports an ad click whose target is a URL rather than a game id: the destination URL fills the
 * third adClicked argument while the second is null, the mirror of AdClickRequestForGameId.
 */
package com.meldelix.sdk.mobile.ane.extensions.installtracker;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.sdk.installtracker.InstallTrackerSetup;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class AdClickRequestForGameUrl implements FREFunction {

	@Override
	public FREObject call(final FREContext context, final FREObject[] args) {

		try {

			final String destinationUrl = args[0].getAsString();

			// Source, affiliate and creative are read from InstallTrackerSetup, so their setters
			// must run before this call for the values to be used.
			InstallTracker.getInstance(context.getActivity().getApplicationContext()).adClicked(InstallTrackerSetup.gameId, null, destinationUrl, InstallTrackerSetup.source, InstallTrackerSetup.affiliate, InstallTrackerSetup.creative, null);

		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		// we don't send any return value back, so just exit
		return null;
	}
}
