/*
 * Stores the callback id for patcher events on the shared listener from PatcherContext. A missing
 * or non-string argument is logged and leaves the earlier id in place.
 */
package com.meldelix.sdk.mobile.ane.extensions.patcher;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class SetEventCallback implements FREFunction {
	
	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) {
		try {
			String cbId = passedArgs[0].getAsString();			
			PatcherContext.getPatcherListener().setEventCallback(cbId);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
