package com.meldelix.sdk.push;

import android.os.Bundle;
import android.text.TextUtils;

import com.meldelix.core.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Boilerplate object representation of a push notification message
 */
public class PushNotificationMessage {

    private final static String TAG = PushNotificationMessage.class.getSimpleName();

    private static final String PAYLOAD_JSON_KEY_VERSION = "v";

    private static final String PAYLOAD_JSON_KEY_MESSAGE_REQUEST = "message";
    private static final String PAYLOAD_JSON_KEY_MESSAGE_RESPONSE = "alert";

    private static final String PAYLOAD_JSON_KEY_BADGE_COUNT = "b";
    private static final String PAYLOAD_JSON_KEY_EXPIRY = "t";
    private static final String PAYLOAD_JSON_KEY_SOUND = "sound";
    private static final String PAYLOAD_JSON_KEY_MESSAGE_TYPE = "e";

    private static final String PAYLOAD_JSON_KEY_ANDROID = "android";

    private static final String PAYLOAD_JSON_KEY_APP_DATA = "appData";
    private static final String PAYLOAD_JSON_KEY_TEMPLATE_VARS = "vars";

    private static final String PAYLOAD_JSON_KEY_TRANSPORT = "transport";

    private static final String PAYLOAD_JSON_KEY_USE_SANDBOX = "sandbox";

    /* Meaningful, expected way to show this message */
    private String mMessage;
    /* Badge Count */
    private int mBadgeCount;
    /* Time to Live */
    private long mExpiry;
    /* Included sound to play, if any. Null or empty indicates no sound */
    private String mSound;
    /* type of the message */
    private int mMessageType;

    /* json representation of template variables */
    private JSONObject mTemplateVariables;
    /* json representation of custom app data */
    private JSONObject mAppData;

    private boolean useSandbox;

    private String mFromSenderId = null;
    private String mCollapseKey = null;

    /* indicates whether the notification is being sent over GCM */
    private boolean usesGCM;

    public PushNotificationMessage()
    {
        // no op
    }

    /**
     * The bundle is currently ignored.
     */
    public PushNotificationMessage(Bundle bundle) throws JSONException {
    }

    /**
     * Parses the incoming payload and converts to a PushNotificationMessage.
     * @param json
     * @return
     */
    public static PushNotificationMessage parse(JSONObject json) throws JSONException {
    	
    	Log.v(TAG, "PushNotificationMessage::parse json " + json.toString());
    	
        PushNotificationMessage notification = new PushNotificationMessage();

        // First parse out the push notification info
        String message = json.getJSONObject(PAYLOAD_JSON_KEY_ANDROID).getString(PAYLOAD_JSON_KEY_MESSAGE_RESPONSE);
        notification.setMessage(message);
        // Removes a top-level alert key, not the nested one, so the android object stays in the
        // app data.
        json.remove(PAYLOAD_JSON_KEY_MESSAGE_RESPONSE);

        // Optional fields default to 0 or an empty string and are removed from the input, so they
        // do not appear twice in the app data.
        int badgeCount = json.optInt(PAYLOAD_JSON_KEY_BADGE_COUNT, 0);
        notification.setBadgeCount(badgeCount);
        json.remove(PAYLOAD_JSON_KEY_BADGE_COUNT);

        long expiry = json.optLong(PAYLOAD_JSON_KEY_EXPIRY, 0);
        notification.setExpiry(expiry);
        json.remove(PAYLOAD_JSON_KEY_EXPIRY);

        String sound = json.optString(PAYLOAD_JSON_KEY_SOUND, "");
        notification.setSound(sound);
        json.remove(PAYLOAD_JSON_KEY_SOUND);

        int messageType = json.optInt(PAYLOAD_JSON_KEY_MESSAGE_TYPE, 0);
        notification.setMessageType(messageType);
        json.remove(PAYLOAD_JSON_KEY_MESSAGE_TYPE);

        // Everything left is optional appData
        notification.setAppData(json);

        return notification;
    }

