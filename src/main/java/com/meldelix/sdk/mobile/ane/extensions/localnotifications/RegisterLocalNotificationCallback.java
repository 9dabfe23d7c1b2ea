/*
 * Stores the caller's callback ID in the static LocalNotificationIntentService.cbID, which the
 * service reads when a notification fires while the extension context is loaded. The service adds
 * a "userinfo" extra when it starts the activity without a loaded context. If the activity's
 * launch intent carries that extra, the payload is parsed and delivered at once with status 0.
 */
package com.meldelix.sdk.mobile.ane.extensions.localnotifications;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

public class RegisterLocalNotificationCallback implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] arguments) {
		
		try {
			// Save the callback ID for notifications handled later
			String cbID = arguments[0].getAsString();
			LocalNotificationIntentService.cbID = cbID;
			
			Intent intent = context.getActivity().getIntent();
			if(intent != null) {
				if(intent.hasExtra("userinfo")) {
					Bundle bundle = intent.getExtras();
					String userinfo = bundle.getString("userinfo");
					JSONObject jObject = new JSONObject(userinfo);
					// Delivery goes through ZdkANEContext.instance rather than the context passed
					// to call.
					Utilities.callCallback(ZdkANEContext.instance,
							cbID, 
							jObject, 
							0, 
							"");
				}
			}
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		
		return null;
	}

}
