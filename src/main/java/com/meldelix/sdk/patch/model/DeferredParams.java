/*
 * Bundles a folder name, a map of completed PatcherFile objects keyed by string, and a list of
 * ready PatcherFile objects into one SerializableObject whose serialization hooks do nothing.
 */
package com.meldelix.sdk.patch.model;

import com.meldelix.core.localstorage.fileaccess.SerializableObject;

import java.util.List;
import java.util.Map;

public class DeferredParams extends SerializableObject {
	
	private static final long serialVersionUID = 115769465013737996L;
	private final String mFolder;
	private final Map<String, PatcherFile> mCompleteFiles;
	private final List<PatcherFile> mReadyFiles;
	
	/**
	 * The given map and list are stored as they are, not copied, so later changes the caller makes
	 * to them show through the getters.
	 */
	public DeferredParams(String folder, Map<String, PatcherFile> completeFiles, List<PatcherFile> readyFiles) {
		mFolder = folder;
		mCompleteFiles = completeFiles;
		mReadyFiles = readyFiles;
	}

	public String getFolder() {
		return mFolder;
	}

	public Map<String, PatcherFile> getCompleteFiles() {
		return mCompleteFiles;
	}

	public List<PatcherFile> getReadyFiles() {
		return mReadyFiles;
	}
	
	@Override
	public void preSerialize() {
	}

	@Override
	public void postInflation() {
	}
}
