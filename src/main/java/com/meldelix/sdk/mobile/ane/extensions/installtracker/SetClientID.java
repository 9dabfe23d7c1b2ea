/*
 * Passes an integer client id from ActionScript straight to InstallTracker.setClientId, unlike the
 * string setters, which only store into InstallTrackerSetup.
 */
package com.meldelix.sdk.mobile.ane.extensions.installtracker;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class SetClientID implements FREFunction {

	@Override
	public FREObject call(final FREContext context, final FREObject[] args) {

		try {

			// A non-integer argument throws here, so setClientId is not called and the tracker is
			// left untouched.
			final int clientID = args[0].getAsInt();

			InstallTracker.getInstance(context.getActivity().getApplicationContext()).setClientId(clientID);

		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		// we don't send any return value back, so just exit
		return null;
	}
}
