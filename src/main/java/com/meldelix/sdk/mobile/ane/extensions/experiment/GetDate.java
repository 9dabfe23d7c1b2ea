/*
 * Requests a date value for a named experiment: call takes the name, a date-type string and a
 * callback id, and forwards the first two to Experiment.INSTANCE.getDate. The listener sends the
 * resulting String back through Utilities.callCallback. The function returns null at once, so
 * results arrive only through the callback.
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

public class GetDate implements FREFunction {

	public FREObject call(final FREContext context, FREObject[] passedArgs) {

			try {
				String name = passedArgs[0].getAsString();
				String dateType = passedArgs[1].getAsString();
				// If any of the three arguments is missing or unreadable, the exception is logged
				// by the outer catch and no callback fires.
				final String cbId = passedArgs[2].getAsString();

				Experiment.INSTANCE.getDate(name, dateType, new ExperimentListener<String>(){
	
					@Override
					public void onError(int status, String error) {
						try {
							// Errors pass null data with the status and message received by the
							// listener.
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
