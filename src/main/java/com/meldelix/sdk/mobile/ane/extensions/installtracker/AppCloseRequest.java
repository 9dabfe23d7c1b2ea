/*
 * Reports an app close for the game id stored by SetUpWithGameID; it takes no arguments and
 * returns nothing to ActionScript.
 */
package com.meldelix.sdk.mobile.ane.extensions.installtracker;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.sdk.installtracker.InstallTrackerSetup;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class AppCloseRequest implements FREFunction {

	@Override
	public FREObject call(final FREContext context, final FREObject[] args) {

		try {

			InstallTracker.getInstance(context.getActivity().getApplicationContext()).appClose(InstallTrackerSetup.gameId);

		} catch (Exception e) {
			// Any exception from the tracker call is only logged, so the ActionScript caller never
			// sees an error.
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		// we don't send any return value back, so just exit
		return null;
	}
}
