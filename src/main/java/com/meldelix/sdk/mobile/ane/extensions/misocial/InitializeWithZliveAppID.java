/*
 * Passes the app id from the first argument, together with the context's activity, to
 * MiSocial.initialize, and returns null.
 */
package com.meldelix.sdk.mobile.ane.extensions.misocial;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class InitializeWithZliveAppID implements FREFunction
{

	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs)
	{
		try
        {
			
			// If the argument is missing or not a string, this throws; the error is logged and
			// initialize is not called.
			String zLiveAppId = passedArgs[0].getAsString();			
			MiSocial.initialize(context.getActivity(), zLiveAppId);
        }
        catch( Exception e )
        {
        	Log.e(ZdkANEContext.TAG,e.getMessage(),e);
        }
		
		return null;

	}

}
