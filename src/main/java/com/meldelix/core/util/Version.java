package com.meldelix.core.util;

import android.content.Context;

import com.meldelix.core.R;

/**
 * Contains version info for the SDK.
 *
 */
public final class Version {

	/**
	 * The version of the zga android sdk, read from the app resources.
	 *
	 * @param context The context used to read the resources.
	 * @return The version of the zga android sdk.
	 */
	public final static String zdkVersion(Context context) {
		// Read from app resources, so it reports the version string packaged with the app.
		return context.getResources().getString(R.string.version);
	}

}
