package com.meldelix.sdk.push.c2dm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushNotificationMessage;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Service that handles C2DM registration responses, received messages,
 * registration retries and notification selections.
 */
public class C2DMService extends IntentService {
    private static final String TAG = C2DMService.class.getSimpleName();

    // Actions sent by Google's C2DM system
    private static final String INTENT_C2DM_MESSAGE_RECEIVED = "com.google.android.c2dm.intent.RECEIVE";
    private static final String INTENT_C2DM_REGISTRATION_RESPONSE = "com.google.android.c2dm.intent.REGISTRATION";

    private static final String INTENT_RETRY_REGISTRATION = "com.google.android.c2dm.intent.RETRY";

    // Some keys from the Google's C2DM system
    private static final String BUNDLE_KEY_COLLAPSE_KEY = "collapse_key";
    private static final String BUNDLE_KEY_PAYLOAD = "payload";
    private static final String BUNDLE_KEY_FROM = "from";

    // Our custom notification selected action
    private static final String INTENT_NOTIFICATION_SELECTED = "com.meldelix.sdk.push.NOTIFICATION_SELECTED";
    final private static String INTENT_EXTRA_PUSH_APP_DATA = "pushAppData";

    private static final String WAKELOCK_KEY = "C2DM_LIB";

    private static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    private static PowerManager.WakeLock mWakeLock;
    private static final String EXTRA_ERROR = "error";
    private static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String EXTRA_UNREGISTERED = "unregistered";

