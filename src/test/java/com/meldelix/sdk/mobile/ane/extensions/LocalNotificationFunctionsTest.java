/*
 * Checks the local notification functions end to end under Robolectric: queueing sets an alarm,
 * firing the alarm shows the notification, and tapping it sends its userinfo back on the
 * registered callback. The helpers play Android's part in a fixed order. fireNextAlarm fires the
 * earliest alarm, drains the main looper so the broadcast reaches its receiver, then runs the
 * started service. tap sends the notification's content intent and runs the service that intent
 * starts. The last test clears ZdkANEContext.instance to show that a tap with no context is held
 * until a new host registers the callback.
 */
package com.meldelix.sdk.mobile.ane.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.adobe.fre.AirHost;
import com.meldelix.sdk.mobile.ane.AneTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class LocalNotificationFunctionsTest extends AneTestCase {

    /**
     * Builds the JSON argument that queueLocalNotification takes. time is the delay in seconds (60
     * triggers at now plus 60000 ms). userinfo is itself a JSON string, escaped a second time so
     * it stays a string inside the outer object. queue("Crops", 60, 7) gives titleText Crops,
     * contentText "Crops text", tickerText "Crops ticker" and userinfo {"lnID":7}.
     */
    private static String queue(String title, int seconds, int id) {
        return "{\"time\":" + seconds + ",\"contentText\":\"" + title + " text\",\"titleText\":\"" + title
                + "\",\"tickerText\":\"" + title + " ticker\",\"notifId\":" + id + ",\"userinfo\":\"{\\\"lnID\\\":" + id + "}\"}";
    }

    private AlarmManager alarms() {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    /** Android at the alarm: the broadcast reaches the receiver, which starts the service. Returns the trigger time. */
    private long fireNextAlarm() throws Exception {
        // The second test depends on this being the earliest pending alarm, since "Sooner" is
        // queued after "Later" yet fires first.
        final ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        shadowOf(alarms()).fireAlarm(alarm);
        // The alarm's broadcast waits on the main looper; without idling it, the receiver never
        // runs and no service is started.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        return alarm.triggerAtTime;
    }

    /** Android runs the service that was started last. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void runStartedService() throws Exception {
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The started intent names its component, so the class is loaded by that name.
        // IntentService subclasses run through handleIntent, while a plain Service is driven
        // through startCommand with flags 0 and start id 1.
        final Class cls = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService(cls, intent).create().handleIntent();
        } else {
            Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 1);
        }
    }

    private Notification shown(int id) {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The user taps it: Android sends its PendingIntent and runs the service it starts. */
    private void tap(int id) throws Exception {
        shown(id).contentIntent.send();
        runStartedService();
    }

    @Test
    public void queuedNotificationIsShownAndItsTapCallsBack() throws Exception {
        assertNull(call("localnotifications_initialize"));
        assertNull(call("localnotifications_setApplicationBadgeNumberToZero"));
        call("localnotifications_registerLocalNotificationCallback", "cbLocal");
        // Taken before queueing, so the trigger can be checked as now plus 60 seconds within a
        // one-second tolerance.
        final long now = System.currentTimeMillis();
        call("localnotifications_queueLocalNotification", queue("Crops", 60, 7));
        // Queueing only schedules an alarm, so nothing is shown until it fires.
        assertNull(shown(7));

        assertEquals(now + 60000, fireNextAlarm(), 1000);
        final Notification n = shown(7);
        assertEquals("Crops", shadowOf(n).getContentTitle());
        assertEquals("Crops text", shadowOf(n).getContentText());
        assertEquals("Crops ticker", n.tickerText);

        tap(7);
        assertEquals(7, awaitEnvelope("cbLocal").getJSONObject("data").getInt("lnID"));
        // While a context is alive, the tap answers on the callback and starts no activity.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void twoNotificationsFireInTimeOrderWithTheirOwnContent() throws Exception {
        call("localnotifications_registerLocalNotificationCallback", "cbLocal");
        call("localnotifications_queueLocalNotification", queue("Later", 120, 1));
        call("localnotifications_queueLocalNotification", queue("Sooner", 30, 2));

        final long first = fireNextAlarm();
        // The first firing shows only the 30-second notification, id 2; id 1 waits for the second
        // alarm.
        assertNull(shown(1));
        assertEquals("Sooner", shadowOf(shown(2)).getContentTitle());
        assertTrue(fireNextAlarm() > first);
        assertEquals("Later", shadowOf(shown(1)).getContentTitle());

        tap(1);
        assertEquals(1, awaitEnvelope("cbLocal").getJSONObject("data").getInt("lnID"));
    }

    @Test
    public void cancelLeavesNothingToFire() throws Exception {
        call("localnotifications_queueLocalNotification", queue("Crops", 60, 7));
        call("localnotifications_cancelScheduledNotifications");
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void tapWithNoContextAliveCallsBackOnceTheAppIsUp() throws Exception {
        call("localnotifications_queueLocalNotification", queue("Crops", 60, 7));
        fireNextAlarm();
        // Clearing the static context models a tap that arrives while the app is not running.
        ZdkANEContext.instance = null;
        tap(7);
        assertNoEvent();

        // The held tap started a launch activity instead of sending an event; that intent is used
        // to build a new Activity and host, as on a relaunch.
        final Intent launch = shadowOf(activity.getApplication()).getNextStartedActivity();
        host = new AirHost(Robolectric.buildActivity(Activity.class, launch).setup().get());
        call("localnotifications_registerLocalNotificationCallback", "cbCold");
        // Registering the callback on the new host delivers the held tap, still carrying lnID 7.
        assertEquals(7, awaitEnvelope("cbCold").getJSONObject("data").getInt("lnID"));
    }
}
