package com.meldelix.sdk.patch.task;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.TOCEntry;
import com.meldelix.sdk.patch.model.TableOfContents;
import com.meldelix.sdk.patch.util.PatcherUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * A task to process a table of contents (TOC).
 */
public class TocTask extends BaseTask {
	
	private final String mData;
	private final TableOfContents mToc;
	
	private final HashMap<String, TOCEntry> mOldEntriesHashMap;
	private boolean mIsFetchingHashedFiles = false;
	private boolean mIsFingerprintEnabled = false;

	public TocTask(byte[] entityBytes, PatcherFile patcherFile, FileAccess fileAccessManager, PatcherDelegate delegate,
                       boolean isFetchingHashedFiles) {
    this(entityBytes, patcherFile, fileAccessManager, delegate, isFetchingHashedFiles, true);
  }

	public TocTask(byte[] entityBytes, PatcherFile patcherFile, FileAccess fileAccessManager, PatcherDelegate delegate,
                       boolean isFetchingHashedFiles, boolean isFingerprintEnabled) {
		super(entityBytes, patcherFile, fileAccessManager, delegate);

		this.mIsFetchingHashedFiles = isFetchingHashedFiles;
		this.mIsFingerprintEnabled = isFingerprintEnabled;
		// Decodes with the platform default charset.
		this.mData = new String(this.getEntityData());
		this.mToc = new TableOfContents(this.getPatcherFile());
		this.mOldEntriesHashMap = new HashMap<String, TOCEntry>();
	}

	private TOCEntry createTableOfContentsLine(String line) {

                TOCEntry tocEntry = new TOCEntry();
		// Columns are md5, name, size and an optional priority; lines with fewer than three
		// columns yield an entry with no fields set.
		String[] tocEntryArray = line.split("\\t");

		if (tocEntryArray != null && tocEntryArray.length >= 3) {

			String md5 = tocEntryArray[0];
			tocEntry.setMd5(md5);

			String tocPatchName=tocEntryArray[1];

			// A name with a ".." segment gets no PatcherFile, so it is skipped later and never
			// fetched outside the patch directory.
			if(this.getPatcherFile() != null && tocPatchName != null && !containsParentSegment(tocPatchName)) {

				PatcherFile pf = this.getPatcherFile();

				tocEntry.setPatcherFile(new PatcherFile(pf.getPatcherConfiguration(), tocPatchName,
														this.mIsFetchingHashedFiles, md5));
			}

			tocEntry.setFileSize(tocEntryArray[2]);

			//The priority column is optional
			if (tocEntryArray.length > 3) {
				tocEntry.setPriority(tocEntryArray[3]);
			}
		}


		return tocEntry;
	}

