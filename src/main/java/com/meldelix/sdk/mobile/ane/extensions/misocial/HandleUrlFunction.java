/*
 * Accepts a URL-handling call and returns null without reading any argument or doing any work.
 */
package com.meldelix.sdk.mobile.ane.extensions.misocial;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Does nothing on Android.
 */
public class HandleUrlFunction implements FREFunction
{

	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs)
	{
		return null;
	}

}
