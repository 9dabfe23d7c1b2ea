package com.meldelix.sdk.patch;

/**
 * An error reported to the PatcherListener: what went wrong (a CODE, sent on as its number) and a
 * message, which for a file that failed is the file's local path.
 */
public class PatcherError {

	/**
	 * The position is the number reported by getErrorCode. New codes go at the end, and existing
	 * ones must not be reordered.
	 */
	public enum CODE {
		ERROR_NOT_A_TOC_FILE,
		ERROR_TOC_DOWNLOAD_FAILED,
		PROCESSING_ERROR
	}

	private final CODE mCode;
	private final String mMessage;

	public PatcherError(CODE code, String message) {
		mCode = code;
		mMessage = message;
	}

	/**
	 * The numeric code: the CODE's position, 0 for ERROR_NOT_A_TOC_FILE.
	 */
	public int getErrorCode() {
		return mCode.ordinal();
	}

	public String getMessage() {
		return mMessage;
	}
}
