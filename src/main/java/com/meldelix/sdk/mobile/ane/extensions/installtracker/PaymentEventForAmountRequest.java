/*
 * Reports a payment amount for the stored gameId via InstallTracker.paymentReceived.
 */
package com.meldelix.sdk.mobile.ane.extensions.installtracker;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.sdk.installtracker.InstallTrackerSetup;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class PaymentEventForAmountRequest implements FREFunction {

	@Override
	public FREObject call(final FREContext context, final FREObject[] args) {

		try {

			// The amount is read as a double, so an ActionScript Number such as 4.99 passes
			// through unrounded; a non-numeric argument throws and nothing is sent.
			final double amount = args[0].getAsDouble();

			InstallTracker.getInstance(context.getActivity().getApplicationContext()).paymentReceived(InstallTrackerSetup.gameId, amount);

		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		// we don't send any return value back, so just exit
		return null;
	}
}
