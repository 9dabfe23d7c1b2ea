package com.meldelix.sdk.patch;

import android.content.Context;

import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.net.request.simple.HttpGetRequest;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.patch.model.DeferredParams;
import com.meldelix.sdk.patch.model.PatcherConfiguration;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.PatcherRange;
import com.meldelix.sdk.patch.task.BaseTask;
import com.meldelix.sdk.patch.task.FileSaveTask;
import com.meldelix.sdk.patch.task.FpTask;
import com.meldelix.sdk.patch.task.TocTask;
import com.meldelix.sdk.patch.util.PatcherUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

/**
 * Singleton class/facade that provides the API surface for validating/downloading/updating assets
 */
public enum Patcher implements BaseTask.PatcherDelegate {

	INSTANCE;

	private static final String LOG_TAG = "Patcher";
	private static final int PATCH_BUFFER_SIZE = 1024;
	private static final int POOL_SIZE = 5;

    private static final String DEFERRED_PARAM_LOCATION = "/patch/deferred-items";
	private static final String PAUSED_TOC_LOCATION = "/patch/paused-toc";

	// The root/absolute path of the device storage
    private String mAbsoluteRoot;
	
	private PatcherHttpClient mClient;
	
	private PatcherFile mRootToc;

	private PatcherListener mListener;
	
	private Context mContext;

	private FileAccess mFileAccess;

	private Executor mThreadPool;
        
	private int mTotalEntries = 0;
	private int mProcessedEntries = 0;
    private int mFailedFileCount = 0;
    private int mConcurrentThreads = POOL_SIZE;
	
	// The complete list of files requested as part of patching/validation
	private final HashMap<String, PatcherFile> mCompleteFileList = new HashMap<String, PatcherFile>();

	// Files that have been updated/overwritten
	private final List<PatcherFile> mReadyFiles = new ArrayList<PatcherFile>();
	private final List<PatcherTask> mQueue = new ArrayList<PatcherTask>();
	
	// Executed "blocks" that are currently paused
	private final List<PatcherTask> mDeferredTaskQueue = new ArrayList<PatcherTask>();

	// Flag to dictate if we should block when threads become available
	private boolean mIsPaused = false;

	private int mNestedTocCount = 0;
	private boolean mIsCancelled = false;
	// Counts cancels, so that calls of an aborted patch can be told apart (see unlessCancelled)
	private int mCancelCount = 0;
	private boolean mAllOrNothing = false;
	private boolean mInProgress = false;
	private boolean mIsFetchingHashedFiles = false;
	private boolean mEnableFingerprinting = false;

	// Should we perform a deferred patch operation (i.e. do not copy/clean files until we are told to)
	private boolean mShouldDeferCleanUp = false;
	private boolean mCanDeferPatch = true;

	// Flag useful for determining if patching is occurring (i.e. copying of files is occurring)
	private boolean mIsPatchApplying = false;
	private boolean mUseExternalStore = false;
	private boolean mQueuesRequests = false;

    // configuation set as part of setup
	private PatcherConfiguration mPatcherConfiguration = new PatcherConfiguration();

	/**
	 * Sets up the patcher with the required context and listener for tracking progress
	 * 
	 * @param context
	 * @param listener
	 */
	public synchronized void init(Context context, PatcherListener listener) {

		// Only the first call with a non-null context takes effect. Later calls, including ones
		// with a different listener, are ignored.
		if (mContext == null) {
		
			if (context != null) {			
				mContext = context.getApplicationContext();
				// The pool size is read here, so setConcurrentThreads has an effect only if it is
				// called before init.
				mThreadPool = Executors.newFixedThreadPool(mConcurrentThreads);
				mFileAccess = LocalStorage.INSTANCE.getFileAccessManager();
				mFileAccess.init(mContext);
				mClient = new PatcherHttpClient(mContext);
				mListener = listener;
			} 
			else {
				Log.e(LOG_TAG, "Valid context is necessary for patching");
			}
		}
	}

	/***
	 * Sets up the configuration for how the patcher is going to operate with existing assets in the folder and
	 * where to update
	 *
	 * @param tocURLPath the absolute url path to the toc file to be patched
	 * @param clientFileSystemURLPath The path to the file system folder to update
	 */
	public synchronized void setup(String tocURLPath, String clientFileSystemURLPath) {
		setup(tocURLPath, clientFileSystemURLPath, PatcherUtil.getRoot(tocURLPath));
	}

    /***
     * Sets up the configuration for how the patcher is going to operate with existing assets in the folder and
     * where to update
     *
     * @param tocURLPath the absolute url path to the toc file to be patched
     * @param clientFileSystemURLPath The path to the file system folder to update
     * @param baseServerAssetsURLPath The path/url that all files entries are built from referencing the server asset root
     */
	public synchronized void setup(String tocURLPath, String clientFileSystemURLPath, String baseServerAssetsURLPath) {
		mPatcherConfiguration.setTOCURL(tocURLPath);
		mPatcherConfiguration.setBaseClientFileSystemPath(clientFileSystemURLPath);
		mPatcherConfiguration.setBaseServerAssetsURL(baseServerAssetsURLPath);
	}

	/**
	 * Optional setting to delay clean up file operations after patching
	 * 
	 * @param shouldDelay If set to false, patcher will clean up immediately after patching. defaults to false.
	 */
	public void setDeferredCleanUp(boolean shouldDelay) {
		mShouldDeferCleanUp = shouldDelay;
	}

