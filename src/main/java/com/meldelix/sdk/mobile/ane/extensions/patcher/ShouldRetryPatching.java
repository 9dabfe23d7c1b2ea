/*
 * Returns Patcher.INSTANCE.shouldRetryPatching() to ActionScript as a Boolean FREObject. If the
 * call or the conversion throws, the error is logged and null is returned instead of true or
 * false.
 */
package com.meldelix.sdk.mobile.ane.extensions.patcher;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.patch.Patcher;

public class ShouldRetryPatching implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) {
		FREObject ret_value = null;
		try {
			boolean shouldRetry = Patcher.INSTANCE.shouldRetryPatching();
			ret_value = FREObject.newObject(shouldRetry);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return ret_value;
	}
}
