package com.meldelix.sdk.patch.model;

import com.meldelix.sdk.patch.util.ByteUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ZFP file object to store the data and chunk sizes from a zfp file
 */
public class ZFPFile {
	// how many bytes represent the file length
	private static final int FILELENGTH_SIZE = 8;
	// how many bytes represent the block size
	private static final int BLOCKSIZE_SIZE = 2;
	// header size as written in zfp
	private static final int HEADER_SIZE = 10;
	// how many bytes count towards the checksum (adler and md5 count as one)
	private static final int CHECKSUM_SIZE = 20;
	
	// raw byte array from the file representing the chunks
	private byte[] mData;
	// the chunk size
	private int mBlockSize; 
	// the length of the file, where to stop reading
	private int mFileSize;			
	
	/***
	 * ZFPFile object created from the raw file bytes
	 * @param data raw bytes from the file which represent the file chunks
	 */
	public ZFPFile(byte[] data) throws Exception{
		setData(data);
	}
	
	public void setData(byte[] data) throws Exception {
		mData = data;
		// Layout is a 10-byte header (2-byte block size, 8-byte file length) followed by 20-byte
		// records of 4-byte Adler and 16-byte MD5; e.g. 50 bytes gives 2 records.
		if (mData == null || (mData.length - HEADER_SIZE) % CHECKSUM_SIZE != 0)
		{
			throw new Exception("Invalid file size");
		}
		
		mBlockSize = (int)ByteUtil.getLongFromBytes(data, 0, BLOCKSIZE_SIZE);
		// The 8-byte length is narrowed to int, so lengths above Integer.MAX_VALUE do not fit.
		mFileSize = (int)ByteUtil.getLongFromBytes(data, BLOCKSIZE_SIZE, FILELENGTH_SIZE);
	}
	
	public int getBlockSize() {
		return mBlockSize;
	}
	
	public int getFileLength() {
		return mFileSize;
	}
	
	public int getChecksumCount() {
		if (mData == null)
		{
			return 0;
		}
		
		return (mData.length - 10) / CHECKSUM_SIZE;
	}
	
	/***
	 * Gets the checksums from the raw byte array from the zfp
	 * @return Map of AdlerChecksums to a Map of MD5Checksums and their block indices
	 */
	public HashMap<AdlerChecksum, HashMap<MD5Checksum, List<Integer>>> getChecksums(){
		HashMap<AdlerChecksum, HashMap<MD5Checksum, List<Integer>>> result = new HashMap<AdlerChecksum, HashMap<MD5Checksum,List<Integer>>>();
		AdlerChecksum adler;
		MD5Checksum md5;
		HashMap<MD5Checksum, List<Integer>> adlerLookup;
		int index = 0;
		if (mData != null)
		{
			// Records sharing an Adler value are grouped under it; the MD5 then picks the block,
			// and index is the block number in file order.
			for (int i = HEADER_SIZE; i < mData.length; i += CHECKSUM_SIZE)
			{
				adler = new AdlerChecksum(mData, i);
				md5 = new MD5Checksum(mData, i + AdlerChecksum.ADLER_SIZE);
				
				adlerLookup = result.get(adler);
				if (adlerLookup == null)
				{
					adlerLookup = new HashMap<MD5Checksum, List<Integer>>();
					result.put(adler, adlerLookup);
				}
				
				// Identical blocks share one Adler and MD5 pair, which keeps each of their indices.
				if (!adlerLookup.containsKey(md5))
				{
					adlerLookup.put(md5, new ArrayList<Integer>());
				}
				adlerLookup.get(md5).add(new Integer(index++));
			}
		}
		
		return result;
	}
}