	/**
	 * Optional setting will tell patcher to try to download file entries that are marked with a hash
	 * 
	 * @param isFetchingHashedFiles - default is false
	 */
	public void setFetchHashedFiles(boolean isFetchingHashedFiles) {
		mIsFetchingHashedFiles = isFetchingHashedFiles;
	}

	/**
	 * All or Nothing requires all TOC entries to be successfully patched before moving any files into place in the local folder
	 *
	 * @param allOrNothing Boolean dictating if all files should be cached into the scratch space before being copied into the file system
	 */
	public synchronized void setAllOrNothing(boolean allOrNothing) {
		mAllOrNothing = allOrNothing;
	}

	/**
	 * Boolean value dictating if fingerpringing support should be enabled or not. defaults to false.
	 *
	 * @return
	 */
	public boolean isEnableFingerprinting() {
		return mEnableFingerprinting;
	}

	/**
	 * Boolean value dictating if fingerpringing support should be enabled or not. defaults to false.
	 * @param enableFingerprinting
	 */
	public void setEnableFingerprinting(boolean enableFingerprinting) {
		this.mEnableFingerprinting = enableFingerprinting;
	}

	/**
	 * Boolean value dictating if external store should be enabled or not. defaults to false.
	 * @return
	 */
	public boolean isUseExternalStore() {
		return mUseExternalStore;
	}

	/**
	 * Boolean value dictating if external store should be enabled or not. defaults to false.
	 * @param useExternalStore
	 */
	public void setUseExternalStore(boolean useExternalStore) {
		this.mUseExternalStore = useExternalStore;
	}

    /***
     * Used to determine if http request calls should be automatically queued on background thread for execution
     * @return
     */
    public boolean isQueuesRequests() {
        return mQueuesRequests;
    }

    /***
     * Patcher queues requests for execution on a background thread automatically. This setting is opt in and defaults to false
     * @param queuesRequests
     */
    public void setQueuesRequests(boolean queuesRequests) {
        this.mQueuesRequests = queuesRequests;
    }

	/**
	 * Gets the Max number of concurrent threads used for downloading files.
	 * On some devices, it may help to reduce this value
	 *
	 * @return Integer value indicating max number of concurrent threads/files downloading at one time
	 */
	public int getConcurrentThreads() {
		return mConcurrentThreads;
	}

	/**
	 * Sets the Max number of concurrent threads used for downloading files
	 * On some devices, it may help to reduce this value
	 *
	 * @param aConcurrentThreads the number of concurrent downloads/threads to have executing at one time
	 */
	public void setConcurrentThreads(int aConcurrentThreads) {
		this.mConcurrentThreads = aConcurrentThreads;
	}

	/**
	 * Resumes currently paused patch/validation (i.e. newly spawned Threads as a result of "and" condition will be processed)
	 */
	public synchronized void resume() {
		
		mIsPaused = false;
		
		// Process everything that's waiting
		for (PatcherTask aTask : mDeferredTaskQueue) {
			execute(aTask);
		}
		
		mDeferredTaskQueue.clear();
	}

	/**
	 * Pauses currently active patch/validation
	 */
	public synchronized void pause() {
		mIsPaused = true;
	}

	/**
	 * Cancels any active patch/validation and clears out any deferred or executing tasks
	 * 
	 */
	private synchronized void cancel(boolean notifyListener) {

		// Iterate over a copy since cancelling a task also removes it from the queue
		for (PatcherTask aTask : new ArrayList<PatcherTask>(mQueue)) {		
			aTask.cancel();
			mQueue.remove(aTask);
		}
		mDeferredTaskQueue.clear();
		mCancelCount++;
		
		reset();
		// Set after reset, which clears it; it stays set until the next patch begins
		mIsCancelled = true;
		
		if (mListener != null && notifyListener) {
			mListener.onPatcherCancelled();
		}
	}

	public synchronized void cancel() {
		cancel(true);
	}
	
