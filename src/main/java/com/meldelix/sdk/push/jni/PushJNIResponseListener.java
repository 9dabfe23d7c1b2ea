/*
 * Bridges push SDK callbacks to native code. Each listener is fixed to one response type, turns a
 * success result into a value plus a size, and posts the native notifyComplete call to the main
 * looper. Responses are logged and dropped while either native handle is zero, so both must be
 * non-zero by the time a result arrives. The type's ordinal is passed along so native code can
 * interpret the response object.
 */
package com.meldelix.sdk.push.jni;

import android.content.Context;
import android.os.Handler;

import com.meldelix.api.PushNotificationPermissions;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PushJNIResponseListener implements PushResponseListener {

	private static final String LOG_TAG = "ZPushStringResponseListener";
	private final Context mContext;
	/**
	 * Native handles; zero means unset and blocks every notification.
	 */
	private long mResponsePointer = 0;
	private long mResponseContext = 0;
	private final PushResponseType mResponseType;
	private final Handler mMainThreadHandler;

	/**
	 * ordinal() is sent to native code, so reordering or inserting values changes the numbers it
	 * receives.
	 */
	public enum PushResponseType {
		STRING, BOOLEAN, JSON, PERMISSIONS
	};

	PushJNIResponseListener(Context context, PushResponseType responseType) {
		// Keeps the application context rather than the caller's, and its main looper backs the
		// handler.
		mContext = context.getApplicationContext();
		mResponseType = responseType;
		mMainThreadHandler = new Handler(mContext.getMainLooper());
	}

	@Override
	public void onSuccess(Object response) {
		switch (mResponseType) {
		case STRING:
			// STRING and BOOLEAN pass the response through unchanged with size 0.
			notifyNativeMethod(response, 0, false /* error */);
			break;
		case BOOLEAN:
			notifyNativeMethod(response, 0, false /* error */);
			break;
		case JSON:

			// A JSON object with a permission key reports true; without it, false is sent flagged
			// as an error; a response that is not a JSONObject sends nothing.
			if (response instanceof JSONObject) {
				JSONObject json = (JSONObject) response;
				if (json.has("permission")) {
					notifyNativeMethod(true, 0, false /* error */);
				} else {
					notifyNativeMethod(false, 0, true /* error */);
				}
			}
			break;
		case PERMISSIONS:
			if (response instanceof PushNotificationPermissions) {
				PushNotificationPermissions perms = (PushNotificationPermissions) response;
				// Takes the session for the push manager's network and reads the subscribed
				// message types for that session's app id.
				UserSession currentLoggedInSession = UserSessionManager.getInstance(mContext).getSession(PushNotificationManager.INSTANCE.getSnid());
				Map<Integer, Boolean> messageTypeMap = perms.getSubscribedMessageTypesForGame(currentLoggedInSession.mAppId);
				Set<Integer> messageTypeSet = messageTypeMap.keySet();
				//The int types are not guaranteed to be in a sorted order. Let's sort them.
				List<Integer> messageTypeKeySet = new ArrayList<Integer>(messageTypeSet);
				// Sorting hands native code ascending types: keys 5, 1, 3 arrive as 1, 3, 5, and
				// count ends equal to the array length.
				Collections.sort(messageTypeKeySet);
				
				Iterator<Integer> iter = messageTypeKeySet.iterator();
				int count = 0;

				// Build the Normal Array
				int[] messageTypeArr = new int[messageTypeKeySet.size()];
				while (iter.hasNext()) {
					messageTypeArr[count++] = (int) iter.next();
				}

				notifyNativeMethod(messageTypeArr, count, false /* error */);
			} else
			{
				// Any other response type is reported as an error with a null value.
				notifyNativeMethod(null, 0, true /* error */);
			}
			break;
		}

	}

	@Override
	public void onError(String error) {
		notifyNativeMethod(error, 0, true /* error */);
	}

	public PushResponseType getResponseType() {
		return mResponseType;
	}

	// Calls the native method on the main thread, since we can never be sure
	// what thread the response callback arrives on
	private void notifyNativeMethod(final Object response, final int size,
			final boolean isError) {
		if (mResponsePointer == 0 || mResponseContext == 0) {
			Log.e(LOG_TAG, "Unable to notify ZPush String responder");
			return;
		}
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// The handle fields are read when the runnable runs on the main thread, not when
				// it is posted.
				notifyComplete(mResponsePointer, mResponseContext, response,
						size, isError, mResponseType.ordinal());

			}
		});

	}

	private native void notifyComplete(long pointer, long context,
			Object response, int size, boolean isError, int responseType);

}
