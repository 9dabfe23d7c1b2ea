/*
 * Cancels the shared Patcher.INSTANCE when ActionScript asks for it. Any exception from cancel is
 * logged rather than thrown, and the caller gets null.
 */
package com.meldelix.sdk.mobile.ane.extensions.patcher;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.patch.Patcher;

public class AbortPatching implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) {
		try {
			Patcher.INSTANCE.cancel();
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
