/*
 * Forwards a named experiment and its variant count to Experiment.INSTANCE.logAndGet: call parses
 * four arguments, and the listener sends the Integer result back through the callback id. The
 * FREFunction returns null on every path.
 */
package com.meldelix.sdk.mobile.ane.extensions.experiment;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Experiment;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

public class LogAndGet implements FREFunction {

	public FREObject call(final FREContext context, FREObject[] passedArgs) {

			try {
				String name = passedArgs[0].getAsString();
				String variants = passedArgs[1].getAsString();
				// Argument 2 is read but not passed on
				if (passedArgs[2] != null) {
					passedArgs[2].getAsString();
				}
				// The callback id sits at index 3 here, one earlier than in Get, which takes an
				// extra boolean argument.
				final String cbId = passedArgs[3].getAsString();

				// parseInt runs before the request: "2" becomes 2, while an empty or non-numeric
				// string throws, is logged by the outer catch, and no callback fires.
				Experiment.INSTANCE.logAndGet(name, Integer.parseInt(variants), new ExperimentListener<Integer>(){
	
					@Override
					public void onError(int status, String error) {
						try {
							Utilities.callCallback(context, cbId, null, status, error);
						} catch (Exception e) {
							Log.e(ZdkANEContext.TAG, e.getMessage(), e);
						}
					}
	
					@Override
					public void onResponse(Integer response) {
						Log.i(ZdkANEContext.TAG, "Leaderboard create: success");
	
						try {
							JSONObject returnData = new JSONObject();
							returnData.put("response", response);
							Utilities.callCallback(context, cbId, returnData, 0, "");
						} catch (Exception e) {
							Log.e(ZdkANEContext.TAG, e.getMessage(), e);
						}					
					}
				});			

			} catch (Exception e) {
				Log.e(ZdkANEContext.TAG, e.getMessage(), e);
			}

			return null;
	}
}
