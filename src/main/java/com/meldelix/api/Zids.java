/*
 * Maps user ids from one social network to zids through the zids.map remote method. map checks its
 * inputs and builds a payload of the source network name and the uid array. getMappings then sends
 * that payload and turns each reply entry into a Friend, delivering the list to a
 * SocialResponseListener. One shared instance keeps the API key, and optionally the URL, fixed
 * when it was first created. ZidsJNIListener hands results on to native code as a JSON string.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zids extends DAPIClient {

	// DAPI Methods constants
	public final static String GET_USER_MAPPINGS = "zids.map";

	public static final String RESPONSE_DATA = "data";
	public static final String RESPONSE_MSG = "msg";
	public static final String RESPONSE_RESULT = "result";

	/**
	 * Payload keys for the map request.
	 */
	public static final String KEY_FROM_NETWORK = "fromNetwork";
	public static final String KEY_UIDS = "uids";

	private static final String TAG = Zids.class.getSimpleName();

	/**
	 * Whichever getSharedInstance overload runs first fixes the URL and API key. Later calls with
	 * a different key or URL get the existing instance unchanged.
	 */
	private static Zids mZids = null;

	private Zids(Context ctx, String apiKey) {
		super(ctx);

		setAppId(apiKey);
	}

	private Zids(Context ctx, String url, String apiKey) {
		super(ctx);

		setUrl(url);
		setAppId(apiKey);
	}

	public static synchronized Zids getSharedInstance(Context context, String apiKey)
	{
		if(mZids == null) {
			mZids = new Zids(context.getApplicationContext(), apiKey);
		}
		return mZids;
	}

	public static synchronized Zids getSharedInstance(Context context, String url, String apiKey)
	{
		if(mZids == null) {
			mZids = new Zids(context.getApplicationContext(), url, apiKey);
		}
		return mZids;
	}

	/**
	 * Wraps the array in a JSONArray through a list; the emptiness and listener checks happen in
	 * the public overload it delegates to.
	 */
	private void map(SocialUtil.SNID fromNetwork ,
					 String[] snUids ,
					 SocialUtil.SocialResponseListener<ArrayList<Friend>> listener)
	{

		JSONArray jsonArray = new JSONArray(Arrays.asList(snUids));
		map(fromNetwork, jsonArray, listener);
	}


	/**
	 * Throws InvalidParameterException synchronously, before any request, when uids is null or
	 * empty or the listener is null. fromNetwork is sent as its toString value.
	 */
	public void map(SocialUtil.SNID fromNetwork,
					JSONArray uids,
					SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {

		if(uids ==  null || uids.length() == 0 )
			throw new InvalidParameterException("Need valid snUids to get zids");

		if(listener == null)
			throw new InvalidParameterException("Need a listener for callback with the mapped zids");


		//create a JSONObject to pass uids and fromNetwork
		JSONObject params = new JSONObject();

		try
		{
			params.put(KEY_FROM_NETWORK, fromNetwork.toString());
			params.put(KEY_UIDS, uids);
			// toString(2) pretty-prints with a two-space indent; the result is used only for
			// logging.
			Log.d(TAG, " params: " + params.toString(2));
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.getMessage());
			listener.onError(418, "Error creating getUserMappings calls "+e.getMessage());
		}

		getMappings(fromNetwork, params, listener);
	}
	private void getMappings(SocialUtil.SNID fromNetwork,
							 JSONObject params,
							 final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
		   try {
			call(GET_USER_MAPPINGS, params.toString(), true, new ResponseListener<DAPIResponse>() {
				   @Override
				   public void onSuccess(int responseCode, Header[] headers,
						   DAPIResponse content) { 
					   // A null response, or one that does not report success, goes to onError
					   // with code 418 and the server message when there is one.
					   if(content !=null && content.isSuccess()) {
						   Log.d(TAG, "onsuccessgetmapping, responseCode: " + responseCode);
						   Log.d(TAG, "onsuccessgetmapping, content: " + content);

						   JSONObject responseData; 
						   try {
							   responseData = new JSONObject(content.getData());
						   }
						   catch (JSONException e) {
							   Log.e(TAG, "Failed to parse JSON data", e);
							   listener.onError(418, "Failed to parse JSON data"+ e.getMessage());
							   return;
						   }
						   // A JSONException on any entry stops the loop and reports onError, so
						   // no partial list is delivered.
						   ArrayList<Friend> arrFriends = new ArrayList<Friend>();
						   // Each response key maps to an object of network name to id. The Meldelix
						   // entry becomes the zid and any other entry becomes the snuid; with
						   // several non-Meldelix entries, the last one iterated wins. An entry with
						   // no Meldelix key yields a Friend with a null zid.
						   Iterator<String> iter = responseData.keys();
						   while (iter.hasNext()) {
							   try {
								   String key = iter.next();
								   JSONObject mappings = responseData.getJSONObject(key);
								   Iterator<String> networkKeIterator = mappings.keys();
								   String zid, snuid;
								   zid = null; snuid = null;
								   while(networkKeIterator.hasNext()) {
										String key2 = networkKeIterator.next();
										if(key2.equals(SocialUtil.SNID.Meldelix.toString())) {
											zid = mappings.getString(key2);
										}
										else {
											snuid =  mappings.getString(key2);
										}
								   }
								   Friend friend = new Friend(zid, snuid);
								   arrFriends.add(friend);
							   }
							   catch (JSONException e) {
								   Log.e(TAG, "Error building getUserMapping response", e);
								   listener.onError(418, "Error building getUserMapping response"+ e.getMessage());
								   return;
							   }
						   }
						   
						   // An exception thrown by the listener's onRequestComplete is only
						   // logged and is not turned into onError.
						   try {
							   listener.onRequestComplete(arrFriends);
						   }
						   catch (Exception e) {
							   Log.e(TAG, "Error processing getUserMapping request", e);
						   } 
					   }
					   else {
						   String msg = (content != null) ? content.getMsg() : null;
						   Log.e(TAG, "DAPI usermappings call request failed: " + msg);
						   listener.onError(418, "DAPI usermappings call request failed: " + msg);
					   }    
				   } 

				   // Transport-level failures reach the listener with code 1 and the transport's
				   // message; responseCode is only logged.
				   @Override
				   public void onError(int responseCode, String errorMsg,
						   DAPIResponse content) { 
					   Log.d(TAG, "onErrorgetmapping, errorCode: " + responseCode + ", errorMessage: " + errorMsg
							   + ", content: " + content); 
					   try {
						   listener.onError(1, errorMsg);
					   }
					   catch (Exception e) {
						   Log.e(TAG, "Error notifying listener of getFriend response", e);
					   }
				   } 
			   });
		}
		catch (Exception e) {
			// Exceptions thrown while issuing the call are reported with code 420.
			Log.e(TAG, e.getMessage());
			listener.onError(420, e.getMessage());
		}

	}
	/**
	 * Both native pointers start at 0 and are passed unchanged on every callback. An ArrayList
	 * result is serialized to a JSON array string. Any other non-null result sends a null response
	 * string with error code 0, exactly as a null result does.
	 */
	private static class ZidsJNIListener<T> implements SocialUtil.SocialResponseListener<T> {

		private long mCallbackFunctionPointer = 0;
		private long mCallbackContextPointer = 0;

		public void onRequestComplete(T response) {
			if (response != null) {
				String responseStr = null;
				if (response instanceof ArrayList<?> ) {
				ArrayList<Friend> mappingsArrayList = (ArrayList<Friend>) response;
					JSONArray jsonResponseArray = new JSONArray(mappingsArrayList);
					responseStr = jsonResponseArray.toString();
				}
				notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, responseStr , 0, null);
			}
			else {
				notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null , 0, null);
			}
		}

		public void onError(int errorCode, String errorMessage) {
			notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, errorCode, errorMessage);
		}


		/**
		 * Implemented in native code; receives either a response string with error code 0, or a
		 * null response with the error code and message.
		 */
		public native void notifyOnComplete(long callbackFunctionPointer, long callbackContextPointer, String response, int errorCode, String errorMessage);
	}
	

	
}
