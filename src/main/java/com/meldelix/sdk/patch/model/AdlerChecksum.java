package com.meldelix.sdk.patch.model;

import com.meldelix.sdk.patch.util.ByteUtil;

/**
 * Data object to represent an adler checksum
 */
public class AdlerChecksum {
	public static final int ADLER_SIZE = 4;
	
	private int mAdler;
	
	private int mHash;
	
	/***
	 * Constructor set the value of this adler checksum. 
	 * @param adler
	 */
	public AdlerChecksum(int adler){
		setValue(adler);
	}
	
	public AdlerChecksum(byte[] adler, int offset){
		setValue(adler, offset);
	}
	
	public int getValue(){
		return mAdler;
	}
	
	public void setValue(int adler){
		mAdler = adler;
		generateHash();
	}
	
	/**
	 * Reads 4 bytes at offset; if the array is null or too short the previous value is left
	 * unchanged.
	 */
	public void setValue(byte[] adler, int offset){
		if(adler != null && adler.length >= offset + ADLER_SIZE){
			mAdler = (int)ByteUtil.getLongFromBytes(adler, offset, ADLER_SIZE);
			generateHash();
		}
	}
	
	/***
	 * generate the hash for this AdlerChecksum 
	 */
	private void generateHash(){
		// The hash is cached on every setValue so hashCode stays consistent with equals, which
		// compares only mAdler.
		mHash = new Integer(mAdler).hashCode();
	}
	
	/**
	 * Will be false when obj is null
	 */
	@Override
	public boolean equals(Object obj){
		// you can only compare against other AdlerChecksums
		if(obj instanceof AdlerChecksum){
			return (this.mAdler == ((AdlerChecksum)obj).getValue());
		}
		
		return false;
	}
	
	@Override
	public int hashCode(){
		return mHash;
	}
}
