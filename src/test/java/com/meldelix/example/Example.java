package com.meldelix.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.adobe.fre.AirHost;
import com.meldelix.core.usersession.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import standin.DapiServer;

/**
 * The start: plays the AIR app. Each line of the calls file (-Dcalls=FILE) is a JSON array, the
 * ActionScript name and then its arguments; the example calls it through the AIR host and prints the
 * return value and the status events that arrive.
 * <p>
 * It starts the game's DAPI server stand-in and points the DAPI address setting at it. The answers
 * file (-Danswers=FILE, optional) is a JSON object {"answers": {method: data}, "errors": {method:
 * {"code": n, "message": text}}}; each DAPI call the stand-in receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Android's part: external storage is mounted; it is target/example-storage, kept after the run
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get("target", "example-storage").toAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final DapiServer dapi = startDapi();
        final AirHost host = new AirHost(activity);
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            final JSONArray call = new JSONArray(line);
            final Object[] args = new Object[call.length() - 1];
            for (int i = 0; i < args.length; i++) {
                args[i] = call.isNull(i + 1) ? null : call.get(i + 1);
            }
            System.out.println("call   " + line.trim());
            System.out.println("return " + host.call(call.getString(0), args));
            final long deadline = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < deadline) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                // Android's part: an Activity the code starts is created and resumed.
                for (Intent started; (started = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity()) != null;) {
                    Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                            .asSubclass(Activity.class), started).setup();
                }
                final AirHost.StatusEvent event = host.events.poll(100, TimeUnit.MILLISECONDS);
                if (event != null) {
                    System.out.println("event  " + event);
                }
                for (; printed < dapi.calls().size(); printed++) {
                    System.out.println("dapi   " + dapi.calls().get(printed));
                }
            }
        }
        dapi.stop();
    }

    static DapiServer startDapi() throws Exception {
        final DapiServer dapi = new DapiServer();
        UserSession.sDapiUrl = dapi.url();
        final String file = System.getProperty("answers");
        if (file != null && !file.isEmpty() && !file.startsWith("${")) {
            final JSONObject given = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
            final JSONObject answers = given.optJSONObject("answers");
            for (Iterator<String> it = answers != null ? answers.keys() : null; it != null && it.hasNext();) {
                final String method = it.next();
                dapi.answer(method, answers.get(method));
            }
            final JSONObject errors = given.optJSONObject("errors");
            for (Iterator<String> it = errors != null ? errors.keys() : null; it != null && it.hasNext();) {
                final String method = it.next();
                dapi.fail(method, errors.getJSONObject(method).optInt("code"), errors.getJSONObject(method).optString("message"));
            }
        }
        System.out.println("dapi   stand-in at " + dapi.url());
        return dapi;
    }
}
