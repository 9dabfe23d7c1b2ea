/*
 * Forwards the int in the first ActionScript argument to Patcher.INSTANCE.setConcurrentThreads
 * unchanged. A missing or non-numeric argument throws before the call, so the setting stays as it
 * was and the error is only logged.
 */
package com.meldelix.sdk.mobile.ane.extensions.patcher;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.patch.Patcher;

public class SetConcurrentThreads implements FREFunction {
	
	
	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) {
		try {
			int count = passedArgs[0].getAsInt();			
			Patcher.INSTANCE.setConcurrentThreads(count);	
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
