package com.meldelix.sdk.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meldelix.api.PushNotification;
import com.meldelix.api.PushNotificationPermissions;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.core.util.UuidManager;
import com.meldelix.sdk.push.c2dm.C2DMRegistration;
import com.meldelix.sdk.push.c2dm.C2DMService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * A single enum constant makes this a process-wide singleton, and all push state lives in its
 * fields.
 */
public enum PushNotificationManager {
    INSTANCE;

    public final static String TAG = PushNotificationManager.class.getSimpleName();
    private final String PREFERENCE = "com.meldelix.sdk.push";
    private Context mContext;
    private PushNotification mClient = null;

    private final String PREF_KEY_SAVED_TOKEN = "smac_c2dm_reg_id";
    private boolean mIsInitialized = false;
    private String mUniqueId;
    private String mSenderId;
    private SocialUtil.SNID mSnid;

    private PushNotificationListener mNotificationListener;
    private PushSelectedListener mSelectedListener;
    private PushResponseListener<String> mRegisterResponseListener;

    /**
     * Keyed by message type, so a second queued message of the same type replaces the first one.
     */
    private final Map<Integer, PushNotificationMessage> mQueuedNotifications;

    PushNotificationManager() {
        mQueuedNotifications = new HashMap<Integer, PushNotificationMessage>();
    }

    /**
     * Allows the service to initialize itself with the necessary information.
     * @param context - application context
     * @param snid - Social Network ID for facebook or mobile, etc.
     * @param uniqueId
     * @param packageApk - ignored
     * @deprecated packageApk is no longer necessary.
     */
    @Deprecated
    public void init(Context context, SocialUtil.SNID snid, String uniqueId, String packageApk) {
        // A null snid is not rejected here; it is passed on to the session lookup.
        if ((context == null) || (uniqueId == null)) {
            throw new IllegalArgumentException("context and uniqueId cannot be null");
        }

        // The application context is kept instead of the caller's context, so a short-lived
        // activity is not held by the singleton.
        mContext = context.getApplicationContext();
        mSnid = snid;
        mUniqueId = uniqueId;
        // Listeners and queued messages are reset on every init, so callbacks from a previous init
        // are dropped.
        mRegisterResponseListener = null;
        mSelectedListener = null;
        mQueuedNotifications.clear();

        UserSession userSession = UserSessionManager.getInstance(mContext).getSession(mSnid);

        // The sender ID is cleared on every init, so a later send stops marking GCM until
        // registration sets it again.
        mSenderId = null;
        // Without a user session the manager stays uninitialized, and most public calls then do
        // nothing.
        if (userSession != null){
            // create / initialize the push notification client
            if (mClient == null) {
                mClient = PushNotification.getSharedInstance(mContext, snid);
            } else {
                // The client is reused across inits and only its social network ID is updated.
                mClient.setSocialNetworkId(snid);
            }

            mIsInitialized = true;
        }
    }

    /**
     * Initializes push manager with a globally unique ID
     * @param context
     * @param snid
     * @param uniqueId
     */
    public void init(Context context, SocialUtil.SNID snid, String uniqueId) {
        init(context, snid, uniqueId, null);
    }

    /**
     * Initializes push with the unique ID set by the SDK
     * @param context
     * @param snid
     */
    public void init(Context context, SocialUtil.SNID snid) {
        init(context, snid, UuidManager.getUuid(context), null);
    }

    /**
     * Returns the SNID that this push manager instance was initialized with
     * @return
     */
    public SocialUtil.SNID getSnid() {
        // Only logs here; the SNID is still returned, and it may be null before init.
        if (!mIsInitialized) {
            Log.e(TAG, "Cannot return SNID, push manager is uninitialized");
        }
        return mSnid;
    }

