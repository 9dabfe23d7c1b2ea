package com.meldelix.sdk.mobile.ane;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adobe.fre.AirHost;
import com.meldelix.core.usersession.UserSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import standin.DapiServer;

/** Plays the AIR app: an Activity, the host over it, and the status events it collects. */
@RunWith(RobolectricTestRunner.class)
public abstract class AneTestCase {

    protected Activity activity;
    protected AirHost host;
    /** The game's DAPI server stand-in; the DAPI address setting points at it. */
    protected DapiServer dapi;

    @Before
    public void startHost() {
        dapi = new DapiServer();
        // This is set before the activity and host exist, so every DAPI request from the host goes
        // to dapi.
        UserSession.sDapiUrl = dapi.url();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new AirHost(activity);
    }

    @After
    public void stopDapi() {
        dapi.stop();
    }

    protected Object call(String name, Object... args) {
        return host.call(name, args);
    }

    /** Runs the main looper until a status event arrives (5 s at most). */
    protected AirHost.StatusEvent awaitEvent() throws InterruptedException {
        // The wait is capped at 5000 ms; on expiry the assert fails with "no status event" instead
        // of hanging.
        final long deadline = System.currentTimeMillis() + 5000;
        AirHost.StatusEvent event = null;
        while (event == null && System.currentTimeMillis() < deadline) {
            // Robolectric runs main-looper work only when idled, so each pass drains the looper
            // before polling.
            shadowOf(Looper.getMainLooper()).idle();
            // The 10 ms poll also leaves time for events delivered from other threads.
            event = host.events.poll(10, TimeUnit.MILLISECONDS);
        }
        assertNotNull("no status event", event);
        return event;
    }

    /** The next status event, which must carry code; its level parsed as the JSON envelope. */
    protected JSONObject awaitEnvelope(String code) throws Exception {
        final AirHost.StatusEvent event = awaitEvent();
        org.junit.Assert.assertEquals(code, event.code);
        // The JSON envelope travels in the event's level string.
        return new JSONObject(event.level);
    }

    protected void assertNoEvent() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // This waits 200 ms after draining the looper; any event in that window fails the check.
        assertNull(host.events.poll(200, TimeUnit.MILLISECONDS));
    }
}
