/*
 * Wraps the server's pushNotification.* remote methods for one process-wide instance. Each public
 * request method builds a JSON payload, passes it with its method name to the inherited call, and
 * hands over an anonymous DAPIResponseHandler that parses the reply. All of them except send put
 * platform "android" and the current session's zid in the payload. The handler sends a parsed
 * result to the caller's PushNotificationResponseListener.onSuccess, and sends server failures,
 * transport errors and parse exceptions to its onError. setPackageName and setMobileMasterGameId
 * change state that later contact-list calls read.
 */
package com.meldelix.api;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.util.ClientIdUtil;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class PushNotification extends DAPIClient {
	public static final String TAG = PushNotification.class.getSimpleName();

	/**
	 * Remote method names passed as the first argument to call; each public request method uses
	 * exactly one of them.
	 */
	private static final String METHOD_ADD_TO_CONTACT_LIST = "pushNotification.addToContactList";
	private static final String METHOD_GET_CONTACT_LIST = "pushNotification.getContactList";
	private static final String METHOD_REMOVE_FROM_CONTACT_LIST = "pushNotification.removeFromContactList";
	private static final String METHOD_SET_USER_LEVEL_PERMISSION = "pushNotification.setUserLevelPermission";
	private static final String METHOD_SET_APP_LEVEL_PERMISSION = "pushNotification.setAppLevelPermission";
	private static final String METHOD_SET_MESSAGE_LEVEL_PERMISSION = "pushNotification.setMessageLevelPermission";
	private static final String METHOD_GET_PERMISSION_LIST = "pushNotification.getPermissionList";
	private static final String METHOD_GET_MESSAGE = "pushNotification.get";
	private static final String METHOD_REMOVE_MESSAGE = "pushNotification.remove";
	private static final String METHOD_SEND_NOTIFICATION = "pushNotification.send";

	/**
	 * Filled by the first getSharedInstance call; later calls return this object whatever Context
	 * or SNID they pass.
	 */
	private static PushNotification mPushNotification = null;

	private final String mClientId;
	/**
	 * Defaults to the constructing Context's package name. removeFromContactList always sends it
	 * as appId; addToContactList sends it only when no sender id is given.
	 */
	private String mPackageName;
	/**
	 * Optional; while null, addToContactList omits skuId from the contact.
	 */
	private String mMobileMasterGameId;

	/**
	 * toString gives the lowercase wire value sent as "filter" by getContactList and
	 * removeFromContactList.
	 */
	public enum FilterType {
		PRIMARY("primary"), GAME("game"), ALL("all");
		private String mName;

		FilterType(String name) {
			mName = name;
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	/**
	 * toString gives the wire value sent as "group" by the user-level and app-level permission
	 * calls.
	 */
	public enum GroupType {
		MARKETING("marketing"), TRANSACTIONAL("transactional");
		private String mName;

		GroupType(String name) {
			mName = name;
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	/**
	 * The application context goes to DAPIClient, while the package name and client id are read
	 * from the given Context.
	 */
	private PushNotification(Context ctx, SocialUtil.SNID snid) {
		super(ctx.getApplicationContext(), snid);

		mPackageName = ctx.getPackageName();

		mClientId = ClientIdUtil.getClientId(ctx);

		// This check runs after super, so a null session aborts construction. The request methods
		// read the session of the current SNID when they run, without a null test.
		if (getUserSession() == null) {
			throw new IllegalArgumentException("Could not acquire user session based on SNID: " + snid);
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance. If the constructor
	 * throws IllegalArgumentException, the exception reaches the caller and the slot stays null,
	 * so a later call tries again.
	 */
	public static synchronized PushNotification getSharedInstance(Context ctx, SocialUtil.SNID snid) {
		if (mPushNotification == null) {
			mPushNotification = new PushNotification(ctx.getApplicationContext(), snid);
		}
		return mPushNotification;
	}

	public void setMobileMasterGameId(String mobileMasterGameId) {
		mMobileMasterGameId = mobileMasterGameId;
	}

	public static String getPermissionString(boolean permission) {
		return permission ? "on" : "off";
	}

	/**
	 * Inverse of getPermissionString, used when parsing replies: only the exact text "on" gives
	 * true, so "ON" or "off" give false.
	 */
	public static Boolean getPermissionAsBoolean(String permission) {
		return permission.equals("on") ? true : false;
	}

	public void setPackageName(String packageName) {
		// If it's not null then we'll set it
		// If it's not set we have default defined in the constructor
		if (packageName != null) {
			mPackageName = packageName;
		}
	}

	/**
	 * Registers a device token. With senderId "123", the contact's appId is "123" and transport
	 * "gcm" is added. With a null or empty senderId, appId is the package name and no transport
	 * key is sent.
	 */
	public void addToContactList(final String regId, final String udid, final String senderId, final PushNotificationResponseListener<Boolean> listener) {
		JSONObject requestPayload = new JSONObject();
		JSONObject contact = new JSONObject();

		try {
			// The App Id should be the Sender Id when using GCM protocol
			if (TextUtils.isEmpty(senderId)) {
				contact.put("appId", mPackageName);
			}
			else {
				contact.put("appId", senderId);
			}

			contact.put("udId", udid);
			contact.put("token", regId);

			if (mMobileMasterGameId != null) {
				contact.put("skuId", mMobileMasterGameId);
			}

			contact.put("clientId", mClientId);

			if (!TextUtils.isEmpty(senderId)) {
				requestPayload.put("transport", "gcm");
			}

			requestPayload.put("platform", "android");
			requestPayload.put("contact", contact);
			// The session is read each time a request is built, so the zid follows whatever
			// session DAPIClient holds for this instance's SNID at that moment.
			requestPayload.put("zid", getUserSession().mZid);

			call(METHOD_ADD_TO_CONTACT_LIST, requestPayload.toString(), new DAPIResponseHandler<Boolean>("registerToken", listener) {
				@Override
				public Boolean parse(String responseData) throws Exception {
					// Returns null rather than failing when "status" is absent. A reply that is
					// not a JSON object throws, and the handler turns that into onError.
					Boolean response = null;
					JSONObject permJson = new JSONObject(responseData);

					if (permJson.has("status")) {
						response = permJson.getBoolean("status");
					}

					return response;
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "Unable to call addToContactList", e);
		}
	}

	/**
	 * The filter is optional: a null filter sends no "filter" key.
	 */
	public void getContactList(final FilterType filter, final PushNotificationResponseListener<JSONObject> listener) {
		JSONObject requestPayload = new JSONObject();
		try {
			requestPayload.put("platform", "android");
			requestPayload.put("zid", getUserSession().mZid);

			if (filter != null) {
				requestPayload.put("filter", filter.toString());
			}

			call(METHOD_GET_CONTACT_LIST, requestPayload.toString(), new DAPIResponseHandler<JSONObject>("getDeviceList", listener) {
				@Override
				public JSONObject parse(String responseData) throws Exception {
					// Both a null reply and the literal text "null" give onSuccess(null).
					// Comparing against the literal first means a null reply does not throw here.
					if ("null".equals(responseData) || responseData == null) {
						return null;
					}

					return new JSONObject(responseData);
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "Unable to call getDeviceList", e);
		}
	}

	/**
	 * Always sends the package name as appId and never a sender id, so calling setPackageName
	 * beforehand changes which registration is addressed.
	 */
	public void removeFromContactList(final String regId, final FilterType filter, final PushNotificationResponseListener<Boolean> listener) {
		JSONObject requestPayload = new JSONObject();
		JSONObject contact = new JSONObject();

		try {
			contact.put("appId", mPackageName);
			contact.put("token", regId);

			requestPayload.put("platform", "android");
			requestPayload.put("contact", contact);
			requestPayload.put("zid", getUserSession().mZid);

			if (filter != null) {
				requestPayload.put("filter", filter.toString());
			}

			call(METHOD_REMOVE_FROM_CONTACT_LIST, requestPayload.toString(), new DAPIResponseHandler<Boolean>("removeDeviceFromList", listener) {
				@Override
				public Boolean parse(String responseData) throws Exception {
					Boolean response = null;
					JSONObject permJson = new JSONObject(responseData);

					if (permJson.has("status")) {
						response = permJson.getBoolean("status");
					}

					return response;
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "Unable to call removeFromContactList", e);
		}
	}

	/**
	 * A null group throws NullPointerException at toString. The catch below only logs it, so the
	 * listener is never called. On success the listener gets the server's echoed permission
	 * converted back to a boolean, or null when the reply has no "permission" key.
	 */
	public void setUserLevelPermission(final GroupType group, boolean permission, final PushNotificationResponseListener<Boolean> listener) {
		JSONObject requestPayload = new JSONObject();

		try {
			requestPayload.put("platform", "android");
			requestPayload.put("zid", getUserSession().mZid);
			requestPayload.put("group", group.toString());
			requestPayload.put("permission", getPermissionString(permission));

			call(METHOD_SET_USER_LEVEL_PERMISSION, requestPayload.toString(), new DAPIResponseHandler<Boolean>("setUserLevelPermission", listener) {
				@Override
				public Boolean parse(String responseData) throws Exception {
					Boolean response = null;
					JSONObject permJson = new JSONObject(responseData);

					if (permJson.has("permission")) {
						response = getPermissionAsBoolean(permJson.getString("permission"));
					}

					return response;
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "Unable to call setUserLevelPermission", e);
		}
	}

	/**
	 * Same payload and reply handling as setUserLevelPermission; only the remote method name and
	 * handler tag differ.
	 */
	public void setAppLevelPermission(final GroupType group, final boolean permission, final PushNotificationResponseListener<Boolean> listener) {
		JSONObject requestPayload = new JSONObject();
		try {
			requestPayload.put("platform", "android");
			requestPayload.put("zid", getUserSession().mZid);
			requestPayload.put("group", group.toString());
			requestPayload.put("permission", getPermissionString(permission));

			call(METHOD_SET_APP_LEVEL_PERMISSION, requestPayload.toString(), new DAPIResponseHandler<Boolean>("setAppLevelPermission", listener) {
				@Override
				public Boolean parse(String responseData) throws Exception {
					Boolean response = null;
					JSONObject permJson = new JSONObject(responseData);

					if (permJson.has("permission")) {
						response = getPermissionAsBoolean(permJson.getString("permission"));
					}

					return response;
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "Unable to call setAppLevelPermission", e);
		}
	}

	/**
	 * messageType is sent as its decimal string, so 7 becomes "7". The whole reply object goes to
	 * the listener without interpretation.
	 */
	public void setMessageLevelPermission(final int messageType, final boolean permission, final PushNotificationResponseListener<JSONObject> listener) {
		JSONObject requestPayload = new JSONObject();
		try {
			requestPayload.put("platform", "android");
			requestPayload.put("zid", getUserSession().mZid);
			requestPayload.put("messageType", String.valueOf(messageType));
			requestPayload.put("permission", getPermissionString(permission));

			call(METHOD_SET_MESSAGE_LEVEL_PERMISSION, requestPayload.toString(), new DAPIResponseHandler<JSONObject>("setMessageLevelPermission", listener) {
				@Override
				public JSONObject parse(String responseData) throws Exception {
					return new JSONObject(responseData);
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "Unable to call setMessageLevelPermission", e);
		}
	}

	/**
	 * The reply's "permission" object is wrapped in PushNotificationPermissions. If that key is
	 * missing, getJSONObject throws and the listener gets onError.
	 */
	public void getPermissionList(final PushNotificationResponseListener<PushNotificationPermissions> listener) {
		JSONObject requestPayload = new JSONObject();
		try {
			requestPayload.put("platform", "android");
			requestPayload.put("zid", getUserSession().mZid);

			call(METHOD_GET_PERMISSION_LIST, requestPayload.toString(), new DAPIResponseHandler<PushNotificationPermissions>("getPermissionList", listener) {
				@Override
				public PushNotificationPermissions parse(String responseData) throws Exception {
					if ("null".equals(responseData) || responseData == null) {
						return null;
					}

					return new PushNotificationPermissions(new JSONObject(responseData).getJSONObject("permission"));
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "Unable to call getPermissionList", e);
		}
	}

	/**
	 * A null reply, the text "null" and the exact text "[]" all give onSuccess(null), so no
	 * messages arrive as null rather than an empty array. A reply such as "[ ]" with a space still
	 * parses to an empty array.
	 */
	public void get(String messageId, final PushNotificationResponseListener<JSONArray> listener) {
		JSONObject requestPayload = new JSONObject();
		try {
			requestPayload.put("platform", "android");
			requestPayload.put("messageId", messageId);
			requestPayload.put("zid", getUserSession().mZid);

			call(METHOD_GET_MESSAGE, requestPayload.toString(), new DAPIResponseHandler<JSONArray>("getMessage", listener) {
				@Override
				public JSONArray parse(String responseData) throws Exception {
					if ("null".equals(responseData) || responseData == null) {
						return null;
					}
					else if ("[]".equals(responseData)) {
						return null;
					}

					return new JSONArray(responseData);
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "Unable to call getMessage", e);
		}
	}

	/**
	 * The reply body is ignored; onSuccess(null) only signals that the server reported success.
	 */
	public void remove(String messageId, final PushNotificationResponseListener<Void> listener) {
		JSONObject requestPayload = new JSONObject();
		try {
			requestPayload.put("platform", "android");
			requestPayload.put("messageId", messageId);
			requestPayload.put("zid", getUserSession().mZid);

			call(METHOD_REMOVE_MESSAGE, requestPayload.toString(), new DAPIResponseHandler<Void>("removeMessage", listener) {
				@Override
				public Void parse(String responseData) throws Exception {
					return null;
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "Unable to call removeMessage", e);
		}
	}

	/**
	 * The sender's zid comes from the current session. Its snId is one of two fixed strings,
	 * chosen by whether that session is an AnonUserSession. The raw reply text is passed to the
	 * listener unchanged.
	 */
	public void send(int messageType, String receiverZid, SocialUtil.SNID receiverSnid, JSONObject messageBody, final PushNotificationResponseListener<String> listener) {
		JSONObject requestPayload = new JSONObject();
		JSONObject sender = new JSONObject();
		JSONObject receiver = new JSONObject();

		try {
			sender.put("zid", getUserSession().mZid);

			if (getUserSession() instanceof AnonUserSession) {
				sender.put("snId", "24");
			}
			else {
				sender.put("snId", "18");
			}

			receiver.put("zid", receiverZid);
			receiver.put("snId", receiverSnid);

			requestPayload.put("messageType", String.valueOf(messageType));
			requestPayload.put("sender", sender);
			requestPayload.put("receiver", receiver);
			requestPayload.put("messageBody", messageBody);

			Log.i(TAG, "smac args: " + requestPayload.toString());

			call(METHOD_SEND_NOTIFICATION, requestPayload.toString(), new DAPIResponseHandler<String>("sendNotification", listener) {
				@Override
				public String parse(String responseData) throws Exception {
					return responseData;
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "Unable to call sendNotification", e);
		}
	}

	/**
	 * onError receives only a message string, which can be null when a caught Throwable has no
	 * message.
	 */
	public interface PushNotificationResponseListener<T> {
		void onSuccess(final T result);
		void onError(final String message);
	}

	/**
	 * Adapts the transport's ResponseListener<DAPIResponse> to the caller's listener, so
	 * subclasses supply only parse. The method name only builds the log tag; for example,
	 * "getMessage" gives "getMessageDAPIResponseHandler".
	 */
	private abstract class DAPIResponseHandler<T> implements ResponseListener<DAPIResponse> {
		private final String mMethodName;
		private final String HANDLER_TAG;
		private final PushNotificationResponseListener<T> mListener;

		public DAPIResponseHandler(String methodName, PushNotificationResponseListener<T> listener) {
			mMethodName = methodName;
			mListener = listener;
			HANDLER_TAG = mMethodName + "DAPIResponseHandler";
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, DAPIResponse content) {
			Log.v(HANDLER_TAG, content.toString());

			// check for successful call
			if (content.isSuccess()) {
				try {
					// Parsing and delivery share one try, so if the caller's onSuccess throws, the
					// same listener then also receives onError.
					final T result = parse(content.getData());
					mListener.onSuccess(result);
				} catch (Throwable t) {
					Log.e(HANDLER_TAG, "Failed to parse result", t);
					mListener.onError(t.getMessage());
				}
			} else {
				// The transport succeeded but the server reported failure, so the server's own
				// message goes to onError.
				mListener.onError(content.getMsg());
			}
		}

		@Override
		public void onError(int errorCode, String errorMessage, DAPIResponse content) {
			// content may be null on transport errors. It is only logged; the listener gets the
			// transport's errorMessage.
			if (content != null) {
				Log.v(HANDLER_TAG, content.toString());
			}

			mListener.onError(errorMessage);
		}

		public abstract T parse(String responseData) throws Exception;
	}
}
