/*
 * Retrieves metadata for a named experiment: call reads the name and callback id and hands the
 * name to Experiment.INSTANCE.getMetaData. The listener forwards either the String result or the
 * error status through the callback. The FREFunction's own return value is always null.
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

public class GetMetadata implements FREFunction {

	public FREObject call(final FREContext context, FREObject[] passedArgs) {

			try {
				String name = passedArgs[0].getAsString();
				// Needed in both listener methods to route the reply; if the second argument is
				// absent, reading fails before the request is made.
				final String cbId = passedArgs[1].getAsString();

				Experiment.INSTANCE.getMetaData(name, new ExperimentListener<String>(){
	
					@Override
					public void onError(int status, String error) {
						try {
							// Error replies carry null data alongside the status and message
							// passed to onError.
							Utilities.callCallback(context, cbId, null, status, error);
						} catch (Exception e) {
							Log.e(ZdkANEContext.TAG, e.getMessage(), e);
						}
					}
	
					@Override
					public void onResponse(String response) {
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
