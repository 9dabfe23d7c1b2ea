package com.meldelix.sdk.promotions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PromoRequest {

	/**
	 * The ordinal is handed to native code, so new types go at the end.
	 */
	public enum PromoRequestType {
		/**
		 * Ordinal 0. Any type added later must follow this one.
		 */
		GAMES_XPROMO
	}

	/**
	 * True when at least one installed activity can view the given URL; any single match is enough.
	 */
	public static boolean canAppHandlePlayUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Flags 0 asks for no extra match filtering. An empty result gives false.
		return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
	}
}
