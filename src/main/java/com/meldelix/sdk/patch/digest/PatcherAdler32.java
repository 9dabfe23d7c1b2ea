/*
 * Keeps an Adler-32 sum over a sliding byte window: add folds each byte into A and B modulo 65521,
 * mSize counts the window's bytes, bump drops the oldest byte, and getValue packs B into the high
 * 16 bits above A.
 */
package com.meldelix.sdk.patch.digest;

/***********************************************************************************************
 * Rolling Adler32 checksum
 * 
 * Basic struct of Adler
 * A = 1
 * B = 0
 * for each byte:
 * 		A += byte
 *  	B += A
 ***********************************************************************************************/
public class PatcherAdler32 {

	private static final int MAX = 65521;
	private long mA;
	private long mB;
	private long mSize;
	
	public PatcherAdler32(){
		mA = 1;
		mB = 0;
		mSize = 0;
	}
	
	public int update(int value) {
		add(value);
		return getValue();
	}
	
	private void add(int value){
		mA = (mA + value) % MAX;
		mB = (mB + mA) % MAX;
		++mSize;
	}

	public int update(byte[] buf){
		if(buf != null){
			return update(buf, 0, buf.length);
		}
		else{
			return getValue();
		}
	}
	
	public int update(byte[] buf, int offset, int byteCount){
		if(buf != null){
			
			for(int i = offset, size = offset + byteCount; i < size; ++i){
				add(buf[i] & 0xFF);	
			}
		}
		return getValue();
	}
	
	public int bump(byte value) {
		int toRemove = value & 0xFF;
		
		// Adler32 has size as second var
		long bRemove = (toRemove * mSize) + 1;
		mA -= toRemove;
		mB -= bRemove % MAX;
		--mSize;

		// check signs
		if (mA < 0) mA += MAX;
		if (mB < 0) mB += MAX;
		
		return getValue();
	}
	
	public int getValue(){
		return (int)((mB << 16) + mA);
	}
}
