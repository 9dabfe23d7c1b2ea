/*
 * Initialises Experiment.INSTANCE with the activity's application context and an SNID converted
 * from the first argument by SocialUtil.SNID.getSNID. Any failure is logged, and the function
 * always returns null.
 */
package com.meldelix.sdk.mobile.ane.extensions.experiment;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Experiment;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class Setup implements FREFunction {

	public FREObject call(FREContext context, FREObject[] args) {

		try {
			Context appContext = context.getActivity().getApplicationContext();

			String snid = args[0].getAsString();

			Experiment.INSTANCE.init(appContext, SocialUtil.SNID.getSNID(snid));
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		return null;
	}

}
