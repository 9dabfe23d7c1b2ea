package com.meldelix.sdk.mobile.ane.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.Session;
import com.meldelix.core.DapiTest;
import com.meldelix.sdk.mobile.ane.AneTestCase;
import com.meldelix.sdk.mobile.ane.extensions.misocial.ConnectToSN;
import com.meldelix.sdk.push.PushNotificationManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import standin.DapiServer;

public class PushNotificationFunctionsTest extends AneTestCase {

    /**
     * Push needs a user session: the game logs in anonymously first, in a fresh process (no push client
     * or MiSocial of an earlier test).
     */
    @Before
    public void logIn() throws Exception {
        for (String name : new String[] {"com.meldelix.api.PushNotification.mPushNotification",
                "com.meldelix.sdk.misocial.MiSocial.sMiSocialInstance", "com.meldelix.sdk.misocial.Cache.sCache",
                "com.meldelix.sdk.snwrappers.FacebookWrapper.sWrapper", "com.meldelix.api.Zids.mZids"}) {
            final int dot = name.lastIndexOf('.');
            final Field field = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        final Field client = PushNotificationManager.class.getDeclaredField("mClient");
        client.setAccessible(true);
        client.set(PushNotificationManager.INSTANCE, null);
        assertEquals("zid z1", DapiTest.anonymousLogin(activity, dapi));
    }

    /** Google's C2DM service sends the app a broadcast; Android runs the service the app's receiver starts. */
    private void fromGoogle(Intent intent) throws Exception {
        activity.sendBroadcast(intent.addCategory(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        LocalNotificationFunctionsTest.runStartedService();
    }

    @Test
    public void setUpSendsTheTokenOnceRegistrationArrives() throws Exception {
        dapi.answer("pushNotification.addToContactList", new JSONObject().put("status", true));
        assertNull(call("pushnotifications_initialize"));
        call("pushnotifications_initializeNotifications", "", "24", "");
        final Intent register = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("push-sender@mail.example", register.getStringExtra("sender"));
        assertNull(dapi.lastCall("pushNotification.addToContactList"));

        fromGoogle(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
        final DapiServer.Call sent = dapi.awaitCall("pushNotification.addToContactList");
        assertEquals("reg-1", sent.args.getJSONObject("contact").getString("token"));
        assertEquals("z1", sent.args.getString("zid"));
    }

    @Test
    public void unavailableServiceIsAskedAgainAfterTheBackoff() throws Exception {
        call("pushnotifications_initializeNotifications", "", "24", "");
        shadowOf(activity.getApplication()).clearStartedServices();
        fromGoogle(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));

        final AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        LocalNotificationFunctionsTest.runStartedService();
        final Intent again = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", again.getAction());
        assertEquals("push-sender@mail.example", again.getStringExtra("sender"));
    }

    @Test
    public void receivedPushReachesTheCallback() throws Exception {
        call("pushnotifications_registerCallbackForEvent", 3, "cbPush");
        fromGoogle(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("payload", "{\"android\":{\"alert\":\"Your turn\"},\"e\":3}"));
        assertEquals("Your turn", awaitEnvelope("cbPush").getJSONObject("data").getString("message"));
        // and it is re-posted as a local notification
        assertEquals(1, shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void sendAnswersOnItsCallback() throws Exception {
        call("pushnotifications_initializeNotifications", "", "24", "");
        final String message = "{\"message\":\"Help me\",\"badgeNumber\":1,\"soundEffect\":\"\",\"expiry\":3600,\"messageID\":7}";
        dapi.answer("pushNotification.send", new JSONObject().put("sent", 1));
        call("pushnotifications_sendPushNotification", message, "z2", "24", false, "cbSend");
        assertEquals("{\"sent\":1}", awaitEnvelope("cbSend").getJSONObject("data").getString("response"));
        final DapiServer.Call sent = dapi.lastCall("pushNotification.send");
        assertEquals("z2", sent.args.getJSONObject("receiver").getString("zid"));
        assertEquals("Help me", sent.args.getJSONObject("messageBody").getJSONObject("android").getString("message"));

        dapi.fail("pushNotification.send", 500, "no such receiver");
        call("pushnotifications_sendPushNotification", message, "z3", "24", false, "cbSend");
        final JSONObject failed = awaitEnvelope("cbSend");
        assertEquals(1, failed.getInt("errorCode"));
        assertEquals("no such receiver", failed.getString("errorMsg"));
    }

    @Test
    public void pushFollowsTheNetworkItIsInitializedFor() throws Exception {
        call("pushnotifications_initializeNotifications", "", "24", "");
        call("misocial_initializeWithZliveAppId", "5000");
        dapi.answer("zids.map", new JSONObject("{\"100\":{\"1\":\"100\",\"18\":\"777\"}}"));
        call("misocial_connectToSN", "cbFb", "1", "fbapp");
        final Activity connect = Robolectric.buildActivity(ConnectToSN.ConnectToSNActivity.class,
                shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        shadowOf(connect).receiveResult(shadowOf(connect).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(Session.EXTRA_USER_ID, "100").putExtra(Session.EXTRA_ACCESS_TOKEN, "fbtoken")
                        .putExtra(Session.EXTRA_EXPIRES_IN, 3600L));
        assertEquals("777", awaitEnvelope("cbFb").getJSONObject("data").getString("zid"));

        call("pushnotifications_initializeNotifications", "", "1", "");
        dapi.answer("pushNotification.send", new JSONObject().put("sent", 1));
        call("pushnotifications_sendPushNotification",
                "{\"message\":\"Hi\",\"badgeNumber\":1,\"soundEffect\":\"\",\"expiry\":60,\"messageID\":7}", "z2", "24", false, "cbSend");
        awaitEnvelope("cbSend");
        final JSONObject sender = dapi.lastCall("pushNotification.send").args.getJSONObject("sender");
        assertEquals("777 18", sender.getString("zid") + " " + sender.getString("snId"));
        dapi.answer("pushNotification.setMessageLevelPermission", new JSONObject().put("permission", "on"));
        call("pushnotifications_subscribeToEvent", true, 3, "cbSub");
        awaitEnvelope("cbSub");
        assertEquals("777", dapi.lastCall("pushNotification.setMessageLevelPermission").args.getString("zid"));
    }

    @Test
    public void subscriptionsAnswerOnTheirCallbacks() throws Exception {
        call("pushnotifications_initializeNotifications", "", "24", "");
        dapi.answer("pushNotification.getPermissionList", new JSONObject().put("permission",
                new JSONObject().put("app7", new JSONObject().put("3", "on").put("5", "off"))));
        call("pushnotifications_getSubscribedMessageTypes", "app7", "cbTypes");
        final JSONObject types = awaitEnvelope("cbTypes").getJSONObject("data");
        assertTrue(types.getBoolean("3"));
        assertFalse(types.getBoolean("5"));

        dapi.answer("pushNotification.setMessageLevelPermission", new JSONObject().put("permission", "on"));
        call("pushnotifications_subscribeToEvent", true, 3, "cbSub");
        assertEquals("on", awaitEnvelope("cbSub").getJSONObject("data").getString("permission"));
        final DapiServer.Call set = dapi.lastCall("pushNotification.setMessageLevelPermission");
        assertEquals("3", set.args.getString("messageType"));
        assertEquals("on", set.args.getString("permission"));
    }
}
