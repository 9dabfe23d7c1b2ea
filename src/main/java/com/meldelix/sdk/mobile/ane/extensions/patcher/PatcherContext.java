/*
 * Holds the one ANEPatcherListener shared by Setup and both callback setters. It is created on the
 * first getPatcherListener call, so all of them configure the same instance.
 */
package com.meldelix.sdk.mobile.ane.extensions.patcher;

import com.meldelix.sdk.patcher.ANEPatcherListener;

public class PatcherContext {
	public static ANEPatcherListener s_patcherListener = null;

	public static ANEPatcherListener getPatcherListener() {
		if ( s_patcherListener == null ) {
			s_patcherListener = new ANEPatcherListener();
		}
		return s_patcherListener;
	}
}
