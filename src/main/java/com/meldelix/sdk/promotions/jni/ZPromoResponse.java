/*
 * Passes promotion request results to native code: each callback sends the JSON response text or
 * an error, plus the request type's ordinal, to a native function along with the two pointers
 * given at construction.
 */
package com.meldelix.sdk.promotions.jni;

import com.meldelix.sdk.promotions.PromoRequest;
import com.meldelix.sdk.promotions.PromoResponse;

import org.json.JSONObject;

public class ZPromoResponse implements PromoResponse {
	private long mFunctionPointer = 0;
	private long mContextPointer = 0;

	public ZPromoResponse(long functionPointer, long contextPointer) {
		mFunctionPointer = functionPointer;
		mContextPointer = contextPointer;
	}

	@Override
	public void onSuccess(JSONObject response, PromoRequest.PromoRequestType requestType) {

		notifyComplete(mFunctionPointer, mContextPointer, response.toString(),
				0, null, requestType.ordinal());
	}

	@Override
	public void onFailure(int errorCode, String errorMessage,
			PromoRequest.PromoRequestType requestType) {
		// Success sends error code 0, so a failure reported with code 0 is changed to 600 to keep
		// the two cases apart on the native side.
		if (errorCode == 0) {
			errorCode = 600;
		}
		notifyComplete(mFunctionPointer, mContextPointer, null, errorCode,
				errorMessage, requestType.ordinal());
	}

	native private void notifyComplete(long functionPointer,
			long contextPointer, String response, int errorCode,
			String errorMessage, int requestType);
}
