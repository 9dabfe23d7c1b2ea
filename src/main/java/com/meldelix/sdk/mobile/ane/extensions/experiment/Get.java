/*
 * Fetches a result for a named experiment: call parses five arguments and passes the name and the
 * variant count, as an int, to Experiment.INSTANCE.get. The listener returns the Integer result
 * through the callback id. Nothing is returned synchronously.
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

public class Get implements FREFunction {

	public FREObject call(final FREContext context, FREObject[] passedArgs) {

			try {
				String name = passedArgs[0].getAsString();
				// Must be a decimal integer string: "3" becomes 3 in parseInt below, while "abc"
				// throws NumberFormatException, which is logged and leaves the callback uncalled.
				String variants = passedArgs[1].getAsString();
				// Arguments 2 and 3 are read but not passed on
				if (passedArgs[2] != null) {
					passedArgs[2].getAsString();
				}
				passedArgs[3].getAsBool();
				// The callback id is the fifth argument; with fewer arguments, indexing fails
				// before any request is made.
				final String cbId = passedArgs[4].getAsString();

				Experiment.INSTANCE.get(name, Integer.parseInt(variants), new ExperimentListener<Integer>(){
	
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
							// The Integer is wrapped under "response" and sent with status 0 and
							// an empty message.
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
