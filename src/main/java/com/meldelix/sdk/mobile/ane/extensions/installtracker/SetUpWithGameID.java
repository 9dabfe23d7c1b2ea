/*
 * Sets the game id in two places: the static InstallTrackerSetup.gameId, which every send request
 * reads, and the tracker's app id through setAppId.
 */
package com.meldelix.sdk.mobile.ane.extensions.installtracker;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.sdk.installtracker.InstallTrackerSetup;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class SetUpWithGameID implements FREFunction {

	@Override
	public FREObject call(final FREContext context, final FREObject[] args) {

		try {

			final String gameId = args[0].getAsString();

			InstallTrackerSetup.gameId = gameId;

			// The static field is assigned first, so it holds the new id even if getInstance or
			// setAppId then throws.
			InstallTracker.getInstance(context.getActivity().getApplicationContext()).setAppId(gameId);

		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		// we don't send any return value back, so just exit
		return null;
	}


}