    /**
     * Builds a body shaped like {android: {message, transport?, sandbox, appData: {custom keys, v,
     * b, t, sound?, e}}, vars?}.
     */
    public static JSONObject format(PushNotificationMessage notification) throws Exception {
        JSONObject appDataJson = new JSONObject();

        // Copy the optional custom app data
        if (notification.getAppData() != null) {
            Iterator<String> appDataKeys = notification.getAppData().keys();
            while (appDataKeys.hasNext()) {
                String appDataKey = appDataKeys.next();
                // Custom keys are copied first, so the reserved keys written below override any
                // custom key with the same name.
                appDataJson.put(appDataKey, notification.getAppData().get(appDataKey));
            }
        }

        appDataJson.put(PAYLOAD_JSON_KEY_VERSION, "1.0"); // version

        appDataJson.put(PAYLOAD_JSON_KEY_BADGE_COUNT, notification.getBadgeCount()); // badge count
        appDataJson.put(PAYLOAD_JSON_KEY_EXPIRY, notification.getExpiry()); // TTL for message

        // The sound key is left out when the sound is null or empty, which means no sound.
        if (!TextUtils.isEmpty(notification.getSound())) {
            appDataJson.put(PAYLOAD_JSON_KEY_SOUND, notification.getSound()); // sound to play on notification
        }

        appDataJson.put(PAYLOAD_JSON_KEY_MESSAGE_TYPE, notification.getMessageType());

        JSONObject androidJson = new JSONObject();

            // Message that is displayed to user
        if (notification.getMessage() != null) {
            androidJson.put(PAYLOAD_JSON_KEY_MESSAGE_REQUEST, notification.getMessage());
        }

        if (notification.isUsesGCM()) {
            androidJson.put(PAYLOAD_JSON_KEY_TRANSPORT, "gcm");
            Log.d(TAG, "Added transport to the send message json");
        }
        // The sandbox flag is written as the string "1" or "0", not as a JSON boolean.
        androidJson.put(PAYLOAD_JSON_KEY_USE_SANDBOX, (notification.isUseSandbox() ? "1" : "0"));
        androidJson.put(PAYLOAD_JSON_KEY_APP_DATA, appDataJson);

        JSONObject messageBodyJson = new JSONObject();
        messageBodyJson.put(PAYLOAD_JSON_KEY_ANDROID, androidJson);

        // Set the template variables that will be sent in the notification
        if (notification.getTemplateVariables() != null) {
            messageBodyJson.put(PAYLOAD_JSON_KEY_TEMPLATE_VARS, notification.getTemplateVariables());
        }

        Log.v(TAG, "PushNotificationMessage:format " + messageBodyJson);

        return messageBodyJson;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(final String message) {
        mMessage = message;
    }

    public int getBadgeCount() {
        return mBadgeCount;
    }

    public void setBadgeCount(final int badgeCount) {
        mBadgeCount = badgeCount;
    }

    public long getExpiry() {
        return mExpiry;
    }

    public void setExpiry(final long expiry) {
        mExpiry = expiry;
    }

    public String getSound() {
        return mSound;
    }

    public void setSound(final String sound) {
        mSound = sound;
    }

    public int getMessageType() {
        return mMessageType;
    }

    public void setMessageType(final int messageType) {
        mMessageType = messageType;
    }

    /**
     * Manually set the template variables payload with the provided JSON object
     * <code>
     * JSONObject json = new JSONObject();<br/>
     * json.put("foo", "bar");<br/>
     * PushNotificationMessage.setTemplateVariables(json);
     * </code>
     * @param vars
     */
    public void setTemplateVariables(final JSONObject vars) {
        mTemplateVariables = vars;
    }

    public JSONObject getTemplateVariables() {
        return mTemplateVariables;
    }

    public JSONObject getAppData() {
        return mAppData;
    }

    /**
     * Manually set custom app data with the provided JSON object
     * <code>
     * JSONObject json = new JSONObject();<br/>
     * json.put("foo", "bar");<br/>
     * PushNotificationMessage.setAppData(json);
     * </code>
     * @param appData
     */
    public void setAppData(final JSONObject appData) {
        mAppData = appData;
    }

    public String getFromSenderId() {
        return mFromSenderId;
    }

    public void setFromSenderId(String mFromSenderId) {
        this.mFromSenderId = mFromSenderId;
    }

    public String getCollapseKey() {
        return mCollapseKey;
    }

    public void setCollapseKey(String mCollapseKey) {
        this.mCollapseKey = mCollapseKey;
    }

    /**
     * A failed put is only logged, and the entry is skipped.
     */
    private void addKeyValue(JSONObject target, String key, String value) {
        try {
            target.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to set '" + value + "' on key '" + key + "' for object '" + target + "': " + e.getMessage());
        }
    }

    // TEMPLATE VARIABLES

    public void addVarData(String key, String value) {
        // Created lazily, so template variables stay null and are left out of format until the
        // first add.
        if (mTemplateVariables == null) {
            mTemplateVariables = new JSONObject();
        }

        addKeyValue(mTemplateVariables, key, value);
    }

    //CUSTOMAPP DATA

    public void addAppData(String key, String value) {
        if (mAppData == null) {
            mAppData = new JSONObject();
        }

        addKeyValue(mAppData, key, value);
    }

    public boolean isUsesGCM() {
        return usesGCM;
    }

    public void setUsesGCM(boolean usesGCM) {
        this.usesGCM = usesGCM;
    }

    public boolean isUseSandbox() {
        return useSandbox;
    }

    public void setUseSandbox(boolean useSandbox) {
        this.useSandbox = useSandbox;
    }
}
