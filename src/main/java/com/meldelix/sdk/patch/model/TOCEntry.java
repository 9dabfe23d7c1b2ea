/*
 * Holds one table-of-contents row: priority, file size, md5 and the PatcherFile it describes;
 * TableOfContents.sortByPriority orders rows by ascending priority.
 */
package com.meldelix.sdk.patch.model;

public class TOCEntry {
	
	private int mPriority;
	private long mFileSize;
	private String mMd5;
	private PatcherFile mPatcherFile;
	
	public int getPriority() {
		return mPriority;
	}
	public void setPriority(int aPriority) {
		this.mPriority = aPriority;
	}
	
	/**
	 * Parses with Integer.parseInt; on null nothing changes, and on text such as "abc" the stack
	 * trace is printed and the previous priority stays.
	 */
	public void setPriority(String aPriority) {
		if (aPriority != null) {
			try {
				this.mPriority = Integer.parseInt(aPriority);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	public long getFileSize() {
		return mFileSize;
	}
	public void setFileSize(long aFileSize) {
		this.mFileSize = aFileSize;
	}
	
	/**
	 * Same rule as the priority setter, but parsed with Long.parseLong, so sizes beyond the int
	 * range are kept.
	 */
	public void setFileSize(String aFileSize) {
		if (aFileSize != null) {
			try {
				this.mFileSize = Long.parseLong(aFileSize);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	public String getMd5() {
		return mMd5;
	}
	public void setMd5(String aMd5) {
		this.mMd5 = aMd5;
	}

	public PatcherFile getPatcherFile() {
		return mPatcherFile;
	}

	public void setPatcherFile(PatcherFile aPatcherFile) {
		this.mPatcherFile = aPatcherFile;
	}
	
}
