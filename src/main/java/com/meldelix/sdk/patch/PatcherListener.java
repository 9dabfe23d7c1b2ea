package com.meldelix.sdk.patch;

/**
 * Receives the Patcher's progress and results. Paths are local paths relative to the storage root,
 * e.g. "/patched/img/logo.png".
 */
public interface PatcherListener {

	/**
	 * Passes the current file together with the updated and total file counts.
	 */
	public void onPatchingProgressUpdate(String currentFile, int filesUpdated, int totalFiles);

	public void onPatcherFileReady(String localFile);

	/**
	 * Tells the listener of a file that could not be purged.
	 */
	public void onPurgeFailed(String localFile);

	public void onPatchingError(PatcherError error);

	public void onPatchingCopyFailed(String localFile);

	public void onPatchingComplete();

	public void onDeferredPatchApplied();

	public void onPatcherCancelled();
}
