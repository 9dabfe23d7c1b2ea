package com.meldelix.sdk.mobile.ane.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * <p>A null function is one which has no side effects.</p>
 */
public class NullFREFunction implements FREFunction {

    /**
     * {@inheritDoc}
     */
	@Override
	public FREObject call(FREContext context, FREObject[] arguments) {
		// Always returns null, which the runtime hands back to AS3 as a null result.
		return null;
	}
}
