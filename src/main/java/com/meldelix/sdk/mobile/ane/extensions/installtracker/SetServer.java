/*
 * Selects which DAPIServer the InstallTracker instance uses by mapping an integer from
 * ActionScript onto one of three DAPIServer values.
 */
package com.meldelix.sdk.mobile.ane.extensions.installtracker;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.sdk.installtracker.InstallTracker.DAPIServer;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class SetServer implements FREFunction {

	@Override
	public FREObject call(final FREContext context, final FREObject[] args) {

		try {

			final int serverId = args[0].getAsInt();

			DAPIServer server = null;

			// 0 selects serverDev, 1 serverStaging and 2 serverProd; any other id, e.g. 3, throws
			// IllegalArgumentException, which the catch below logs, so setmDapiServer is skipped
			// and the tracker keeps its current server.
			switch(serverId) {
			case 0:
				server = DAPIServer.serverDev;
				break;
			case 1:
				server = DAPIServer.serverStaging;
				break;
			case 2:
				server = DAPIServer.serverProd;
				break;
			default:
				throw new IllegalArgumentException();
			}

			InstallTracker.getInstance(context.getActivity().getApplicationContext()).setmDapiServer(server);

		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		// we don't send any return value back, so just exit
		return null;
	}
}