    /**
     * Construct a C2DM service.
     * 
     */
    public C2DMService() {
        super("C2DMService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Unknown actions are ignored,
     * but the finally block still runs for them.
     */
    @Override
    public final void onHandleIntent(Intent intent) {
        try {
            Context context = getApplicationContext();
            if (intent.getAction().equals(INTENT_C2DM_REGISTRATION_RESPONSE)) {
                handleRegistrationResponse(context, intent);
            } else if (intent.getAction().equals(INTENT_C2DM_MESSAGE_RECEIVED)) {
                handleMessageReceived(context, intent);
            } else if (intent.getAction().equals(INTENT_RETRY_REGISTRATION)) {
                handleRetryRegistration(context, intent);
            } else if (intent.getAction().equals(INTENT_NOTIFICATION_SELECTED)) {
                handleNotificationSelected(context, intent);
            }
        } finally {
            // Releases the lock taken in runIntentInThisService so the device can sleep once this
            // intent is handled. The isHeld check covers intents started without it, such as a
            // notification selection delivered through getService.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * Handle the registration response from C2DM.
     *
     * @param context Context
     * @param intent Intent from C2DM
     */
    private void handleRegistrationResponse(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(EXTRA_ERROR);
        String removed = intent.getStringExtra(EXTRA_UNREGISTERED);
        Log.d(TAG, "registrationId = " + registrationId + ", error = " + error + ", removed = " + removed);
        // The unregistered extra is checked before error, so an unregister response is never
        // handled as a registration error.
        if (removed != null) {
            // Remember we are unregistered
            C2DMRegistration.clearRegistrationId(context);
            PushNotificationManager.INSTANCE.didUnregister(context);
        } else if (error != null) {
            // We are not registered, and cannot be. Reset any existing registration
            C2DMRegistration.clearRegistrationId(context);
            // Log the error
            Log.e(TAG, "Registration error " + error);
            // Tell the notification manager
            PushNotificationManager.INSTANCE.didReceiveRegistrationError(context, error);
            // Try to reregister if the service wasn't available
            if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
                // The alarm uses the current backoff and the doubled value is stored for the next
                // failure. For example, 3000 ms schedules a retry in 3 s and stores 6000.
                long backoff = C2DMRegistration.getBackoff(context);
                Log.d(TAG, "Scheduling registration retry, backoff = " + backoff);
                Intent retryIntent = new Intent(INTENT_RETRY_REGISTRATION);
                // The retry is sent as a broadcast carrying the RETRY action, not as a direct
                // start of this service.
                PendingIntent retryPIntent = PendingIntent.getBroadcast(context, 0, retryIntent, 0);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // ELAPSED_REALTIME does not wake the device, so a retry that comes due during
                // sleep is delivered at the next wake.
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, retryPIntent);
                // Next retry should wait longer.
                backoff *= 2;
                C2DMRegistration.setBackoff(context, backoff);
            }
        } else {
            // Store the registration ID, and report to anyone that is listening for our
            // registration
            C2DMRegistration.setRegistrationId(context, registrationId);
            PushNotificationManager.INSTANCE.didRegisterForPushNotifications(registrationId);
        }
    }

    /**
     * Handle receiving a message via C2DM. This will parse out the message
     * keys into PushNotificationMessage and fire the event of message reception.
     *
     * @param context Context
     * @param intent Intent with the message data
     */
    private void handleMessageReceived(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Log.v(TAG, "Bundle keys " + Arrays.toString(extras.keySet().toArray()));
            try {
                // A missing payload, bad JSON or a failed parse all end in the catch below. The
                // message is then only logged and never passed to the manager.
                if (extras.containsKey(BUNDLE_KEY_PAYLOAD)) {
                    String messagePayload = extras.getString(BUNDLE_KEY_PAYLOAD);
                    JSONObject payloadJSON = new JSONObject(messagePayload);
                    PushNotificationMessage message = PushNotificationMessage.parse(payloadJSON);
                    Log.v(TAG, "handleMessageReceived messageType " + message.getMessageType());
                    // from and collapse_key are optional and are copied only when present.
                    if (extras.containsKey(BUNDLE_KEY_FROM)) {
                        message.setFromSenderId(extras.getString(BUNDLE_KEY_FROM));
                    }
                    if (extras.containsKey(BUNDLE_KEY_COLLAPSE_KEY)) {
                        message.setCollapseKey(extras.getString(BUNDLE_KEY_COLLAPSE_KEY));
                    }
                    PushNotificationManager.INSTANCE.didReceiveMessage(context, message);
                } else {
                    throw new IllegalArgumentException("Bundle in C2DM message extra did not contain expected key " + BUNDLE_KEY_PAYLOAD);
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not parse push notification data", e);
            }
        }
    }

    /**
     * Handle retry registration after a failure.
     * 
     * @param context Context
     * @param intent Intent
     */
    private void handleRetryRegistration(Context context, Intent intent) {
        // A retry needs the sender ID saved by an earlier registration. Without it nothing is
        // retried.
        String senderId = C2DMRegistration.getSenderId(context);
        if (senderId != null) {
            Log.d(TAG, "Retrying C2DM registration");
            C2DMRegistration.register(context, senderId);
        } else {
            Log.e(TAG, "Could not retry registration as no sender ID was set. Make sure to call C2DMService.register first");
        }
    }

    /**
     * Handles a selection of a notification
     *
     * @param context Context
     * @param intent Intent with our app extra data
     */
    private void handleNotificationSelected(Context context, Intent intent) {
        // Stays null when the extra is absent, and the manager is still told about the selection.
        String pushAppData = null;
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey(INTENT_EXTRA_PUSH_APP_DATA)) {
            pushAppData = extras.getString(INTENT_EXTRA_PUSH_APP_DATA);
        }
        // Tell the manager
        PushNotificationManager.INSTANCE.didSelectNotification(pushAppData);
    }
    
    /**
     * Builds the intent that delivers a notification selection to this service.
     * 
     * @param context Context
     * @param appData Optional app data
     * @return the notification selected intent
     */
    public static Intent getNotificationSelectedIntent(Context context, Object appData) {
        Intent result = new Intent();
        // The explicit component means only this service receives the selection.
        result.setClassName(context, C2DMService.class.getName());
        result.setAction(INTENT_NOTIFICATION_SELECTED);
        if (appData != null) {
            // Only the string form of appData is carried.
            result.putExtra(INTENT_EXTRA_PUSH_APP_DATA, appData.toString());
        }
        return result;
    }
    
    /**
     * Gets a service PendingIntent for the provided intent.
     * 
     * @param context Context
     * @param intent Intent
     * @return the pending intent
     */
    public static PendingIntent getNotificationSelectedPendingIntent(Context context, Intent intent) {
        
        // Request code 0 and FLAG_UPDATE_CURRENT make intents that compare equal apart from extras
        // share one PendingIntent. Each call then replaces the extras of earlier ones.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    
    /**
     * Acquires the wake lock and starts this service with the given intent.
     * 
     * @param context Context
     * @param intent Intent
     */
    static void runIntentInThisService(Context context, Intent intent) {
        // The wake lock is created once and reused by every later start.
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
        }
        // Acquired before startService so the device stays awake until onHandleIntent runs. It is
        // released in that method's finally block.
        mWakeLock.acquire();
        // Overrides any component already set, so the intent always goes to this service.
        intent.setClassName(context, C2DMService.class.getName());
        context.startService(intent);
    }

}
