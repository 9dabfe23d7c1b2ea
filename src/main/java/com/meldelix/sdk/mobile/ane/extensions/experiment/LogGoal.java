/*
 * Reports a goal for a named experiment: call reads the name, goal, value and callback id as
 * strings and passes the first three to Experiment.INSTANCE.logGoal. The listener relays the
 * Boolean outcome or the error through Utilities.callCallback. The FREFunction returns null right
 * away.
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

public class LogGoal implements FREFunction {

	public FREObject call(final FREContext context, FREObject[] passedArgs) {

			try {
				String name = passedArgs[0].getAsString();
				String goal = passedArgs[1].getAsString();
				// The value stays a string; unlike the variant count in Get and LogAndGet, nothing
				// is parsed here.
				String value = passedArgs[2].getAsString();
				final String cbId = passedArgs[3].getAsString();

				Experiment.INSTANCE.logGoal(name, goal, value, new ExperimentListener<Boolean>(){
	
					@Override
					public void onError(int status, String error) {
						try {
							// A failure inside callCallback is caught here, so it is logged and
							// does not propagate out of onError.
							Utilities.callCallback(context, cbId, null, status, error);
						} catch (Exception e) {
							Log.e(ZdkANEContext.TAG, e.getMessage(), e);
						}
					}
	
					@Override
					public void onResponse(Boolean response) {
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
