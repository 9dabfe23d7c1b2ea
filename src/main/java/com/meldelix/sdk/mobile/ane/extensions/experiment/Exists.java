/*
 * Bridges the experiment existence check to the AIR side: call reads an experiment name and a
 * callback id and asks Experiment.INSTANCE.exists. The anonymous listener later reports the
 * Boolean through Utilities.callCallback, keyed by that id. The FREFunction returns null on every
 * path, so callers get the answer only through the callback.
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

public class Exists implements FREFunction {

	public FREObject call(final FREContext context, FREObject[] passedArgs) {

			try {
				String name = passedArgs[0].getAsString();
				// Final so the listener can capture it; if the second argument is missing, the
				// exception is logged below and exists is never called.
				final String cbId = passedArgs[1].getAsString();

				Experiment.INSTANCE.exists(name, new ExperimentListener<Boolean>(){
	
					@Override
					public void onError(int status, String error) {
						try {
							Utilities.callCallback(context, cbId, null, status, error);
						} catch (Exception e) {
							Log.e(ZdkANEContext.TAG, e.getMessage(), e);
						}
					}
	
					@Override
					public void onResponse(Boolean response) {
						Log.i(ZdkANEContext.TAG, "Leaderboard create: success");
	
						try {
							// On success the data is a JSON object holding the Boolean under
							// "response", sent with status 0 and an empty message.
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