	/**
	 * Wraps target so that its calls are dropped once a cancel has come after the wrap: a reply in
	 * flight or a task still running when a patch is aborted does nothing in the next patch
	 */
	@SuppressWarnings("unchecked")
	private synchronized <T> T unlessCancelled(Class<T> type, final T target) {
		final int cancelCount = mCancelCount;
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				synchronized (Patcher.this) {
					try {
						return (cancelCount == mCancelCount) ? method.invoke(target, args) : null;
					}
					catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}
			}
		});
	}

	private synchronized void incrementNestedTocCount() {
		mNestedTocCount++;
	}

	private synchronized void decrementNestedTocCount() {
		mNestedTocCount--;
	}

	private synchronized void addToTaskQueue(PatcherTask aTask) {
		mQueue.add(aTask);
	}

	private synchronized void removeFromTaskQueue(PatcherTask aTask) {
		mQueue.remove(aTask);
	}

	private synchronized void addToDeferredTaskQueue(PatcherTask aTask) {
		mDeferredTaskQueue.add(aTask);
	}

	private synchronized void removeFromDeferredTaskQueue(PatcherTask aTask) {
		mDeferredTaskQueue.remove(aTask);
	}

	private synchronized int getTotalEntries() {
		return mTotalEntries;
	}

	private synchronized void addTotalEntries(int count) {
		mTotalEntries += count;
	}

	private synchronized int getProcessedEntries() {
		return mProcessedEntries;
	}

	private synchronized void incrementProcessedEntries() {
		mProcessedEntries++;
	}

	private class Counter {
		private int count;
		private boolean failed;

		public Counter(int startingValue) {
			count = startingValue;
		}

		/** Ranges are answered on several threads, so each takes its own new value. */
		public synchronized int decrement() {
			return --count;
		}

		public int intValue() {
			return count;
		}

		/** True only the first time, so a file whose ranges fail counts as failed once. */
		public synchronized boolean fail() {
			boolean first = !failed;
			failed = true;
			return first;
		}
	}

	/**
	 * Verifies we have a proper context
	 * @return
	 */
	private boolean isInitialized() {
		
		boolean isInitted = true;
		
		if (mContext == null) {
			isInitted = false;
			Log.e(LOG_TAG, "Valid context is required for patching");
		}
		
		return isInitted;
	}

	@Override
	public synchronized void saveNestedToc(PatcherFile nestedTocFile, String contents) {

		if (isInitialized() && nestedTocFile != null && contents != null) {
			
			if (!mFileAccess.saveToFile(nestedTocFile.getLocalScratchPath(), contents, PatcherUtil.getFileType())) {
				Log.e(LOG_TAG, "Error saving file via delegate");
			}
			
			// Complete nested toc file write to disk
			decrementNestedTocCount();

			// On complete checks if nested toc count is zero. If so, copying, etc. will happen.
			checkComplete();
		}
	}

	@Override
	public synchronized void patchToc(final PatcherFile tocFile) {

		if (isInitialized() && mInProgress) {
		
			if (!tocFile.isToc()) {
				Log.d(LOG_TAG, "Not toc");
				notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_NOT_A_TOC_FILE, "Not a TOC file"));
				reset();
			}	
			else {
				
				// If this is the original TOC (i.e. root TOC)
				if (mRootToc == null) {
					mRootToc = tocFile;
					mCompleteFileList.clear();
					mReadyFiles.clear();
					
					// Start our count of how many total entries are processed by patching/validation
					mTotalEntries = 1;
					mProcessedEntries = 0;
					
					// The root TOC counts as one pending TOC. saveNestedToc decrements the count,
					// and incrementNestedTocCount adds one for each nested TOC fetched later.
					mNestedTocCount = 1;	// Start with seed value of 1
					mFailedFileCount = 0;
				}
				else {
					incrementNestedTocCount();
				}
	
				final String tocFileServerPath = tocFile.getServerPath();
	
				// Go fetch the toc info
				mClient.get(tocFileServerPath, new ResponseListener<HttpEntity>() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, HttpEntity content) {
						if (statusCode != HttpStatus.SC_OK) {
							Log.d(LOG_TAG, "not OK");
							notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_TOC_DOWNLOAD_FAILED, "TOC response code of " + statusCode));
							reset();
						}
						else if (content == null) {
							Log.d(LOG_TAG, "content null");
							notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_TOC_DOWNLOAD_FAILED, "TOC content is null"));
							reset();
						}
						else {
							
							try {
								final PatcherTask aTask = new PatcherTask(new TocTask(EntityUtils.toByteArray(content), tocFile, mFileAccess, unlessCancelled(BaseTask.PatcherDelegate.class, Patcher.this), mIsFetchingHashedFiles, mEnableFingerprinting));
								execute(aTask);
							}
							catch (IllegalStateException e) {
								Log.e(LOG_TAG, "Illegal state on response stream: " + e.getMessage());
								notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_TOC_DOWNLOAD_FAILED, "TOC content unreadable"));
								reset();
							}
							catch (IOException e) {
								Log.e(LOG_TAG, "IOException on response stream: " + e.getMessage());
								notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_TOC_DOWNLOAD_FAILED, "TOC content unreadable"));
								reset();
							}
						}
					}
					
					@Override
					public void onError(int statusCode, String errorLogInfo, HttpEntity errorContent) {
				
						Log.d(LOG_TAG, "toc error");
						notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_TOC_DOWNLOAD_FAILED, "HTTP error " + statusCode));
						reset();
					}
				});
			}
		}
	}

	/**
	 * Patch the local client filesystem based on the toc located at tocURL. All updates based on TOC content
     * will be relative to the directory where the toc is located.
	 *
	 * @param tocURL The location of the root TOC used in patching
	 * @return - Returns true if patching it began successfully, false if not (i.e. inProgress or bad data/ not initialized)
	 */
	public synchronized boolean patch(String tocURL) {

        mPatcherConfiguration.setTOCURL(tocURL);

		return patch();
	}

	/**
	 * Patch the local client filesystem based on the toc located at tocURL. Updates will be relative to the path specified by destinationFolder.
	 * All content in destinationFolder will be "patched" based on tag/md5 entries in the TOC. If there is content in destinationFolder, with the
	 * same relative path as specified in the TOC, a tag check will occur on that content (if tag if present). Otherwise, it will be downloaded to the
     * scratch folder before being moved
	 *
	 * @param tocURL The location of the root TOC used in patching
	 * @param clientFileSystemFolder The app's filesystem that will be patched. "destination folder"
	 * @return - Returns true if patching it began successfully, false if not (i.e. inProgress or bad data/ not initialized).
	 *
	 */
	public synchronized boolean patch(String tocURL, String clientFileSystemFolder) {

        String baseServerAssetsRoot = PatcherUtil.getRoot(tocURL);
        mPatcherConfiguration.setTOCURL(tocURL);
        mPatcherConfiguration.setBaseClientFileSystemPath(clientFileSystemFolder);

        // The server assets url is derived from the toc url root
        mPatcherConfiguration.setBaseServerAssetsURL(baseServerAssetsRoot);

        return patch();
	}

    /***
     * Patch the local client filesystem based on the setup of the patcher singleton.
     *
     * @return
     */
    public synchronized boolean patch() {

        boolean didBeginPatch = false;

        if (isInitialized() && !mInProgress) {

            if (mPatcherConfiguration.getTOCURL() == null || mPatcherConfiguration.getBaseClientFileSystemPath() == null || mPatcherConfiguration.getBaseServerAssetsURL() == null) {
                Log.e(LOG_TAG, "Could not begin patching, url and/or destingation folder is null");
            }
            else {
                mInProgress = true;
                mIsCancelled = false;

                // Assumes a relative path only
                String relativeTocPath = PatcherUtil.getFile(mPatcherConfiguration.getTOCURL());
                PatcherFile rootToc = new PatcherFile(mPatcherConfiguration, relativeTocPath, false);

                didBeginPatch = true;
                patchToc(rootToc);
            }
        }
        else {
            Log.e(LOG_TAG, "patcher uninitialized or patch in-progress or patch is paused");
        }

        return didBeginPatch;
    }

	/**
	 * Indicates if patcher has files that are still out of date or missing
     *
     * Only valid after a patch or patch attempt has been made
	 *
	 * @return - true if files failed during the last patch, false otherwise or while patching is in progress.
	 */
	public synchronized boolean shouldRetryPatching() {

        boolean shouldRetry = false;

        if (!mInProgress) {
		    // A retry is suggested only when no patch is running. The failure count is reset only
		    // when a new root TOC starts.
		    shouldRetry = mFailedFileCount != 0;
        }

        return shouldRetry;
	}

	/**
	 * Attempts to patch again the rootTOC and retry any files that were previously not successful
     *
     * Only valid after a patch or patch attempt has been made
	 *
	 * @return - true if it it began patching, false if patching could not be attempted
	 */
	public synchronized boolean retryPatching() {

		boolean didBeginPatching = false;

		if (shouldRetryPatching()) {
			didBeginPatching = patch();
		}

		return didBeginPatching;
	}

	/**
	 * Indicates if patcher is currently paused
	 * 
	 * @return
	 */
	public synchronized boolean isPaused() {
		return mIsPaused;
	}

	/**
	 * Purges files found in the client file system folder that were *not* updated/referenced/pulled in as a result of a patch operation
	 *
     * Only valid after a patch or patch attempt has been made
     *
	 * This is mostly helpful for anyone using the "All or Nothing" patching option and wants to remove those files from the client file system folder
	 * that were not cached during patching.
	 */
	public synchronized void purgeUnreferencedPatcherFiles() {

		if (!mInProgress && mCompleteFileList != null && mFileAccess != null) {
            Set<String> completedPatcherFiles = mCompleteFileList.keySet();
			String baseClientFileSystemPath = mPatcherConfiguration.getBaseClientFileSystemPath();

			if (baseClientFileSystemPath != null) {

				File baseFileSystemRoot = mFileAccess.getFileObject(baseClientFileSystemPath, PatcherUtil.getFileType());

				if (baseFileSystemRoot.exists() && baseFileSystemRoot.isDirectory()) {

                    // We'll look at the possible directories inside the root (including the root)
                    List<String> enumeratedDirectoryPaths = new ArrayList<String>();
                    enumeratedDirectoryPaths.add(baseFileSystemRoot.getAbsolutePath());
                    enumeratedDirectoryPaths.addAll(PatcherUtil.enumerateDirectories(baseClientFileSystemPath));

                    for (String enumeratedDirectoryPath : enumeratedDirectoryPaths) {

                        // Get a listing of all the files in each directory
                        List<String> enumeratedFiles = PatcherUtil.enumerateFiles(enumeratedDirectoryPath);

                        for (String enumeratedFile : enumeratedFiles) {

                            // Files that were referenced or failed in the last run are kept. Every
                            // other file under the client folder is deleted.
                            if (!completedPatcherFiles.contains(enumeratedFile)) {

                                // The key names are built to include the base file system root (i.e. absolute root + root)
                                // in the case we are looking at a directory that is not the root, we have to re-element the base path
                                String filePathToDelete = baseClientFileSystemPath + PatcherUtil.getPathRelativeTo(enumeratedFile, baseFileSystemRoot.getAbsolutePath());

                                if (!mFileAccess.delete(filePathToDelete, PatcherUtil.getFileType(), true)) {
                                    mListener.onPurgeFailed(filePathToDelete);
                                }
                            }
                        }
                    }
				}
			}			
		}
	}

	@Override
	public void fetch(String url, final PatcherFile file) {
		if (isInitialized()) {
			Log.i(LOG_TAG, "Fetching file: " + url);
			mClient.get(url, new ResponseListener<HttpEntity>() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, HttpEntity content) {
					try {
						final PatcherTask aTask = new PatcherTask(new FileSaveTask(content.getContent(), file, mFileAccess, unlessCancelled(BaseTask.PatcherDelegate.class, Patcher.this)));
						execute(aTask);
					} 
					catch (Exception e1) {
						onFileFailed(file);
					}
				}
				
				@Override
				public void onError(int statusCode, String errorLogInfo, HttpEntity errorContent) {
					onFileFailed(file);
				}
			});
		}
	}

	@Override
	public void fetchRange(final PatcherFile fingerprintFile, List<PatcherRange> ranges, final RandomAccessFile scratchFile) {

		if (isInitialized()) {

			// If there are opportunities to compress byte rages, let's do so before making the requests
			ranges = mergeRanges(ranges);

			final PatcherFile fingerprintedFile = fingerprintFile.getAssociatedPatcherFile();
			// This counter is shared by every range callback of this file. The file counts as
			// updated, and the scratch file is closed, only after the last range has been written;
			// the first range that fails fails the file.
			final Counter requestsRemaining = new Counter(ranges.size());

			for (final PatcherRange range : ranges) {
				final long start = range.getFrom();
				Log.i(LOG_TAG, fingerprintedFile.getFileName() + ": " + range.getFrom() + " to " + range.getTo());

				mClient.getRange(fingerprintedFile.getServerPath(), range, new ResponseListener<HttpEntity>() {
					
					@Override
					public void onError(int statusCode, String errorLogInfo, HttpEntity errorContent) {
						if (requestsRemaining.fail()) {
							onFileFailed(fingerprintFile);
						}
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, HttpEntity content) {
						
						InputStream is = null;
						
						try {
							// Each response is written at its own start offset, so range responses
							// may arrive in any order, and on several threads at once.
							synchronized (scratchFile) {
								scratchFile.seek(start);
								byte[] buffer = new byte[PATCH_BUFFER_SIZE];
								is = content.getContent();
								int readAmount = -1;
								while ((readAmount = is.read(buffer)) > 0) {
									scratchFile.write(buffer, 0, readAmount);
								}
							}

				        	if (requestsRemaining.decrement() <= 0) {
				            	onFileUpdated(fingerprintFile);
							}
						}
						catch (Exception e) {
							if (requestsRemaining.fail()) {
								onFileFailed(fingerprintFile);
							}
						}
						finally {
							
							if (is != null) {
								try {
									is.close();
								} catch (IOException e) {
									Log.e(LOG_TAG, "IO Exception closing inputstream on fetch range: " + e.getMessage());
								}
							}
							
							// The scratch file is closed only after the final range. If it were
							// closed earlier, the writes of the remaining ranges would fail.
							if (requestsRemaining.intValue() <= 0) {
								
								try {
									scratchFile.close();
								} catch (IOException e) {
									Log.e(LOG_TAG, "IO Exception closing scratch file on fetch range: " + e.getMessage());
								}
							}
						}
					}
				});
			}
		}
	}

	@Override
	public void processFingerprint(final PatcherFile fingerprintFile) {
		
		if (isInitialized()) {
			
			// The file that we need to base fingerprinted changes on
			final PatcherFile fingerprintedFile = fingerprintFile.getAssociatedPatcherFile();
			
			// Go get the fingerprint data
			mClient.get(fingerprintFile.getServerPath(), new ResponseListener<HttpEntity>() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, HttpEntity content) {
					
					try {
						// Process the fingerprint
						final PatcherTask aTask = new PatcherTask(new FpTask(EntityUtils.toByteArray(content), fingerprintedFile, mFileAccess, unlessCancelled(BaseTask.PatcherDelegate.class, Patcher.this)));
						execute(aTask);
					}
					catch (Exception e) {						
						// Let's try the whole file if we have errors processing the fingerprint
						fetch(fingerprintedFile.getServerPath(), fingerprintFile);
					}
				}
				
				@Override
				public void onError(int statusCode, String errorLogInfo, HttpEntity errorContent) {
					// Let's try the whole file if we're having problems fetching the fingerprint
					fetch(fingerprintedFile.getServerPath(), fingerprintFile);
				}
			});
		}
	}

	/**
	 * Returns a new, sorted list of non-overlapping ranges and leaves the input list unchanged. An
	 * empty input gives an empty result.
	 */
	public List<PatcherRange> mergeRanges (List<PatcherRange> ranges) {

		 List<PatcherRange> results = new ArrayList<PatcherRange>(ranges);

		Comparator<PatcherRange> c= new Comparator<PatcherRange>() {

			@Override
			public int compare(PatcherRange range1, PatcherRange range2) {

				int value = 0;
				long from1 = range1.getFrom();
				long from2 = range2.getFrom();

				if (from1 == from2) {
					long to1 = range1.getTo();
					long to2 = range2.getTo();

					if (to1 == to2) {
						value = 0;
					} else {
						value = to1 < to2 ? -1 : 1;
					}
				}
				else {
					value = from1 < from2 ? -1 : 1;
				}

				return value;
			}
		};

		List<PatcherRange> mergedRanges = new ArrayList<PatcherRange>();
		Collections.sort(results, c);

		PatcherRange currentRange = null;

		for (PatcherRange aRange : results) {

			if (currentRange == null) {
				currentRange = new PatcherRange(aRange.getFrom(), aRange.getTo());
				mergedRanges.add(currentRange);
			} else {

				// The list is sorted by start and then by end, so a range starting inside the
				// current one can only extend its end. For example, [0-9] and [5-20] become
				// [0-20].
				if (currentRange.contains(aRange.getFrom())) {
					if (!currentRange.contains(aRange.getTo())) {
						currentRange.setTo(aRange.getTo());
					}
				} else if (currentRange.getTo() + 1 == aRange.getFrom()) {
					currentRange.setTo(aRange.getTo());
				} else {
					currentRange = new PatcherRange(aRange.getFrom(), aRange.getTo());
					mergedRanges.add(currentRange);
				}
			}
		}

		return mergedRanges;
	}

	/**
	 * Executes a task, or defers it if we are currently paused
	 * @param aTask
	 */
	private void execute(PatcherTask aTask) {

        // Work that arrives after a cancel (e.g. an in-flight download) is dropped
		if (mIsCancelled) {
			aTask.cancel();
		}
        // If we're paused, let's store this has a deferred task to be executed later
		else if (mIsPaused) {
			addToDeferredTaskQueue(aTask);
		}
		else {
			addToTaskQueue(aTask);
			// If init has not created the pool, the task is queued but never runs.
			if (mThreadPool != null) {
				mThreadPool.execute(aTask);
			}
		}
	}
	
	/**
	 * Notifies the listener of an error and cancels if all or nothing patching is set
	 * 
	 * @param error
	 */
	private void notifyPatcherError(PatcherError error) {
		
		if (mListener != null) {
			mListener.onPatchingError(error);
		}
		
		// Clean everything up and cancel if necessary
		if (mAllOrNothing) {
			cancel();
		}
	}

	private void notifyCopyFailed(PatcherFile sourcePatcherFile) {

		if (sourcePatcherFile != null) {

			// If we are a fingerprint we need to map to the file that is associated otherwise keep rolling with the file
			String destinationPath = (sourcePatcherFile.isFingerprint()) ? sourcePatcherFile.getAssociatedPatcherFile().getLocalPath() : sourcePatcherFile.getLocalPath();

			if (mListener != null) {
				mListener.onPatchingCopyFailed(destinationPath);
			}
		}
	}

	/**
	 * Copies files from one location to another
	 * 
	 * @param filePairs
	 */
	private void copyFiles(List<PatcherFile> filePairs) {
	
		if (filePairs != null && mFileAccess != null) {
			for (PatcherFile filePair : filePairs) {

				if (filePair.isFingerprint()) {
					filePair = filePair.getAssociatedPatcherFile();
				}

				Log.d(LOG_TAG, "Copy: " + filePair.getLocalScratchPath() + " -> " + filePair.getLocalPath());
				mFileAccess.moveFile(filePair.getLocalScratchPath(), filePair.getLocalPath(), true, PatcherUtil.getFileType());

				// Let's try and notify of failure if there is one
				File copiedFile = mFileAccess.getFileObject(filePair.getLocalPath(), PatcherUtil.getFileType());

				if (copiedFile == null || !copiedFile.exists()) {
					notifyCopyFailed(filePair);
				}
			}
		}
	}

    private boolean cleanDirectory(File dir, Map<String, PatcherFile> filesToKeep) {
	// Indicates the original passed in dir is empty
        boolean isEmptyDir = true;
        
        if (dir == null || filesToKeep == null) {
            // Treat this as if we are empty
            isEmptyDir = true;
        }
        else {

            File[] results = dir.listFiles();

            if (results == null) {
                isEmptyDir = true;
            }
            else {

                isEmptyDir = false;

                // Each item in the directory will be inspected separately
                for (File file : results) {
                    if (file.isDirectory()) {

                        // A directory that is not empty keeps its parent. If every child is
                        // deleted, the directory is deleted too and reported as empty.
                        if (cleanDirectory(file, filesToKeep)) {
                            isEmptyDir = false;
                        }
                    } else {
                        // Delete anything that didn't come out of the toc or that may have been changed
                        String filename = file.getPath();

                        // Each kept file is removed from the map once it is found. Whatever is
                        // left afterwards is reported in cleanUp as a failed copy.
                        PatcherFile pf = filesToKeep.get(file.getPath());

                        if (pf == null) {
                            file.delete();
                        }
                        else {
                            filesToKeep.remove(filename);

                            // If the directory contains things we wanted to keep, don't delete it
                            isEmptyDir = false;
                        }
                    }
                }
                
                // If the entire directory did not contain anything we care about, delete it as well
                if (isEmptyDir) {
                    dir.delete();
                }                
            }
        }

        return isEmptyDir;
    }

	/**
	 * In the event we've been cancelled, let's remove all the files in the scratch space
	 * 
	 * @param directory
	 */
	private void forceRemoveScratchFiles(File directory) {

		try {
			// Make sure it exists and is a directory
			if (directory != null && directory.isDirectory()) {
				File[] children = directory.listFiles();

				for (File child : children) {
					// Only remove the files ephemeral scratch files not all the files
					if (child.isFile()) {
						// Only files whose path contains "._zfp" are removed here. Other files in
						// the destination are left in place after a cancel.
						if (child.getAbsolutePath().toLowerCase().contains("._zfp")) {
							child.delete();
						}
					} else {
						forceRemoveScratchFiles(child);
					}
				}
			}
		} catch (SecurityException e) {
			Log.e(LOG_TAG, "Failed to recursively remove scratch files: " + e.getMessage());
		}
	}

    private void cleanUp(String destinationPath, Map<String, PatcherFile> filesToKeep) {


        if (destinationPath != null && mFileAccess != null) {

            File content = mFileAccess.getFileObject(destinationPath, PatcherUtil.getFileType());

            if (content != null && content.exists() && content.isDirectory()) {
                // If we've not been cancelled, proceed with the clean up
                if (!mIsCancelled) {
                    cleanDirectory(content, filesToKeep);

                    // If we have failed copies, we should try and re-report in the event a listener has been re-attached
                    for (PatcherFile retryPatcherFile : filesToKeep.values()) {
                        notifyCopyFailed(retryPatcherFile);
                    }
                }
                else {
                    forceRemoveScratchFiles(content);
                }

                // Remove any persisted patch clean up data
                mFileAccess.delete(DEFERRED_PARAM_LOCATION, PatcherUtil.getCacheType(), true);
            }
        }
    }

	/**
	 * Provides a common anchor/ absolute root to write files to, etc.
	 *
	 * @return the string representation of the absolute root of the device
	 */
	private synchronized String getAbsoluteRoot() {

		if (mAbsoluteRoot == null) {

			// Resolve the absolute path of slash once and cache it
			File absoluteRootFile = mFileAccess.getFileObject("/", PatcherUtil.getFileType());
			// The resolved root is cached for the process lifetime, and "/" is returned if it
			// cannot be resolved.
			mAbsoluteRoot = (absoluteRootFile != null) ? absoluteRootFile.getAbsolutePath() : null;
		}

        // Fall back to slash if the absolute root could not be resolved
        return (mAbsoluteRoot != null) ? mAbsoluteRoot : "/";
	}

	private synchronized void addToCompleteList(PatcherFile finishedFile) {
		if (finishedFile.isFingerprint()) {
			finishedFile = finishedFile.getAssociatedPatcherFile();
		}

		// Normalize the key to work across implementations
		mCompleteFileList.put(new File(getAbsoluteRoot() + finishedFile.getLocalPath()).getPath(), finishedFile);
	}

	private synchronized void addToReadyList(PatcherFile finishedFile) {
		mReadyFiles.add(finishedFile);
	}

	public synchronized List<PatcherFile> getReadyFiles() {
		return mReadyFiles;
	}

	private synchronized Map<String, PatcherFile> getCompleteFiles() {
		return mCompleteFileList;
	}


	@Override
	public void onFileFailed(PatcherFile file) {
		
		if (file != null) {
			
			// Failures are recorded against the file the fingerprint describes, so the complete
			// list and the listener see the real local path.
			if (file.isFingerprint()) {
				file = file.getAssociatedPatcherFile();
			}
		
			// Let's cache the location/details of the entries that failed
            mFailedFileCount++;

			addToCompleteList(file);
			
			incrementProcessedEntries();

			// With all-or-nothing set, a single failure stops the patch from being deferred, and
			// onTocComplete then cleans up at once.
			if (mCanDeferPatch && mAllOrNothing) {
				mCanDeferPatch = false;
			}

			String fileName = (file == null) ? "Unknown file" : file.getLocalPath();
			notifyPatcherError(new PatcherError(PatcherError.CODE.PROCESSING_ERROR, fileName));
			checkComplete();
		}
	}

	@Override
	public void onFileValidated(PatcherFile file) {
		
		// Indicates a file in the destination directory already matched a tag/md5 no update required
		if (file != null) {
			
			// Let's cache the location/details of entries
			addToCompleteList(file);

			notifyFileUpdate(file, false);
		}
	}

	@Override
	public void onFileUpdated(PatcherFile file) {
		
		// If a file has been downloaded and is ready to patch the destination, let's cache info
		if (file != null) {
		
			// Add to the ready files to be copied
			addToReadyList(file);
			
			// Let's cache the location/details of the entries
			addToCompleteList(file);

			notifyFileUpdate(file, true);
		}
	}

	@Override
	public void onEntriesFound(int entryCount) {
		// Let's track how many entries we found
		addTotalEntries(entryCount);
	}

	/**
	 * Event handler that is used to copy files from scratch to destination folders and clean up the scratch space
	 */
	@Override
	public synchronized void onTocComplete() {

		// Catch any errant calls
		if (mRootToc == null || !isInitialized()) {
			return;
		}
		
		// If we've not been cancelled then let's copy all entries that we have
		if (!mIsCancelled) {

            // Copying is skipped when clean up is deferred
			if (!mShouldDeferCleanUp) {
				copyFiles(getReadyFiles());
			}
		}
		else {
			// Clean up files we have cached that won't be copied
			mReadyFiles.clear();
		}

        // We need to do complete cleanup of directory on folder if
        // We were not set for deferred clean up or if it's deferred meant we can't complete it
        if (!mShouldDeferCleanUp || !mCanDeferPatch) {
            cleanUp(mRootToc.getLocalFolder(), getCompleteFiles());
        }
        else {
            // Write out the contents of this cache for deferred clean up items (all the files referenced from this root toc + folder it resides in)
            if (!mFileAccess.writeObject(DEFERRED_PARAM_LOCATION, new DeferredParams(mRootToc.getLocalFolder(), getCompleteFiles(), getReadyFiles()), PatcherUtil.getCacheType())) {
                Log.e(LOG_TAG, "Unable to persist clean up parameters for deferred patch operation");
            }
		}

		// Reset everything before notifying listener
		reset();

		// After all operations are complete let's clean up any residual persisted paused patch information
		mFileAccess.delete(PAUSED_TOC_LOCATION, PatcherUtil.getCacheType(), true);

		// Notify that we are done patching
		if (mListener != null) {
			mListener.onPatchingComplete();
		}
	}

	private synchronized void setPatchApplying(boolean isPatchApplying) {
		this.mIsPatchApplying = isPatchApplying;
	}

	/**
	 * Indicates if the patcher is currently applying a patch/copying files to the destination client file system folder
	 *
	 * @return Boolean value indicating if we are currently using IO to copy content
	 */
	public boolean isPatchApplying() {
		return mIsPatchApplying;
	}

	/**
	 * Performs a deferred patch attempt (copying of files and mandatory cleanup)
     *
     * Only valid if a patch attempt has been made with the deferred clean up option
	 */
	public synchronized void applyPatch() {

		if (isInitialized()) {

			// Check if we have any deferred clean up stuff to process
			DeferredParams lastPatch = (DeferredParams) mFileAccess.readObject(DEFERRED_PARAM_LOCATION, PatcherUtil.getCacheType());

			if (lastPatch != null) {
                setPatchApplying(true);
				copyFiles(lastPatch.getReadyFiles());
				cleanUp(lastPatch.getFolder(), lastPatch.getCompleteFiles());
                if (mListener != null) {
                    mListener.onDeferredPatchApplied();
                }
				setPatchApplying(false);
			}
		}
	}

	/**
	 * Only ?, * and . are translated. Any other regex metacharacter in a glob keeps its regex
	 * meaning. For example, "*.png" becomes ".*\.png".
	 */
	private String globToRegex(String glob) {

		StringBuilder sb = new StringBuilder();
		Character current;

		for (char c : glob.toCharArray()) {
			current = c;
			switch (current) {
				case '?':
					sb.append('.');
					break;
				case '.':
					sb.append("\\.");
					break;
				case '*':
					sb.append(".*");
					break;
				default:
					sb.append(current);
			}
		}

		return sb.toString();
	}

	/***
	 * Removes all files that meet the globs provided in assuming directory that the patcher is currently patching
	 *
	 * @param list
	 */
	public void purgePatchedFiles(List<String> list) {
		purgePatchedFiles(".", list);
	}

	/***
	 * Removes all files that meet the globs provided in target folder (and its sub dirs)
	 *
	 * @param targetFolder - relative path to target folder
	 * @param list
	 */
	public void purgePatchedFiles(String targetFolder, List<String> list) {

		if (!isInitialized() || targetFolder == null || list == null) {
			Log.e(LOG_TAG, "Patcher uninitialized OR purge request is missing target folder/globs");
			return;
		}

		File folder = mFileAccess.getFileObject(targetFolder, PatcherUtil.getFileType());

		if (folder == null || !folder.isDirectory()) {
			Log.e(LOG_TAG, "Target folder of purge is null or not a folder");
			return;
		}

        File [] result = folder.listFiles();

        if (result != null) {

            for (File item : result) {

                if (item != null) {
                    if (item.isDirectory()) {

                        // Ensure that any relative paths have there directory separator
                        String updatedPath = (targetFolder.endsWith("/")) ? targetFolder : targetFolder + "/";

                        // Recursively look through these directories to purge files that are there in those patches
                        purgePatchedFiles(updatedPath + item.getName(), list);
                    }
                    else {

                        // If any of the globs match, we'll take out the file item
                        for (String glob : list) {

                            if (item.getName().matches(globToRegex(glob))) {

                                if (!item.delete()) {
                                    Log.w(LOG_TAG, "Was unable to delete file on patcher purge request: " + item.getAbsolutePath());
                                }
                            }
                        }
                    }
                }
            }
        }
	}

	private synchronized void reset() {
		mInProgress = false;
		mRootToc = null;
		mIsCancelled = false;
        mCanDeferPatch = true;
	}

	private void notifyFileUpdate(PatcherFile file, boolean showProgress) {

		// Let's count the file and notify the listener that it is ready if we have one
		if (file != null) {

			// In the case we have a fingerprint, we'll send the associated patcher file
			if (file.isFingerprint()) {
				file = file.getAssociatedPatcherFile();
			}
			
			// Processed entries is used to track progress
			incrementProcessedEntries();

			if (mListener != null && showProgress) {
				mListener.onPatchingProgressUpdate(file.getLocalPath(), getProcessedEntries(), getTotalEntries());
			} else if (mListener != null) {
				mListener.onPatcherFileReady(file.getLocalPath());
			}
			
			// Once we have incremented we should see if we're all done
			checkComplete();
		}
	}

	private void checkComplete() {

		// In order for everything to be complete, we have to have no pending nested toc responses andour # processed entries must
		// be >= the total # of entries. We do not want to offer a fake progress report.
		if (mNestedTocCount == 0 && getProcessedEntries() >= getTotalEntries()) {
			onTocComplete();
		}
	}

	private class PatcherHttpClient extends BaseClient {
		
		public PatcherHttpClient(Context context) {
			super(context);
		}

		public void get(String url, ResponseListener<HttpEntity> responseHandler) {
			HttpGetRequest aRequest = new HttpGetRequest(url, unlessCancelled(ResponseListener.class, responseHandler));
            // When requests are not queued, they are marked to run immediately.
            aRequest.setIsImmediate(!mQueuesRequests);
			this.addRequestToQueue(aRequest);
		}
		
		public void getRange(String url, PatcherRange range, ResponseListener<HttpEntity> responseHandler) {
			Map<String, String> headers = new HashMap<String, String>();
			
			if (range != null) {
				headers.put("Range", constructRangeHeaderValue(range));
			}
			
			HttpGetRequest aRequest = new HttpGetRequest(url, headers, unlessCancelled(ResponseListener.class, responseHandler));
			// Unlike get(), range requests do not set the immediate flag, so mQueuesRequests has
			// no effect on them.
			this.addRequestToQueue(aRequest);
		}
		
		private String constructRangeHeaderValue(PatcherRange rangeHeader) {
			String strValue = null;
			
			if (rangeHeader == null) {
				strValue = null;
			}
			else {
				Formatter formatter = new Formatter();
				// This produces the HTTP Range header value with inclusive ends. For example, from
				// 0 to 1023 gives "bytes=0-1023".
				strValue = formatter.format("bytes=%d-%d", rangeHeader.getFrom(), rangeHeader.getTo()).toString();
			}
			
			return strValue;
		}

        @Override
        public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> requestList) {
            return requestList;
        }
	}

	public class PatcherTask extends FutureTask<Void> {

		private final BaseTask mTask;
		
		public PatcherTask(BaseTask aTask) {
			// Wraps the task so that it can run on the executor. When the future finishes, whether
			// it completed or was cancelled, done() removes it from the active queue.
			super(aTask, null);
			mTask = aTask;
		}
		
		public boolean cancel() {
			mTask.cancel();
			// The running thread is not interrupted. Stopping work is left to the wrapped task's
			// own cancel().
			return super.cancel(false);
		}

		@Override
		protected void done() {
			removeFromTaskQueue(this);
		}
		
		public BaseTask getBaseTask() {
			return mTask;
		}
	}
}
