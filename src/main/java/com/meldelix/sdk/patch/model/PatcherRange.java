/*
 * Inclusive byte range: contains is true when from <= offset <= to, so 0 to 9 covers ten offsets;
 * if from exceeds to, nothing is contained.
 */
package com.meldelix.sdk.patch.model;

public class PatcherRange {
	
	private long mFrom = 0;
	private long mTo = 0;
	
	public PatcherRange(long from, long to) {
		this.mFrom = from;
		this.mTo = to;
	}
	public boolean contains(long byteOffset) {
		return (mFrom <= byteOffset) && (byteOffset <= mTo);
	}
	
	public long getFrom() {
		return this.mFrom;
	}
	public void setFrom(long aFrom) {
		this.mFrom = aFrom;
	}
	public long getTo() {
		return this.mTo;
	}
	public void setTo(long aTo) {
		this.mTo = aTo;
	}	
}
