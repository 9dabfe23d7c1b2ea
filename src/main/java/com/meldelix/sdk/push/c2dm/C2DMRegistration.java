package com.meldelix.sdk.push.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Registration with Google's C2DM service and the state it leaves: the registration ID Google
 * gave, the sender ID it was asked with and the retry backoff. Kept in preferences of its own,
 * apart from the token PushNotificationManager saves once the server accepted it.
 */
public class C2DMRegistration {

    private static final String PREFERENCE = "com.meldelix.sdk.push.c2dm";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_SENDER_ID = "sender_id";
    private static final String KEY_BACKOFF = "backoff";
    /**
     * 30 seconds. This is the first retry wait and the value resetBackoff restores.
     */
    private static final long DEFAULT_BACKOFF = 30000;

    private static final String INTENT_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String GSF_PACKAGE = "com.google.android.gsf";

    /**
     * Asks C2DM for a registration ID; the answer comes back as the REGISTRATION broadcast.
     */
    public static void register(Context context, String senderId) {
        // The sender ID is stored before the request goes out, so getSenderId reports it while the
        // answer is still pending.
        prefs(context).edit().putString(KEY_SENDER_ID, senderId).commit();
        Intent intent = new Intent(INTENT_REGISTER);
        // The Google services package is named here, so the request goes to that package only.
        intent.setPackage(GSF_PACKAGE);
        // C2DM reads the "app" extra as a PendingIntent that identifies the calling app.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", senderId);
        context.startService(intent);
    }

    /**
     * The registration ID, or "" when there is none.
     */
    public static String getRegistrationId(Context context) {
        // An empty string, not null, means there is no registration.
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static void setRegistrationId(Context context, String registrationId) {
        // commit writes before it returns, so the ID is on disk once this call ends.
        prefs(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
    }

    public static void clearRegistrationId(Context context) {
        prefs(context).edit().remove(KEY_REGISTRATION_ID).commit();
    }

    /**
     * The sender ID of the last register call, or null.
     */
    public static String getSenderId(Context context) {
        return prefs(context).getString(KEY_SENDER_ID, null);
    }

    /**
     * Milliseconds to wait before the next registration retry.
     */
    public static long getBackoff(Context context) {
        return prefs(context).getLong(KEY_BACKOFF, DEFAULT_BACKOFF);
    }

    public static void setBackoff(Context context, long backoff) {
        // Stored at once with commit, so a retry scheduled right after reads the new wait.
        prefs(context).edit().putLong(KEY_BACKOFF, backoff).commit();
    }

    public static void resetBackoff(Context context) {
        setBackoff(context, DEFAULT_BACKOFF);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
    }
}
