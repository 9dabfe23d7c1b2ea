/*
 * Fills the extension's function map with the patcher operations, keyed by their ActionScript
 * names. Each name gets its own FREFunction instance, which forwards either to Patcher.INSTANCE or
 * to the listener from PatcherContext. Setup is the entry that binds the listener to the
 * FREContext and initializes the patcher.
 */
package com.meldelix.sdk.mobile.ane.extensions.patcher;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

public class PatcherFunctions
{
	/**
	 * Add Patcher specific functions to the function map.
	 */
	public static void addFunctions(Map<String, FREFunction> freFunctionMap) {
		// Setup binds the listener to the FREContext that the callbacks are later delivered
		// through, and it also passes the base URLs to the patcher.
		freFunctionMap.put("zpatcher_setup", new Setup());
		freFunctionMap.put("zpatcher_startPatching", new StartPatching());
		freFunctionMap.put("zpatcher_startPatchingWithTableOfContentsURL", new StartPatchingWithTableOfContentsURL());
		freFunctionMap.put("zpatcher_retryPatching", new RetryPatching());
		freFunctionMap.put("zpatcher_shouldRetryPatching", new ShouldRetryPatching());
		freFunctionMap.put("zpatcher_abortPatching", new AbortPatching());
		freFunctionMap.put("zpatcher_pausePatching", new PausePatching());
		freFunctionMap.put("zpatcher_resumePatching", new ResumePatching());
		freFunctionMap.put("zpatcher_isPaused", new IsPaused());
		freFunctionMap.put("zpatcher_purgePatcherFilesMatchingPatterns", new PurgePatcherFilesMatchingPatterns());
		freFunctionMap.put("zpatcher_canQueueRequests", new CanQueueRequests());
		freFunctionMap.put("zpatcher_setConcurrentThreads", new SetConcurrentThreads());
		// Both callback setters store an ActionScript callback id on the listener shared through
		// PatcherContext.
		freFunctionMap.put("zpatcher_setEventCallback", new SetEventCallback());
		freFunctionMap.put("zpatcher_setProgressCallback", new SetProgressCallback());
		
		// These two names resolve to NullFREFunction, so calls to them succeed but do nothing on
		// this platform.
		freFunctionMap.put("zpatcher_initialize", new NullFREFunction());
		freFunctionMap.put("zpatcher_purgeUnreferencedPatcherFiles", new NullFREFunction());
	}

}
