package com.meldelix.sdk.promotions;

import org.json.JSONObject;

/**
 * Receives the outcome of a promo request.
 */
public interface PromoResponse {

	public void onSuccess(JSONObject response, PromoRequest.PromoRequestType requestType);

	/**
	 * errorCode and errorMessage describe the failure; requestType says which request it was.
	 */
	public void onFailure(int errorCode, String errorMessage, PromoRequest.PromoRequestType requestType);
}
