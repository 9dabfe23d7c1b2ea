package com.meldelix.sdk.patch.model;

import com.meldelix.sdk.patch.util.ByteUtil;

/**
 * Data object to represent an md5 checksum
 * Represents 2 longs in a 16 byte section of memory
 */
public class MD5Checksum {
	public static final int MD5_SIZE = 16;
	private static final int HIGH_SIZE = 8;
	private static final int LOW_SIZE = 8;
	
	private long mHighBits;
	private long mLowBits;
	
	/***
	 * MD5Checksum constructor to create the checksum object from
	 * @param MD5Bytes Array to get values from
	 * @param offset Where in the array to start looking for the values
	 */
	public MD5Checksum(byte[] MD5Bytes, int offset){
		// Bytes 0..7 from offset form the high half, 8..15 the low half; the array must hold 16
		// bytes from offset.
		mHighBits = ByteUtil.getLongFromBytes(MD5Bytes, offset, HIGH_SIZE);
		mLowBits = ByteUtil.getLongFromBytes(MD5Bytes, offset + HIGH_SIZE, LOW_SIZE);
	}
	
	/**
	 * Will be false when obj is null
	 */
	@Override
	public boolean equals(Object obj){
		// you can only compare against other MD5 checksums
		if(!(obj instanceof MD5Checksum)){
			return false;
		}
		
		return ((((MD5Checksum)obj).mHighBits == this.mHighBits) && (((MD5Checksum)obj).mLowBits == this.mLowBits));
	}
	
	@Override
	public int hashCode(){
		// Uses only the low 64 bits; equal checksums always get the same hash since equals
		// compares both halves.
		return (int)mLowBits;
	}
	
	@Override
	public String toString(){
		return String.format("#%16X", mHighBits) + "," + String.format("#%16X", mLowBits);
	}
}
