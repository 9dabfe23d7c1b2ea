package com.meldelix.sdk.patch.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TableOfContents {
	
	private static final String ZFP_EXT = ".zfp";

	private PatcherFile mPatcherFile;
	private List<TOCEntry> mEntries;
	
	public TableOfContents(PatcherFile patcherFile){
		mPatcherFile = patcherFile;
		mEntries = new ArrayList<TOCEntry>();
	}

	public void sortByPriority() {
		// Collections.sort is stable, so entries of equal priority keep their relative order.
		Collections.sort(mEntries, new Comparator<TOCEntry>() {
            @Override
            public int compare(TOCEntry p1, TOCEntry p2) {
                if (p1.getPriority() < p2.getPriority()) return -1;
                if (p1.getPriority() == p2.getPriority()) return 0;
                return 1;
            }
        });
	}
	
	public PatcherFile getPatcherFile() {
		return mPatcherFile;
	}

	public List<TOCEntry> getEntries() {
		return mEntries;
	}
	
	public void setEntries(List<TOCEntry> entries) {
		mEntries = entries;
	}
	
	/**
	 *  A copy of all TOCEntry objects, filtered by fingerprinting mode.
	 *  
	 *  enableFingerprinting true - fingerprint (.zfp) entries are returned,
	 *                              the entries for their associated raw files are not.
	 *  enableFingerprinting false - fingerprint (.zfp) entries are not returned,
	 *                               all other non-zfp entries are.
	 *
	 * @param enableFingerprinting
	 * @return
	 */
	public List<TOCEntry> entriesWithFingerprintingEnabled(boolean enableFingerprinting) {
	    ArrayList<TOCEntry> removedTocEntries = new ArrayList<TOCEntry>(this.mEntries.size());
	    
	    for (TOCEntry tocEntry : mEntries) {
	        PatcherFile patcherFile = tocEntry.getPatcherFile();
	        
            // Assumes every entry has a PatcherFile; a null one throws here.
            if (patcherFile.isFingerprint()) {
                if (enableFingerprinting) {
                    // remove the raw file entry that belongs to this fingerprint
                    TOCEntry associatedTocEntry = this.associatedTocEntryFromFingerprintTocEntry(tocEntry);
                    // With fingerprinting, the raw file is dropped because its fingerprint entry
                    // stands in for it.
                    removedTocEntries.add(associatedTocEntry);
                } else {
                    // remove the fingerprint entry itself
                    removedTocEntries.add(tocEntry);
                }
            } 
	    }
	    
	    // work on a copy so mEntries itself stays unchanged
	    ArrayList<TOCEntry> tocEntries = new ArrayList<TOCEntry>(mEntries);
        // removeAll uses TOCEntry.equals, which is identity, which is why the exact instance from
        // mEntries must be found.
        tocEntries.removeAll(removedTocEntries);
        
	    return tocEntries;
	}
	
	/**
	 * Provides a object-identity-correct TOC entry given a fingerprint
	 * TOC entry.
	 * 
	 * If parameter is not a fingerprint TOC entry, it is simply returned.
	 * 
	 * @param fingerprintTocEntry
	 * @return
	 */
	public TOCEntry associatedTocEntryFromFingerprintTocEntry(TOCEntry fingerprintTocEntry) {
	    TOCEntry tocEntry;
	    PatcherFile fingerprintFile = fingerprintTocEntry.getPatcherFile();
	    
	    if (fingerprintFile.isFingerprint()) {
    	    // get rid of the .zfp to identify the associated TOCEntry
        	String associatedFileName = this.getLocalPathWithoutZFP(fingerprintFile);
        	TOCEntry foundTocEntry = null;
            // find using the associated file name
            for (TOCEntry aTocEntry : mEntries) {
                PatcherFile patcherFile = aTocEntry.getPatcherFile();
                String fileName = patcherFile.getLocalPath();
                // Matched by full local path, so the fingerprint and its raw file must resolve
                // under the same base folder.
                if(associatedFileName.equals(fileName)) {
                    foundTocEntry = aTocEntry;
                    break;
                }
            }
            if (foundTocEntry != null) {
                tocEntry = foundTocEntry;
            } else {
                // A fingerprint without its raw file entry is treated as an inconsistent TOC.
                throw new IllegalStateException("Unable to locate TOC entry for " + associatedFileName);
            }
	    } else {
	        tocEntry = fingerprintTocEntry;
	    }
        return tocEntry;
	}
	
	public String getLocalPathWithoutZFP(PatcherFile fingerprintFile) {
        String fileName = fingerprintFile.getLocalPath();
        // remove zfp to get associated TOCEntry
        String fileNameCopy =  fileName.substring(0, fileName.length() - ZFP_EXT.length());
        return fileNameCopy;
	}
		
}
