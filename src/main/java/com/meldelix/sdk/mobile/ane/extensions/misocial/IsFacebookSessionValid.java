/*
 * Reports synchronously whether a Facebook session is stored, returning a Boolean to the caller.
 */
package com.meldelix.sdk.mobile.ane.extensions.misocial;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/*
 * Returns true if Facebook user session is present, false if not. (Native)
 * 
 * Input params: none
 * Result: Boolean
 */
public class IsFacebookSessionValid implements FREFunction
{

	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs)
	{
		try
        {
    		UserSession session = UserSessionManager.getInstance(context.getActivity()).getSession(SocialUtil.SNID.Facebook);

    		// Only whether the session is non-null is tested here; nothing else about it is
    		// inspected.
    		FREObject returnVal = FREObject.newObject(session != null);
    		return returnVal;
        }
        catch( FREWrongThreadException e )
        {
        	Log.e(ZdkANEContext.TAG,e.getMessage(),e);
        }
        catch( IllegalStateException e )
        {
        	Log.e(ZdkANEContext.TAG,e.getMessage(),e);
        }
	    
	    // This is reached only after a caught exception, so the caller gets null here rather than
	    // false.
	    return null;

	}

}
