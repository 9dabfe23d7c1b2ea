/*
 * Passes a download confirmation for the stored gameId to InstallTracker.confirmDownload; only
 * installtracker_sendConfirmDownloadRequest reaches it, since the AD-network variant name is bound
 * to NullFREFunction.
 */
package com.meldelix.sdk.mobile.ane.extensions.installtracker;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.sdk.installtracker.InstallTrackerSetup;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class ConfirmDownloadRequest implements FREFunction {


	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			// Takes no arguments, so the stored gameId is the only input to the confirmation.
			InstallTracker.getInstance(context.getActivity().getApplicationContext()).confirmDownload(InstallTrackerSetup.gameId);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		// we don't send any return value back, so just exit
		return null;

	}



}
