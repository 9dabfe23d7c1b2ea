/*
 * Sends the first-launch event, registered as installtracker_sendAppFirstLaunchRequest, through
 * InstallTracker.appLaunch for the stored gameId; any arguments are ignored.
 */
package com.meldelix.sdk.mobile.ane.extensions.installtracker;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.sdk.installtracker.InstallTrackerSetup;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class AppLaunchRequest implements FREFunction {

	@Override
	public FREObject call(final FREContext context, final FREObject[] args) {

		try {

			// If SetUpWithGameID has not run yet, gameId is whatever InstallTrackerSetup holds
			// before it is set.
			InstallTracker.getInstance(context.getActivity().getApplicationContext()).appLaunch(InstallTrackerSetup.gameId);

		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		// we don't send any return value back, so just exit
		return null;
	}
}
