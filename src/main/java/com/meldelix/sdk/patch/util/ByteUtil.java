/*
 * Packs count bytes from data, starting at index from, into a long, most significant byte first.
 */
package com.meldelix.sdk.patch.util;

public class ByteUtil {

	public static long getLongFromBytes(byte[] data, int from, int count) {			
		long ret = 0;
		for(int i=0; i < count; i++)
		{
			ret  = (ret << 8) | (data[from + i] & 0xff);	
		}
		return ret;
	}
	
}
