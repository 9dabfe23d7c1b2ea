package com.meldelix.example;

import android.app.Activity;
import android.os.Looper;

import com.adobe.fre.AirHost;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * The start: plays the AIR app. Each line of the calls file (-Dcalls=FILE) is a JSON array, the
 * ActionScript name and then its arguments; the example calls it through the AIR host and prints the
 * return value and the status events that arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AirHost host = new AirHost(activity);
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
                final AirHost.StatusEvent event = host.events.poll(100, TimeUnit.MILLISECONDS);
                if (event != null) {
                    System.out.println("event  " + event);
                }
            }
        }
    }
}
