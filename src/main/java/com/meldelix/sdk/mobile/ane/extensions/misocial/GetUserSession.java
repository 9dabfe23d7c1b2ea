/*
 * Returns the stored session for a network synchronously as a JSON string with zid, userID,
 * authToken, authTokenExpiry and snID. The expiry comes from the session subclass that matches the
 * network. For any other network it is the string "null".
 */
package com.meldelix.sdk.mobile.ane.extensions.misocial;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Returns the user session for the indicated snid (Network Id).
 * 
 * Input params: snidString (String, Native)
 * Result: user session as a JSON string
 */
public class GetUserSession implements FREFunction
{

	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs)
	{
	    	try
	        {
	    		// Only the listed checked and state exceptions are caught below. A missing
	    		// argument or any other runtime exception propagates out of call instead of
	    		// returning null.
	    		String snidString = passedArgs[0].getAsString();
	    		
	    		SocialUtil.SNID snid = SocialUtil.SNID.getSNID(snidString);
	    		// A missing session returns null to the caller instead of reaching the reads below.
	    		UserSession session = UserSessionManager.getInstance(context.getActivity()).getSession(snid);
	    		if( session == null )
	    		{
	    			return null;
	    		}
	    		
	    		JSONObject json = new JSONObject();
	    		json.put("zid", session.mZid);
	    		json.put("userID", session.mUserId);
	    		json.put("authToken",session.mToken);
	    		// This default applies to networks other than Facebook and Anonymous. In the JSON
	    		// it appears as the text "null", not as a JSON null.
	    		String mExpires = "null";
	    		if( snid == SocialUtil.SNID.Facebook )
	    		{
	    			// The cast holds only if the manager stores a FacebookUserSession for this
	    			// network. A long such as 3600 becomes the string "3600".
	    			long expires = ((FacebookUserSession)session).mAccessTokenExpires;
	    			mExpires = String.valueOf(expires);
	    		}
	    		else if( snid == SocialUtil.SNID.Anonymous )
	    		{
	    			// Anonymous sessions already keep their expiry as a string, so it is used as
	    			// is.
	    			mExpires = ((AnonUserSession)session).mTokenExpires;
	    		}
	    		
    			json.put("authTokenExpiry", mExpires);
	    		json.put("snID", session.mSnId);

	    		FREObject returnVal = FREObject.newObject(json.toString());
	    		return returnVal;
	        }
	        catch( JSONException e )
	    	{
	    		Log.e(ZdkANEContext.TAG,e.getMessage(),e);
	    	}
	        catch( FREWrongThreadException e )
	        {
	        	Log.e(ZdkANEContext.TAG,e.getMessage(),e);
	        }
	        catch( IllegalStateException e )
	        {
	        	Log.e(ZdkANEContext.TAG,e.getMessage(),e);
	        }
	        catch( FRETypeMismatchException e )
	        {
	        	Log.e(ZdkANEContext.TAG,e.getMessage(),e);
	        }
	        catch( FREInvalidObjectException e )
	        {
	        	Log.e(ZdkANEContext.TAG,e.getMessage(),e);
	        }

	    
	    return null;

	}

}
