/*
 * Writes the response stream to the patcher file's scratch path and tells the delegate the result:
 * onFileUpdated when the save returns true, onFileFailed when it returns false or throws. A
 * cancelled task makes no call.
 */
package com.meldelix.sdk.patch.task;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.util.PatcherUtil;

import java.io.InputStream;

public class FileSaveTask extends BaseTask {

	public FileSaveTask(InputStream entityStream, PatcherFile patcherFile,
			FileAccess fileAccessManager, PatcherDelegate delegate) {
		super(entityStream, patcherFile, fileAccessManager, delegate);
	}

	@Override
	public void run() {
		if (!isCancelled()) {
			try {
				if (!getFileAccessManager().saveToFile(getPatcherFile().getLocalScratchPath(), getEntityStream(), PatcherUtil.getFileType())) {
					getDelegate().onFileFailed(getPatcherFile());
				} else {
					getDelegate().onFileUpdated(getPatcherFile());
				}
			} catch (Exception e) {
				getDelegate().onFileFailed(getPatcherFile());
			}
		}
	}

}
