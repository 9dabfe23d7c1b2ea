/*
 * Returns the shared patcher's paused state to ActionScript as a Boolean FREObject. If reading the
 * state or building the object throws, the error is logged and null is returned, so the caller
 * must handle a null result.
 */
package com.meldelix.sdk.mobile.ane.extensions.patcher;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.patch.Patcher;

public class IsPaused implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) {
		FREObject ret_value = null;
		try {
			boolean isPaused = Patcher.INSTANCE.isPaused();
			ret_value = FREObject.newObject(isPaused);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return ret_value;
	}
}