    /**
     * Enters the getRegistrationId workflow. If a token is already saved, a response is immediately returned.
     * Otherwise, a registration request is sent through C2DMRegistration.
     * @param senderId
     * @param force
     * @param listener
     */
    public void registerForPushNotifications(final String senderId, final boolean force, final PushResponseListener<String> listener) {
        // An empty sender ID is only logged; a null one would throw on the contains call below
        // once the manager is initialized.
        if (TextUtils.isEmpty(senderId)) {
            Log.e(TAG, "register: C2DM sender ID must be specified");
        }

        if (mIsInitialized) {
            // A sender ID that is not an email is kept as the GCM sender ID.
            if (!senderId.contains("@")) {
                Log.d(TAG, "Sender ID is not an email");
                mSenderId = senderId;
            }

            // The listener is stored before either branch, because the reuse branch reports back
            // synchronously and the register branch reports later through the C2DM callbacks.
            mRegisterResponseListener = listener;
            String registrationId = C2DMRegistration.getRegistrationId(mContext);
            if (!force && !TextUtils.isEmpty(registrationId)) {
                Log.d(TAG, "Using previously saved C2DM registration ID: " + registrationId);
                didRegisterForPushNotifications(registrationId);
            } else {
                // Backoff is reset so a forced or first registration starts right away instead of
                // waiting out an earlier retry delay.
                C2DMRegistration.resetBackoff(mContext);
                C2DMRegistration.register(mContext, senderId);
            }
        }
    }

    /**
     * Obtains the current registration ID and saves the token
     * @param force - force saving token even if one already was saved
     * @param listener
     */
    public void registerToken(final boolean force, final PushResponseListener<Boolean> listener) {
        // Reads the ID already stored by C2DMRegistration, which may be empty if registration has
        // not finished.
        String registrationId = C2DMRegistration.getRegistrationId(mContext);
        registerToken(null, registrationId, force, listener);
    }

    /**
     * Saves the token and completes the getRegistrationId workflow.
     * @param registrationId
     * @param force
     * @param listener
     */
    public void registerToken(final String registrationId, final boolean force, final PushResponseListener<Boolean> listener) {
        registerToken(null, registrationId, force, listener);
    }

