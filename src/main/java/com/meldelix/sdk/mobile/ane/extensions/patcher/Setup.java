/*
 * Configures and starts the shared patcher from three URL strings. It binds the shared listener to
 * this FREContext, passes the URLs to Patcher.INSTANCE.setup, calls init with the application
 * context and that listener, and finally enables the external store. An exception at any step is
 * logged, and the later steps are skipped.
 */
package com.meldelix.sdk.mobile.ane.extensions.patcher;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.patch.Patcher;

public class Setup implements FREFunction {
	
	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) {
		try {
			String patcherURL   	    = passedArgs[0].getAsString();
			String filePatchURLPrefix   = passedArgs[1].getAsString();
			String rootBaseAssetsUrl 	= passedArgs[2].getAsString();
			
			// The listener gets the context before init hands it to the patcher, so events
			// reported during init have a context to go to.
			PatcherContext.getPatcherListener().setFreContext(context);
			
			Patcher.INSTANCE.setup(patcherURL, filePatchURLPrefix, rootBaseAssetsUrl);
			
			Patcher.INSTANCE.init(context.getActivity().getApplicationContext(), PatcherContext.getPatcherListener());
			Patcher.INSTANCE.setUseExternalStore(true);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		return null;
	}
}
