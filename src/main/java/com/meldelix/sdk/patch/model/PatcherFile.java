/*
 * Describes one patchable file by a relative name plus the shared PatcherConfiguration and builds
 * its server URL, local path, local folder and scratch path from them. TableOfContents matches a
 * .zfp fingerprint to its raw file by comparing local paths after stripping ".zfp". With hashed
 * fetching on, the server name comes from the md5 and the original extension instead of the file
 * name.
 */
package com.meldelix.sdk.patch.model;

import com.meldelix.core.localstorage.fileaccess.SerializableObject;
import com.meldelix.sdk.patch.util.PatcherUtil;

public class PatcherFile extends SerializableObject {			
	private static final long serialVersionUID = -2923297270653889920L;
	/**
	 * Appended to the local path to give getLocalScratchPath, so the scratch file sits beside its
	 * target.
	 */
	public static final String SCRATCH_EXT = "._zfp";
	private static final String TOC_EXT = ".toc";
	private static final String ZFP_EXT = ".zfp";
	
	private String mFilename;
	private PatcherConfiguration mPatcherConfiguration;
	private PatcherFile mAssociatedPatcherFile;
	private boolean mIsFetchingHashedFiles;
	/**
	 * Used only by getServerPath when hashed fetching is on; the four-argument constructor is the
	 * only place it is set.
	 */
	private String mMd5;
	
	public PatcherFile(PatcherConfiguration aPatcherConfiguration, String aFilename, boolean aIsFetchingHashedFiles) {
		this(aPatcherConfiguration, aFilename, aIsFetchingHashedFiles, null);
	}
	
	public PatcherFile(PatcherConfiguration aPatcherConfiguration, String aFilename, boolean aIsFetchingHashedFiles, String aMd5) {
		this.mPatcherConfiguration = aPatcherConfiguration;
		this.mFilename = aFilename;
		this.mIsFetchingHashedFiles = aIsFetchingHashedFiles;
		this.mMd5 = aMd5;
	}
	
	public boolean isToc() {
		return this.isFileType(mFilename, TOC_EXT);
	}
	
	public boolean isFingerprint() {
		return this.isFileType(mFilename, ZFP_EXT);
	}

	/**
	 * The root TOC comes from the TOC URL, nested TOCs from the server assets URL like other files;
	 * with hashed fetching other files are named by md5
	 * plus the original extension, e.g. "abc123" + ".png".
	 */
	public String getServerPath() {
        String path;
        // Only a .toc file whose name equals the file part of the configured TOC URL counts as the
        // root TOC; every other .toc falls through to the assets URL.
        if (this.isToc() && mFilename.equals(PatcherUtil.getFile(mPatcherConfiguration.getTOCURL()))) {
            path = mPatcherConfiguration.getTOCURL();
        } else if (!this.mIsFetchingHashedFiles) {
            path = mPatcherConfiguration.getBaseServerAssetsURL() + mFilename;
        } else {
            String ext = this.getFileExtension();
            String md5FileName = this.mMd5 + ext;

            path = mPatcherConfiguration.getBaseServerAssetsURL() + md5FileName;
        }
        return path;
	}

    /**
     * Takes the text from the last dot on, so "data.tar.gz" gives ".gz" and a name with no dot
     * gives "".
     */
    public String getFileExtension() {
        String ext = "";
        int index = mFilename.lastIndexOf(".");
        if ( index >= 0 ) {
            ext = mFilename.substring(index);
        }
        return ext;
    }
	
	public String getLocalPath() {
		return (mPatcherConfiguration.getBaseClientFileSystemPath() + requireRelativeName(mFilename));
	}
	
    public String getLocalFolder() {
        String root = PatcherUtil.getRoot(requireRelativeName(mFilename));
        return (mPatcherConfiguration.getBaseClientFileSystemPath() + root);
    }

	/**
	 * Splits on forward and back slashes and throws if any segment is exactly "..", so "a/../b" is
	 * refused while "a..b" and a null name pass through unchanged.
	 */
	private static String requireRelativeName(String name) {
		if (name != null) {
			for (String segment : name.split("[/\\\\]")) {
				if (segment.equals("..")) {
					throw new IllegalArgumentException("Invalid file name: " + name);
				}
			}
		}
		return name;
	}

	public String getLocalScratchPath() {
		return getLocalPath() + SCRATCH_EXT;
	}
	
	public String getFileName() {
		return this.mFilename;
	}
	
	public PatcherConfiguration getPatcherConfiguration() {
		return this.mPatcherConfiguration;
	}
	
	public void setAssociatedPatcherFile(PatcherFile aAssociatedPatcherFile) {
	    this.mAssociatedPatcherFile = aAssociatedPatcherFile;
	}
	
	public PatcherFile getAssociatedPatcherFile() {
	    return this.mAssociatedPatcherFile;
	}
   
    @Override
	public void preSerialize() {}

	@Override
	public void postInflation() {}
		
	
	/**
	 * Only the file name is lowercased, so the lowercase extension constants also match names like
	 * "INDEX.TOC"; a null name or extension gives false.
	 */
	private boolean isFileType(String filename, String ext) {
		boolean result = false;
		if ((filename != null) && (ext != null)) {
			filename = filename.toLowerCase();
			result = filename.endsWith(ext);
		}
		return result;
	}
}