	private static boolean containsParentSegment(String name) {
		// Splits on both forward and back slashes so either separator is checked.
		for (String segment : name.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Read the file from disk and set up the data structures that will help in comparing again the downloaded toc
	 */
	private void loadOldEntriesHashTable() {

		if (this.getFileAccessManager() != null && this.getPatcherFile() != null) {

			//Fetch the previous toc on disk
			String oldFileText = this.getFileAccessManager().readFileText(this.getPatcherFile().getLocalPath(), PatcherUtil.getFileType());

			if (oldFileText != null) {
				String[] oldTocEntries = oldFileText.split("\\n");

				//Create a hashmap with the old entries
				for (int i = 0; i < oldTocEntries.length; i++) {
					TOCEntry tocEntry = TocTask.this.createTableOfContentsLine(oldTocEntries[i]);

					// Old entries are keyed by file name; a later duplicate name replaces the
					// earlier one.
					if (tocEntry != null && tocEntry.getPatcherFile() != null) {
						this.mOldEntriesHashMap.put(tocEntry.getPatcherFile().getFileName(), tocEntry);
					}
				}
			}
		}
	}

	private void processRemoteTocContent() {

		if (this.mData != null) {
			List<TOCEntry> tocEntries = this.mToc.getEntries();

			String[] newTocEntries = this.mData.split("\\n");

			for (int i = 0; i < newTocEntries.length; i++) {
				TOCEntry tocEntry = TocTask.this.createTableOfContentsLine(newTocEntries[i]);

				if (tocEntry != null && tocEntry.getPatcherFile() != null) {
					tocEntries.add(tocEntry);
				}
			}
		}
	}

	private boolean hasLocalEntryChanged(TOCEntry localEntry, TOCEntry tocEntry) {

		boolean changed = false;

		// Missing data on either side is treated as changed, so the file is fetched again.
		if (localEntry == null || tocEntry == null ||
			tocEntry.getPatcherFile() == null ||
			tocEntry.getPatcherFile().getFileName() == null ||
			localEntry.getPatcherFile() == null ||
			tocEntry.getMd5() == null) {
			return true;
		}

		File fileLocal = this.getFileAccessManager().getFileObject(tocEntry.getPatcherFile().getLocalPath(),
																   PatcherUtil.getFileType());

		changed = !(tocEntry.getMd5().equals(localEntry.getMd5()) &&
					tocEntry.getPatcherFile().getFileName().equals(localEntry.getPatcherFile().getFileName()) &&
					tocEntry.getFileSize() == localEntry.getFileSize());

		// Fingerprint files skip the on-disk check because the caller compares the entry of the
		// original file instead.
		if (!tocEntry.getPatcherFile().isFingerprint()) {
			//for non-fingerprint files, also make sure the local file still exists with the expected size
			changed = changed || (fileLocal == null ||
								  !fileLocal.exists() || fileLocal.length() != tocEntry.getFileSize());
		}

		return changed;
	}

	private void processTOC(PatcherFile file) {
		if (!isCancelled()) {
			this.getDelegate().patchToc(file);
		}
	}

	private boolean isFileExist(String path) {
		if (path != null && this.getFileAccessManager() != null) {
			File file = this.getFileAccessManager().getFileObject(path, PatcherUtil.getFileType());
			return (file!=null && file.exists());
		}
		return false;
	}

	private void processFingerprint(PatcherFile patcherFile) {
		if(!isCancelled()) {
			PatcherFile associatedFile = patcherFile.getAssociatedPatcherFile();
			// Without a local copy of the original there is nothing to patch against, so the
			// original is fetched whole.
			if (!isFileExist(associatedFile.getLocalPath())) {
				//if not exist, issue a regular fetch on the picked originalFile
				//In this case patcherFile must be a fingerprint.
				this.getDelegate().fetch(associatedFile.getServerPath(), associatedFile);
			}
			else {
				this.getDelegate().processFingerprint(patcherFile);
			}
		}
	}

	private void processEntries() {

		// Entries come from the TOC after sorting, filtered by whether fingerprinting is enabled.
		List<TOCEntry> tocEntries = this.mToc.entriesWithFingerprintingEnabled(mIsFingerprintEnabled);
		int numEntries = tocEntries.size();

		// Reports the count before processing so the delegate can track progress against it.
		this.getDelegate().onEntriesFound(numEntries);

		//Loop through the entries and process them one by one
		for (TOCEntry tocEntry : tocEntries) {
			if (isCancelled()) {
				return;
			}

			if (tocEntry != null && tocEntry.getPatcherFile() != null) {
				PatcherFile patcherFile = tocEntry.getPatcherFile();
				boolean hasChanged;

				if (tocEntry.getPatcherFile().isFingerprint()) {
					// A fingerprint's change state comes from its original file's entry, not from
					// the fingerprint itself.
					TOCEntry originalFileTocEntry = mToc.associatedTocEntryFromFingerprintTocEntry(tocEntry);
					patcherFile.setAssociatedPatcherFile(originalFileTocEntry.getPatcherFile());

					TOCEntry originalLocalEntry = this.mOldEntriesHashMap.get(originalFileTocEntry.getPatcherFile().getFileName());
					hasChanged = hasLocalEntryChanged(originalLocalEntry, originalFileTocEntry);
				}
				else {
					TOCEntry localEntry = this.mOldEntriesHashMap.get(tocEntry.getPatcherFile().getFileName());
					hasChanged = hasLocalEntryChanged(localEntry, tocEntry);
				}

				// A nested TOC is always processed, so its entries are validated and kept too
				if (hasChanged || patcherFile.isToc()) {
					//Check to see if the new entry is a TOC.
					if (patcherFile.isToc()) {

						processTOC(patcherFile);
					}
					else if (patcherFile.isFingerprint()) {
						processFingerprint(patcherFile);
					}
					else {
						String path = patcherFile.getServerPath();
						this.getDelegate().fetch(path,patcherFile);
					}
				} else {
					this.getDelegate().onFileValidated(patcherFile);
				}
			}
		}

		//After processing the requests notify the delegate of completion
		this.getDelegate().onFileUpdated(this.getPatcherFile());

		//if we had a nested TOC, save it now
		this.getDelegate().saveNestedToc(this.getPatcherFile(), this.mData);


	}

	@Override
	public void run() {

		if (!isCancelled() && this.getDelegate() != null) {

			//Pre-load entries from the old hash
			this.loadOldEntriesHashTable();

			if (!isCancelled()) {
				//Now load the data from the network into the table of contents object
				this.processRemoteTocContent();

				if (!isCancelled()) {
					//Sort the entries by priority so that the re-fetch is processed conforming to the incoming
					//data
					this.mToc.sortByPriority();

					if (!isCancelled()) {
						//Begin to process the addition of requests for TOC fetching
						this.processEntries();
					}
				}
			}
		}
	}
}
