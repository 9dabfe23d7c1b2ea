/*
 * Reports completion of the FTUE step: two string arguments, snid and snuid, go to
 * InstallTracker.ftueComplete alongside the stored gameId.
 */
package com.meldelix.sdk.mobile.ane.extensions.installtracker;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.sdk.installtracker.InstallTrackerSetup;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class FTUECompletedRequest implements FREFunction {

	@Override
	public FREObject call(final FREContext context, final FREObject[] args) {

		try {

			final String snid = args[0].getAsString();
			// Both arguments must be strings; if either is absent or of another type, the tracker
			// call is skipped and the error is only logged.
			final String snuid = args[1].getAsString();

			InstallTracker.getInstance(context.getActivity().getApplicationContext()).ftueComplete(InstallTrackerSetup.gameId, snid, snuid);

		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		// we don't send any return value back, so just exit
		return null;
	}
}