    /**
     * Saves a token to the server overriding if there has been another one saved for a different package
     * @param packageName - package name to override the default with
     * @param registrationId - registration ID to save
     * @param force
     * @param listener
     */
    public void registerToken(String packageName, final String registrationId, final boolean force, final PushResponseListener<Boolean> listener) {
        // An empty ID is only logged, and processing continues with it.
        if (TextUtils.isEmpty(registrationId)) {
            Log.e(TAG, "registerToken: registrationId must be specified");
        }

        if (mIsInitialized) {
            String savedToken = getSavedToken();
            // The token is sent to the server when none is saved, when forced, or when it differs
            // from the saved one; otherwise success is reported without a request.
            if (TextUtils.isEmpty(savedToken) || force || !savedToken.equals(registrationId)) {

                if (packageName != null) {
                    // The package name is set on the shared client and stays in effect for later
                    // calls too.
                    mClient.setPackageName(packageName);
                }

                // The token is saved locally only once the server accepts it.
                mClient.addToContactList(registrationId, mUniqueId, mSenderId, new PushNotification.PushNotificationResponseListener<Boolean>() {

                    @Override
                    public void onSuccess(Boolean response) {
                        // If it was successfully saved on the server, save the token locally.
                        if (response) {
                            setSavedToken(registrationId);
                        }

                        if (listener != null) {
                            listener.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if (listener != null) {
                            listener.onError(error);
                        }
                    }

                });
            } else {
                Log.d(TAG, "Registration ID was previously sent to Meldelix");
                if (listener != null) {
                    listener.onSuccess(true);
                }
            }
        }
    }

    /**
     * Synchronously returns the current registration ID
     * @return
     */
    public String getRegistrationId() {
        // Returns an empty string rather than null while uninitialized.
        return mIsInitialized ? C2DMRegistration.getRegistrationId(mContext) : "";
    }

    /**
     * Should be called to start receiving notifications
     * @param listener
     */
    public void registerNotificationListener(PushNotificationListener listener) {

        // Setting null is allowed; later messages then go back into the queue.
        mNotificationListener = listener;

        // pipe the queued notifications to the registered listener
        if (mNotificationListener != null && !mQueuedNotifications.isEmpty()) {
            // The emptiness check above runs outside the lock, so a message queued right after it
            // may wait for the next registration.
            synchronized (mQueuedNotifications) {

                Iterator<Map.Entry<Integer, PushNotificationMessage>> iter = mQueuedNotifications.entrySet().iterator();

                while (iter.hasNext()) {
                    Map.Entry<Integer, PushNotificationMessage> entry = iter.next();

                    Log.d(TAG, "Notifying new listener of queued messages");
                    PushNotificationMessage msg = entry.getValue();

                    if (msg != null) {
                        mNotificationListener.onMessage(msg);
                    }

                    // Each entry is removed as it is delivered, so a message reaches only the
                    // first listener registered after it arrived.
                    iter.remove();
                }
            }
        }
    }

    /**
     * Registers a listener for when a notification is selected from the status bar
     * @param listener - Listener that is waiting
     */
    public void registerSelectedListener(PushSelectedListener listener) {
        // Ignored before init, and init clears it again, so this must be called after init.
        if (mIsInitialized) {
            mSelectedListener = listener;
        }
    }

    /**
     * Sends a notification with the given sandbox flag set on it.
     * @param useSandbox
     * @deprecated
     */
    @Deprecated
    public void sendNotification(boolean useSandbox, String receiverZid, SocialUtil.SNID receiverSnid, PushNotificationMessage notification, final PushResponseListener<String> listener) {
        notification.setUseSandbox(useSandbox);
        sendNotification(receiverZid, receiverSnid, notification, listener);
    }

    public void sendNotification(String receiverZid, SocialUtil.SNID receiverSnid, PushNotificationMessage notification, final PushResponseListener<String> listener) {

        if (mIsInitialized) {

            // A non-email sender ID set during registration marks the message for GCM transport.
            if (!TextUtils.isEmpty(mSenderId)) {
                notification.setUsesGCM(true);
                Log.d(TAG, "Added transport to the send message json");
            }

            JSONObject messageBody = null;
            try {
                messageBody = PushNotificationMessage.format(notification);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                // The early return happens only when a listener is present; with no listener,
                // sending goes on with a null body.
                if (listener != null) {
                    listener.onError(e.getMessage());
                    return;
                }
            }

            mClient.send(notification.getMessageType(), receiverZid, receiverSnid, messageBody, new PushNotification.PushNotificationResponseListener<String>() {

                @Override
                public void onSuccess(String response) {
                    if (listener != null) {
                        listener.onSuccess(response);
                    }
                }

                @Override
                public void onError(String error) {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }

            });
        }
    }

    public void getSubscribedMessageTypes(final PushResponseListener<PushNotificationPermissions> listener) {
        if (mIsInitialized) {
            mClient.getPermissionList(new PushNotification.PushNotificationResponseListener<PushNotificationPermissions>() {

                @Override
                public void onSuccess(PushNotificationPermissions response) {
                    if (listener != null) {
                        listener.onSuccess(response);
                    }
                }

                @Override
                public void onError(String error) {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }

            });
        }
    }

    /**
     * Unlike the plain flag checks elsewhere, this logs when the manager is not initialized.
     */
    private boolean isInitialized() {
        if (!mIsInitialized) {
            Log.e(TAG, "Request not possible, push manager is not initialized");
        }

        return mIsInitialized;
    }

    /**
     * Checks whether the given message type is subscribed for the current game.
     * @param eventId
     * @param listener
     */
    public void getGamePermission(final int eventId, final PushResponseListener<Boolean> listener) {
        if (isInitialized()) {
            getSubscribedMessageTypes(new PushResponseListener<PushNotificationPermissions>() {

                @Override
                public void onSuccess(PushNotificationPermissions response) {
                    boolean result = false;

                    // Uses the already-initialized session manager instance, which may be null,
                    // and this yields a false result.
                    UserSessionManager usm = UserSessionManager.getInitializedInstance();
                    UserSession userSession = null;
                    if (usm != null) {
                        userSession = usm.getSession(mSnid);
                    }

                    if (userSession != null) {
                        Map<Integer, Boolean> allSubscribed = response.getSubscribedMessageTypesForGame(userSession.mAppId);
                        // A type that is missing or explicitly false counts as not subscribed.
                        if (allSubscribed.keySet().contains(eventId) && allSubscribed.get(eventId)) {
                            result = true;
                        }
                    }

                    if (listener != null) {
                        listener.onSuccess(result);
                    }
                }

                @Override
                public void onError(String error) {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }

            });
        }
    }

    /**
     * Sets the status of a specific message type
     * @param messageType
     * @param subscribe
     * @param listener
     */
    public void setEventSubscription(final int messageType, final boolean subscribe, final PushResponseListener<JSONObject> listener) {
        if (mIsInitialized) {
            mClient.setMessageLevelPermission(messageType, subscribe, new PushNotification.PushNotificationResponseListener<JSONObject>() {

                @Override
                public void onSuccess(JSONObject response) {
                    if (listener != null) {
                        listener.onSuccess(response);
                    }
                }

                @Override
                public void onError(String error) {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            });
        }
    }

    /**
     * Sets the app level permission for the given group
     */
    public void setAppLevelPermission(final PushNotification.GroupType group, final boolean state, final PushResponseListener<Boolean> listener) {
        if (mIsInitialized) {
            mClient.setAppLevelPermission(group, state, new PushNotification.PushNotificationResponseListener<Boolean>() {

                @Override
                public void onSuccess(Boolean response) {
                    if (listener != null) {
                        listener.onSuccess(response);
                    }
                }

                @Override
                public void onError(String error) {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }

            });
        }
    }

    /**
     * Removes the supplied token from the server.
     * @param regId
     * @param filter
     * @param listener
     */
    public void removeFromContactList(String regId, PushNotification.FilterType filter, final PushResponseListener<Boolean> listener) {
        if (mIsInitialized) {
            mClient.removeFromContactList(regId, filter, new PushNotification.PushNotificationResponseListener<Boolean>() {

                @Override
                public void onSuccess(Boolean response) {
                    if (listener != null) {
                        listener.onSuccess(response);
                    }
                }

                @Override
                public void onError(String error) {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }

            });
        }
    }

    /**
     * Allows a developer to get the intent that can be queued up for a status bar notification
     * @param context
     * @param extraAppData - (Optional) data defined by the developer for a particular notification
     * @return the intent
     */
    public Intent getNotificationSelectedIntent(Context context, Object extraAppData) {
        return C2DMService.getNotificationSelectedIntent(context, extraAppData);
    }

    /**
     * Creates a pending intent for a status bar message
     * @param context
     * @param intent
     * @return the pending intent
     */
    public PendingIntent getNotificationSelectedPendingIntent(Context context, Intent intent) {
        return C2DMService.getNotificationSelectedPendingIntent(context, intent);
    }

    /**
     * Called by the C2DM receiver to notify this manager that a registration ID was received
     * @param registrationId
     */
    public void didRegisterForPushNotifications(String registrationId) {
        // Does nothing if registerForPushNotifications has not set a listener since the last init.
        if (mRegisterResponseListener != null) {
            mRegisterResponseListener.onSuccess(registrationId);
        }
    }

    /**
     * Called by the C2DM receiver when unregister was successful
     * @param context
     */
    public void didUnregister(Context context) {
    }

    /**
     * Called by the C2DM receiver when an error from the C2DM servers occurred when registering
     * @param context
     * @param errorId
     */
    public void didReceiveRegistrationError(Context context, String errorId) {
        if (mRegisterResponseListener != null) {
            mRegisterResponseListener.onError(errorId);
        }
    }

    /**
     * Called by the C2DM receiver when a notification message is received
     * @param context
     * @param notification
     */
    public void didReceiveMessage(Context context, PushNotificationMessage notification) {
        Log.d(TAG, "C2DMService received notification message " + notification.getMessage());

        // With no listener the message is cached by type until one registers.
        if (mNotificationListener != null) {
            mNotificationListener.onMessage(notification);
        } else {
            // cache the message until the listener registers
            synchronized (mQueuedNotifications) {
                Log.d(TAG, "Queueing received notification for message type " + notification.getMessageType());
                mQueuedNotifications.put(notification.getMessageType(), notification);
            }
        }
    }

    /**
     * Called from the activity that took the selected notification intent
     * @param appData
     */
    public void didSelectNotification(String appData) {
        if (mSelectedListener != null) {
            mSelectedListener.onNotificationSelected(appData);
        }
    }

    /**
     * Simply stores the received token locally
     * @param token
     */
    private void setSavedToken(String token) {
        if (mIsInitialized) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_KEY_SAVED_TOKEN, token);
            // Writes synchronously with commit, so the token is stored before the listener is
            // notified.
            editor.commit();
        }
    }

    /**
     * Returns the saved token
     * @return
     */
    private String getSavedToken() {
        // Returns an empty string when nothing is saved or the manager is uninitialized, and both
        // cases trigger a fresh server save.
        return mIsInitialized ? (mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString(PREF_KEY_SAVED_TOKEN, "")) :"";
    }
}
