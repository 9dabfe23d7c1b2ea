/*
 * Passes the boolean in the first ActionScript argument to Patcher.INSTANCE.setQueuesRequests. A
 * missing or non-boolean argument throws before the setter runs, so the setting stays as it was
 * and the error is only logged.
 */
package com.meldelix.sdk.mobile.ane.extensions.patcher;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.patch.Patcher;

public class CanQueueRequests implements FREFunction {
	
	
	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) {
		try {
			boolean canQueue = passedArgs[0].getAsBool();			
			Patcher.INSTANCE.setQueuesRequests(canQueue);	
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
