/*
 * Starts patching through Patcher.INSTANCE.patch(String) with the URL given in the first
 * ActionScript argument. A missing or non-string argument throws before patching starts, and the
 * exception is logged and null returned.
 */
package com.meldelix.sdk.mobile.ane.extensions.patcher;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.patch.Patcher;

public class StartPatchingWithTableOfContentsURL implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) {
		try {
			// patch against the given table of contents url
			String tableOfContentsURL = passedArgs[0].getAsString();
			Patcher.INSTANCE.patch(tableOfContentsURL);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
