package com.meldelix.sdk.patch.digest;

import com.meldelix.core.util.Log;

/**
 * AdlerHelper for generating a moving window Adler32 checksum
 * Supports a cheap way of adding and removing values to create a new checksum value
 */
public abstract class Adler32Helper {
	private final PatcherAdler32 mAdler;
	
	private final byte[] mBuffer;
	private int mIndex;
	
	public Adler32Helper(int bufferSize) throws Exception {
		mAdler = new PatcherAdler32();
		
		mBuffer = new byte[bufferSize];
		mIndex = 0;
		
		// The buffer must be filled before the first checksum, since the constructor sums its
		// whole contents.
		if (!initBuffer(mBuffer)) {
			Log.d("ADLER", "Failed to init");
			throw new Exception("Failed to init buffer");
		}
		
		mAdler.update(mBuffer);
	}
	
	/**
	 * abstract method to fill the buffer with its initial values
	 * @param buffer buffer to fill
	 * @return false if the buffer could not be filled
	 */
	public abstract boolean initBuffer(byte[] buffer);
	
	/**
	 * Rolls the window one byte: the byte leaving (the oldest, at mIndex) is removed before the
	 * new value is added, so the checksum always covers exactly bufferSize bytes.
	 */
	public int bump(int value) {
		mAdler.bump(mBuffer[mIndex]);
		final int adler = mAdler.update(value);
		
		mBuffer[mIndex] = (byte)value;
		++mIndex;
		// The buffer is circular; mIndex always points at the oldest byte, which is the next one
		// to leave.
		if (mIndex >= mBuffer.length) mIndex = 0;
		
		return adler;
	}
	
	public int getValue() {
		return mAdler.getValue();
	}
	
	public byte[] getBuffer() {
		return mBuffer;
	}
	
	public int getIndex() {
		return mIndex;
	}
	
	public int getLength() {
		// Bytes from mIndex to the end of the buffer; the oldest part of the window, which
		// precedes the bytes stored from index 0.
		return mBuffer.length - mIndex;
	}
}
