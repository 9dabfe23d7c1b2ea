/*
 * Sets the leaderboard SNID from a string argument: the first argument is mapped to a
 * SocialUtil.SNID with getSNID and stored through the static Leaderboard.setSnid. Errors are only
 * logged, and call returns null.
 */
package com.meldelix.sdk.mobile.ane.extensions.leaderboard;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Leaderboard;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class Setup implements FREFunction {
	
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			context.getActivity().getApplicationContext();
			String sSnID = args[0].getAsString();
			
			SocialUtil.SNID snID = SocialUtil.SNID.getSNID(sSnID);
			Leaderboard.setSnid(snID);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		
		return null;
	}

}
