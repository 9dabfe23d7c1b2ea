/*
 * Forwards patcher events to the native extension host as JSON through Utilities.callCallback,
 * using a callback name and FRE context held in static fields. Progress updates go to
 * progressCallback, and every other event goes to eventCallback with an "event" string telling
 * them apart. The setters must run before events arrive, because while a callback name is null its
 * events are dropped silently. Because the fields are static, all instances share them and the
 * last setter call wins. Errors while building or sending a payload are logged, never thrown back
 * to the patcher.
 */
package com.meldelix.sdk.patcher;

import com.adobe.fre.FREContext;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.patch.PatcherError;
import com.meldelix.sdk.patch.PatcherListener;

import org.json.JSONObject;

public class ANEPatcherListener implements PatcherListener {
	
	/**
	 * Shared by every instance and passed unchanged to each callback call.
	 */
	public static FREContext freContext;
	/**
	 * Values written under the "event" key, so one eventCallback can tell the kinds of message
	 * apart.
	 */
	private static final String PATCHER_FILE_READY = "FILE_READY";
	private static final String PATCHER_PURGE_FAILED = "PURGE_FAILED";
	private static final String PATCHER_ERROR = "ERROR";
	private static final String PATCHER_COPY_FAILED = "COPY_FAILED";
	private static final String PATCHER_COMPLETED = "COMPLETED";
	private static final String PATCHER_APPLIED_DEFERRED = "DEFERRED_APPLIED";
	private static final String PATCHER_CANCELLED = "CANCELLED";
	
	/**
	 * Null until setEventCallback runs; while null, every non-progress event is discarded.
	 */
	public static String eventCallback = null;
	public static String progressCallback = null;
	
	/**
	 * Writes the static field, so the call affects every instance, not just this one.
	 */
	public void setEventCallback(String callback){
		eventCallback = callback;
	}
	
	public void setProgressCallback(String callback){
		progressCallback = callback;
	}
	
	public void setFreContext(FREContext context){
		freContext = context;
	}
	/**
	 * Sends currentFile, filesUpdated and totalFiles with no "event" key; for example, the third
	 * of ten files gives filesUpdated 3 and totalFiles 10.
	 */
	@Override
	public void onPatchingProgressUpdate(String currentFile, int filesUpdated,
			int totalFiles) {
		
		if(progressCallback != null){
			JSONObject json = new JSONObject();
			try{
			json.put("currentFile", currentFile);
			json.put("filesUpdated", filesUpdated);
			json.put("totalFiles", totalFiles);	
			
			// Any exception from put or from the call is caught below and logged under
			// ZdkANEContext.TAG, so a failed delivery never interrupts patching.
			Utilities.callCallback(freContext, progressCallback, json, 0, "");
			}catch(Exception e){
				Log.e(ZdkANEContext.TAG, e.getMessage(), e);
			}
		}
	}

	@Override
	public void onPatcherFileReady(String localFile) {
		
		if(eventCallback != null){
			JSONObject json = new JSONObject();
			try{
			json.put("localFile", localFile);
			json.put("event", PATCHER_FILE_READY);
			
			Utilities.callCallback(freContext, eventCallback, json, 0, "");
			}catch(Exception e){
				Log.e(ZdkANEContext.TAG, e.getMessage(), e);
			}
		}
	}

	@Override
	public void onPurgeFailed(String localFile) {
		
		if(eventCallback != null){
			JSONObject json = new JSONObject();
			try{
			json.put("localFile", localFile);
			json.put("event", PATCHER_PURGE_FAILED);
			
			Utilities.callCallback(freContext, eventCallback, json, 0, "");
			}catch(Exception e){
				Log.e(ZdkANEContext.TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Sends both the error code and the message; a null error throws inside the try and ends up
	 * logged rather than sent.
	 */
	@Override
	public void onPatchingError(PatcherError error) {
		
		if(eventCallback != null){
			JSONObject json = new JSONObject();
			try{
			json.put("error", error.getErrorCode());
			json.put("errorMessage", error.getMessage());
			json.put("event", PATCHER_ERROR);
			
			Utilities.callCallback(freContext, eventCallback, json, 0, "");
			}catch(Exception e){
				Log.e(ZdkANEContext.TAG, e.getMessage(), e);
			}
		}

	}

	@Override
	public void onPatchingCopyFailed(String localFile) {
		
		if(eventCallback != null){
			JSONObject json = new JSONObject();
			try{
			json.put("localFile", localFile);
			json.put("event", PATCHER_COPY_FAILED);
			
			Utilities.callCallback(freContext, eventCallback, json, 0, "");
			}catch(Exception e){
				Log.e(ZdkANEContext.TAG, e.getMessage(), e);
			}
		}

	}

	/**
	 * The payload holds only the event tag.
	 */
	@Override
	public void onPatchingComplete() {
		
		if(eventCallback != null){
			JSONObject json = new JSONObject();
			try{
			json.put("event", PATCHER_COMPLETED);
			
			Utilities.callCallback(freContext, eventCallback, json, 0, "");
			}catch(Exception e){
				Log.e(ZdkANEContext.TAG, e.getMessage(), e);
			}
		}

	}

	@Override
	public void onDeferredPatchApplied() {
		
		if(eventCallback != null){
			JSONObject json = new JSONObject();
			try{
			json.put("event", PATCHER_APPLIED_DEFERRED);
			
			Utilities.callCallback(freContext, eventCallback, json, 0, "");
			}catch(Exception e){
				Log.e(ZdkANEContext.TAG, e.getMessage(), e);
			}
		}

	}

	/**
	 * Like the other event methods, this sends nothing unless eventCallback has been set.
	 */
	@Override
	public void onPatcherCancelled() {
		
		if(eventCallback != null){
			JSONObject json = new JSONObject();
			try{
			json.put("event", PATCHER_CANCELLED);
			
			Utilities.callCallback(freContext, eventCallback, json, 0, "");
			}catch(Exception e){
				Log.e(ZdkANEContext.TAG, e.getMessage(), e);
			}
		}

	}

}
