/*
 * Rebuilds a file from a fingerprint by reusing blocks of the existing local copy and fetching
 * only the rest. run parses the fingerprint for block size, target length and checksum table,
 * sizes a scratch file, then slides a block-wide window over the local file. Each window matching
 * a table entry is copied to that block's offset and dropped from the table, so requestSegments
 * asks the delegate only for what is left.
 */
package com.meldelix.sdk.patch.task;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.patch.digest.Adler32Helper;
import com.meldelix.sdk.patch.model.AdlerChecksum;
import com.meldelix.sdk.patch.model.MD5Checksum;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.PatcherRange;
import com.meldelix.sdk.patch.model.ZFPFile;
import com.meldelix.sdk.patch.util.PatcherUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FpTask extends BaseTask {
	private static final String LOG_TAG = "FpTask";
	private static final String READ_WRITE_TO_FS = "rwd";
	private static final String MD5_DIGEST = "md5";
	
	/**
	 * Maps weak Adler checksum to MD5 to the destination block indexes with that content;
	 * lookupAdler removes indexes as they are filled and drops emptied maps.
	 */
	private HashMap<AdlerChecksum, HashMap<MD5Checksum, List<Integer>>> mChecksums;
	private File mLocalFile;
	
	private int mBlockSize;
	private int mDestSize;

	private RandomAccessFile mScratchFile;
	
	public FpTask(byte[] entityBytes, PatcherFile patcherFile,
			FileAccess fileAccessManager, PatcherDelegate delegate) {
		super(entityBytes, patcherFile, fileAccessManager, delegate);
	}

	/**
	 * Cancelling first makes run's later isCancelled checks return, so a parse failure ends with
	 * onFileFailed and no fallback fetch.
	 */
	private void notifyError(){
		cancel();
		getDelegate().onFileFailed(getPatcherFile());
	}
	
	/**
	 * Patching needs a local file with at least one full block, since the first window is filled
	 * from its first mBlockSize bytes.
	 */
	private boolean isValidForPatching(){
		boolean validFile=true;
		
		if((mLocalFile==null)||!mLocalFile.exists()){
			Log.d(LOG_TAG,"local file doesnt exist");
			validFile=false;
		}else{
			if(mLocalFile.length()<mBlockSize){
				Log.d(LOG_TAG,"local file < blocksize");
				validFile=false;
			}
		}
		
		return validFile;
	}
	
	/**
	 * Opened in rwd mode so content writes go straight to storage; resizing to the target length
	 * keeps every block offset seek inside the file.
	 */
	private void prepareScratch() throws IOException{
		File file=getFileAccessManager().getFileObject(getPatcherFile().getLocalScratchPath(),PatcherUtil.getFileType());
		
		mScratchFile=new RandomAccessFile(file,READ_WRITE_TO_FS);
		
		if(!file.exists() || file.length()!=mDestSize){
			mScratchFile.setLength(mDestSize);
		}
	}
	
	/**
	 * Digests the window in order: from the buffer's current index to its end, then the wrapped
	 * bytes at the front.
	 */
	private byte[] getMD5DigestFromAdlerHelper(Adler32Helper adler32Helper) throws NoSuchAlgorithmException{
		MessageDigest messageDigest=MessageDigest.getInstance(MD5_DIGEST);
   	int index=adler32Helper.getIndex();
    	messageDigest.update(adler32Helper.getBuffer(),index,adler32Helper.getLength());
    	
    if(index>0){
    	messageDigest.update(adler32Helper.getBuffer(),0,index);
    }
    
    return messageDigest.digest();
	}
	
	/**
	 * The cheap Adler lookup filters candidates before any MD5 is computed; only a match on both
	 * is written. With 1024-byte blocks, block index 3 is written at offset 3072.
	 */
	private boolean lookupAdler(int checksumValue,long byteIndex,Adler32Helper adlerHelper) throws NoSuchAlgorithmException, IOException{
		boolean status=false;
		AdlerChecksum checksum=new AdlerChecksum(checksumValue);
		HashMap<MD5Checksum, List<Integer>> md5Values=mChecksums.get(checksum);
		
   	if(md5Values!=null){
	   		MD5Checksum md5Checksum=new MD5Checksum(getMD5DigestFromAdlerHelper(adlerHelper),0);
	    	List<Integer> offsetValues=md5Values.get(md5Checksum);
	    	if(offsetValues!=null){
	    		// Identical blocks share one entry; this match fills the first of them still open.
	    		Integer offsetValue=offsetValues.remove(0);
	    		mScratchFile.seek(offsetValue.intValue()*mBlockSize);
	    		
	    		int index=adlerHelper.getIndex();
                                mScratchFile.write(adlerHelper.getBuffer(), index, adlerHelper.getLength());
	    		
	    		if(index>0){
	    			//if we are rotating around the buffer, remaining bytes are at the front
	    			mScratchFile.write(adlerHelper.getBuffer(), 0, index);
	    		}

	    		//remove old key/value pair once all of its blocks are filled
	    		if(offsetValues.isEmpty()){
	    			md5Values.remove(md5Checksum);
	    		}
	    		if(md5Values.size()==0){
	    			mChecksums.remove(checksum);
	    		}
	    		status=true;
	    	}
    	}
   	return status;
	}
	
	private void patchFile() throws Exception{
    	final BufferedInputStream stream=new BufferedInputStream(new FileInputStream(mLocalFile));

    	// The first window is read straight from the stream, so the byte loop below continues from
    	// the first byte after that block.
    	Adler32Helper adlerGenerator=new Adler32Helper(mBlockSize){
    		@Override
    		public boolean initBuffer(byte[] buffer){
    			boolean status=false;
    			try{
    				stream.read(buffer);
    				status=true;
    			}catch(Exception ex){
    				
    			}
    			return status;
    		}
    	};
    	int checksumValue=adlerGenerator.getValue();
    	
    	//check this block.
    	lookupAdler(checksumValue,0,adlerGenerator);
    	
		long byteIndex=0;
		int nextByte=0;
		// Each further byte rolls the window forward by one, so matches are found at any offset,
		// not only at block boundaries.
		while((nextByte=stream.read())!=-1){
			if(isCancelled()){
				break;
			}		
			checksumValue=adlerGenerator.bump(nextByte);
			byteIndex++;
			
			lookupAdler(checksumValue,byteIndex,adlerGenerator);
		}
		stream.close();
	}
	
	private void requestSegments(){
		ArrayList<PatcherRange> ranges=new ArrayList<PatcherRange>();
		
		Iterator<HashMap<MD5Checksum,List<Integer>>> checksumsIterator=mChecksums.values().iterator();
		
		while(checksumsIterator.hasNext()){
			HashMap<MD5Checksum,List<Integer>> md5Values=checksumsIterator.next();
			Iterator<List<Integer>> md5Iterator=md5Values.values().iterator();
			
			while(md5Iterator.hasNext()){
				for(Integer value:md5Iterator.next()){
					// Each block left in the table becomes one range from its start to one byte
					// before the next block, capped at mDestSize; with 1024-byte blocks and length
					// 4096, block 1 gives 1024 to 2047.
					PatcherRange range=new PatcherRange(value.intValue()*mBlockSize,Math.min(mDestSize, ((value.intValue()+1)*mBlockSize)-1));
					ranges.add(range);
				}
			}
		}
		
		getDelegate().fetchRange(getPatcherFile(),ranges,mScratchFile);
	}
	
	@Override
	public void run() {
		
		if(getDelegate()==null){
			return;
		}
		
		mLocalFile=getFileAccessManager().getFileObject(getPatcherFile().getLocalPath(),PatcherUtil.getFileType());
		
		ZFPFile stream=null;
	
		try{
			stream=new ZFPFile(getEntityData());
			mBlockSize=stream.getBlockSize();
			mDestSize=stream.getFileLength();
			
			mChecksums=stream.getChecksums();
			
		}catch(Exception ex){
			notifyError();
		}

		
		
		// An exception in scratch setup, scanning or range requests drops to the full download
		// below; a cancel at any check returns with no callback.
		if(stream!=null && isValidForPatching() ){
			try{
				if(isCancelled()){
					return;
				}
				
				prepareScratch();
				
				if(isCancelled()){
					return;
				}
				
				patchFile();
				
				if(isCancelled()){
					return;
				}
				
				requestSegments();
				return;
			}catch(Exception ex){
				Log.d(LOG_TAG,"Failed to use fingerprint. While process full download.");
			}			
		}
		
		if(isCancelled()){
			return;
		}
		
		//download the whole file;		
		getDelegate().fetch(getPatcherFile().getServerPath(),getPatcherFile());
		
	}

}
