/*
 * Bridges an ActionScript call that reports an ad click toward another game: it reads the
 * destination game id and passes it, together with the stored gameId, source, affiliate and
 * creative from InstallTrackerSetup, to InstallTracker.adClicked.
 */
package com.meldelix.sdk.mobile.ane.extensions.installtracker;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.sdk.installtracker.InstallTrackerSetup;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class AdClickRequestForGameId implements FREFunction {

	@Override
	public FREObject call(final FREContext context, final FREObject[] args) {

		try {

			// A missing or non-string first argument throws here and is only logged below, so no
			// click is reported.
			final String destGameId = args[0].getAsString();

			InstallTracker.getInstance(context.getActivity().getApplicationContext()).adClicked(InstallTrackerSetup.gameId, destGameId, null, InstallTrackerSetup.source, InstallTrackerSetup.affiliate, InstallTrackerSetup.creative, null);

		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		// we don't send any return value back, so just exit
		return null;
	}
}
