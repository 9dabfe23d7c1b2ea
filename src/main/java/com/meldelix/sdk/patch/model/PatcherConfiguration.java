/*
 * Holds the three roots that PatcherFile builds paths from: the TOC URL, the base server assets
 * URL and the base client file system path.
 */
package com.meldelix.sdk.patch.model;

import com.meldelix.core.localstorage.fileaccess.SerializableObject;
import com.meldelix.sdk.patch.util.PatcherUtil;

public class PatcherConfiguration extends SerializableObject {

	private static final long serialVersionUID = 1L;
	
	private String mTOCURL;
	private String mBaseServerAssetsURL;
	private String mBaseClientFileSystemPath;
	
	@Override
	public void preSerialize() {}

	@Override
	public void postInflation() {}
	
	public String getTOCURL() {
		return mTOCURL;
	}
	/**
	 * Stored unchanged because PatcherFile uses the whole URL as the root TOC's server path and
	 * compares its file part with file names.
	 */
	public void setTOCURL(String aTOCURL) {
		this.mTOCURL = aTOCURL;
	}
	public String getBaseServerAssetsURL() {
		return mBaseServerAssetsURL;
	}
	public void setBaseServerAssetsURL(String aBaseServerAssetsURL) {
		// Passed through PatcherUtil's suffix helper because PatcherFile.getServerPath appends
		// file names straight onto this base.
		this.mBaseServerAssetsURL = PatcherUtil.ensureFolderDelimiterSuffix(aBaseServerAssetsURL);
	}
	public String getBaseClientFileSystemPath() {
		return mBaseClientFileSystemPath;
	}
	public void setBaseClientFileSystemPath(String aBaseClientFileSystemPath) {
		// The local base gets both the prefix and the suffix helper, since getLocalPath and
		// getLocalFolder concatenate names directly after it.
		aBaseClientFileSystemPath = PatcherUtil.ensureFolderDelimiterPrefix(aBaseClientFileSystemPath);
		aBaseClientFileSystemPath = PatcherUtil.ensureFolderDelimiterSuffix(aBaseClientFileSystemPath);
		this.mBaseClientFileSystemPath = aBaseClientFileSystemPath;
	}
}
