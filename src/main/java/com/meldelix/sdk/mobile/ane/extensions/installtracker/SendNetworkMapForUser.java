/*
 * Sends a network map entry that links snid and snuid to the stored gameId through
 * InstallTracker.networkMap.
 */
package com.meldelix.sdk.mobile.ane.extensions.installtracker;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.sdk.installtracker.InstallTrackerSetup;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class SendNetworkMapForUser implements FREFunction {

	@Override
	public FREObject call(final FREContext context, final FREObject[] args) {

		try {

			final String snid = args[0].getAsString();
			// Unlike in FTUECompletedRequest, snuid arrives as an int and is turned into its
			// decimal string, so 42 becomes "42" before it is passed on.
			final String snuid = String.valueOf(args[1].getAsInt());

			InstallTracker.getInstance(context.getActivity().getApplicationContext()).networkMap(InstallTrackerSetup.gameId, snid, snuid);

		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		// we don't send any return value back, so just exit
		return null;
	}
}
