package com.meldelix.sdk.patch.task;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.PatcherRange;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * A task to execute processing.
 */
public abstract class BaseTask implements Runnable {
	private static final String LOG_TAG = "BaseTask";
	
	/**
	 * The size of a patch block.
	 */
	protected static final int PATCH_BUFFER_SIZE = 1024;
	
	/**
	 * This callback defines action on a patcher file processor.
	 */
	public static interface PatcherDelegate {
		public void fetch(String serverPath, PatcherFile patcherFile);
		public void patchToc(PatcherFile patcherFile);
		public void fetchRange(PatcherFile patcherFile, List<PatcherRange> ranges, RandomAccessFile scratch);
		public void onTocComplete();
		public void processFingerprint(PatcherFile in);
		public void onEntriesFound(int n);
		public void onFileValidated(PatcherFile file);
		public void onFileUpdated(PatcherFile file);
		public void onFileFailed(PatcherFile file);
		public void saveNestedToc(PatcherFile file, String Data);
	}
	
	/**
	 * Exactly one of mEntityData and mEntityStream is set, depending on the constructor used; the
	 * other stays null.
	 */
	private final byte[] mEntityData;
	private final InputStream mEntityStream;
	private final PatcherFile mPatcherFile;
	private final FileAccess mFileAccessManager;
	private final PatcherDelegate mDelegate;
	
	/**
	 * Cancellation is only a flag; subclasses must poll isCancelled() between steps, nothing
	 * interrupts a running task.
	 */
	private boolean mIsCancelled = false;
	
	public BaseTask(byte[] entityBytes, PatcherFile patcherFile, FileAccess fileAccessManager, PatcherDelegate delegate) {
		this.mEntityData = entityBytes;
		this.mEntityStream = null;
		this.mPatcherFile = patcherFile;
		this.mFileAccessManager = fileAccessManager;
		this.mDelegate = delegate;
	}
	
	public BaseTask(InputStream entityStream, PatcherFile patcherFile, FileAccess fileAccessManager, PatcherDelegate delegate) {
		this.mEntityData = null;
		this.mEntityStream = entityStream;
		this.mPatcherFile = patcherFile;
		this.mFileAccessManager = fileAccessManager;
		this.mDelegate = delegate;
	}
	
	/**
	 * Get the file access manager.
	 * @return
	 */
	protected FileAccess getFileAccessManager() {
		return this.mFileAccessManager;
	}
	
	/**
	 * Byte[] containing data from the current request.
	 * @return
	 */
	protected byte[] getEntityData() {
		return this.mEntityData;
	}
	
	/**
	 * Data stream from the current request.
	 * @return
	 */
	protected InputStream getEntityStream() {
		return this.mEntityStream;
	}
	
	/**
	 * PatcherFile that created the network request.
	 * @return
	 */
	protected PatcherFile getPatcherFile() {
		return this.mPatcherFile;
	}
	
	/**
	 * Delegate to use for processing continuation.
	 * @return
	 */
	protected PatcherDelegate getDelegate() {
		// Logs but still returns null, so callers that do not check will throw a
		// NullPointerException.
		if (mDelegate == null) {
			Log.e(LOG_TAG, "Patcher base task delegate is null");
		}
		
		return this.mDelegate;
	}
	
	/**
	 * Check if this task has been cancelled
	 * @return
	 */
	protected boolean isCancelled() {
		return this.mIsCancelled;
	}
	
	/**
	 * Cancel this task (prevents from completing)
	 */
	public void cancel() {
		// The field is not volatile, so a cancel from another thread is not guaranteed to be seen
		// by a running task.
		this.mIsCancelled = true;
	}
}
