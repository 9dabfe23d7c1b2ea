/*
 * Drives the app from a script. run reads one JSON array per line from the calls file and replaces
 * "$" arguments with kept values or the server address. A line is then sent either to AirHost.call
 * or, when its name starts with '@', to act, which does what Android, an outside service or the
 * player would. After every line, pass lets real time go by, pumping the main looper, launching
 * started activities and services, and printing new notifications, host status events and DAPI
 * calls. Lines share state through the opened activities, the kept values, lastReturn, the printed
 * index and the looper clock.
 */
package com.meldelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adobe.fre.AirHost;
import com.burstly.lib.ui.BurstlyView;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.sdk.msc.friends.FriendsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
 * <p>
 * A line whose name begins with '@' is what Android, an outside service or the player does (see the
 * README); an argument "$name" is the return value kept by ["@keep", name], "$DAPI" the stand-in's address.
 * Activities and services that the code starts are created and run as Android would, and the main
 * looper's clock follows real time.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * The first activity, built by run; the host, system services, package lookups and
     * started-intent queues all go through it.
     */
    private Activity activity;
    private DapiServer dapi;
    private AirHost host;
    /** The activities Android brought up, oldest first. */
    private final List<Activity> opened = new ArrayList<Activity>();
    private final Map<String, Object> kept = new HashMap<String, Object>();
    private Object lastReturn;
    /**
     * Index of the next DAPI call to print; pass moves it up to dapi.calls().size() each round.
     */
    private int printed;
    private NotificationManager notifications;
    /** The notifications printed, by id. */
    private final Map<Integer, Notification> shown = new HashMap<Integer, Notification>();
    /**
     * Wall-clock millis up to which the main looper has been idled; pass advances the looper by
     * the time elapsed since, so looper time tracks real time.
     */
    private long clock;

    @Test
    public void run() throws Exception {
        // The activity must exist before AirHost and the notification manager, which are both
        // built from it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Android's part: external storage is mounted; it is target/example-storage, kept after the run
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get("target", "example-storage").toAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dapi = startDapi();
        host = new AirHost(activity);
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starting the clock here means the first pass idles the looper only for time spent after
        // setup.
        clock = System.currentTimeMillis();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Blank lines are skipped, so a calls file may space its steps out.
            if (line.trim().isEmpty()) {
                continue;
            }
            final JSONArray call = new JSONArray(line);
            final String name = call.getString(0);
            final Object[] args = new Object[call.length() - 1];
            for (int i = 0; i < args.length; i++) {
                // JSON null becomes Java null; other arguments keep the types JSONArray.get
                // returns, such as String, Number, Boolean or JSONObject.
                args[i] = call.isNull(i + 1) ? null : call.get(i + 1);
                // "$DAPI" is checked first, so it always means the server address even if
                // something was kept as DAPI; an unknown "$name" becomes null, since the map has
                // no entry for it.
                if ("$DAPI".equals(args[i])) {
                    args[i] = dapi.url();
                } else if (args[i] instanceof String && ((String) args[i]).startsWith("$")) {
                    args[i] = kept.get(((String) args[i]).substring(1));
                }
            }
            if (name.startsWith("@")) {
                System.out.println("do     " + line.trim());
                act(name, args);
            } else {
                System.out.println("call   " + line.trim());
                // Kept in lastReturn so that a later @keep can save it.
                lastReturn = host.call(name, args);
                System.out.println("return " + lastReturn);
            }
            // Every line is followed by time passing: for @wait, its first argument in seconds
            // (1.5 gives 1500 ms); for any other line, 3000 ms.
            pass(name.equals("@wait") ? (long) (((Number) args[0]).doubleValue() * 1000) : 3000);
        }
        dapi.stop();
    }

    /** What Android, a service or the player does. */
    private void act(String name, Object[] args) throws Exception {
        // The first argument, or null for a step given none; most steps read only this one.
        final Object arg = args.length > 0 ? args[0] : null;
        if (name.equals("@press")) {
            // Clicks whichever of the three buttons on the latest alert dialog has the argument as
            // its text; with no dialog showing, nothing is pressed.
            final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                if (dialog != null && dialog.getButton(which) != null && arg.equals(dialog.getButton(which).getText().toString())) {
                    dialog.getButton(which).performClick();
                }
            }
        } else if (name.equals("@app")) {
            final Uri uri = Uri.parse((String) arg);
            final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(uri.getScheme());
            final ComponentName app = new ComponentName("app." + uri.getScheme(), "app." + uri.getScheme() + ".Main");
            // addActivityIfNotPresent keeps a repeated @app for the same scheme from adding the
            // activity twice.
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
        } else if (name.equals("@login")) {
            // @login answers the latest startActivityForResult: each LoginActivity in opened is
            // finished, and the result goes to the last opened activity that is neither a
            // LoginActivity nor finishing.
            final ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
            Activity caller = null;
            for (Activity a : opened) {
                if (a instanceof LoginActivity) {
                    a.finish(); // Facebook closes its screen
                } else if (!a.isFinishing()) {
                    caller = a;
                }
            }
            // A null first argument means the player cancelled, giving RESULT_CANCELED and no
            // data; otherwise the arguments are user id, access token and expires-in, stored as
            // Session extras.
            shadowOf(caller).receiveResult(login.intent, arg == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    arg == null ? null : new Intent().putExtra(Session.EXTRA_USER_ID, (String) arg)
                            .putExtra(Session.EXTRA_ACCESS_TOKEN, (String) args[1])
                            .putExtra(Session.EXTRA_EXPIRES_IN, ((Number) args[2]).longValue()));
        } else if (name.equals("@dialog")) {
            // @dialog ends the latest WebDialog: with no argument it is cancelled, otherwise each
            // entry of the JSON object is read as a string into the Bundle passed to complete.
            final WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
            if (arg == null) {
                dialog.cancel();
            } else {
                final Bundle values = new Bundle();
                for (Iterator<String> it = ((JSONObject) arg).keys(); it.hasNext();) {
                    final String key = it.next();
                    values.putString(key, ((JSONObject) arg).getString(key));
                }
                dialog.complete(values);
            }
        } else if (name.equals("@page")) {
            // @page finds the WebView to call into: among activities that are not finishing, a
            // later one overrides an earlier one, and within one activity the last WebView in
            // depth-first order wins.
            WebView page = null;
            for (Activity a : opened) {
                page = a.isFinishing() ? page : findWebView(a.getWindow().getDecorView(), page);
            }
            final Object bridge = shadowOf(page).getJavascriptInterface(FriendsActivity.SGS_PACKAGE_NAME);
            // Each remaining argument is passed as a String, so the method is looked up by name
            // with that many String parameters; setAccessible allows invoking it even when the
            // bridge class is not public.
            final Class<?>[] types = new Class<?>[args.length - 1];
            Arrays.fill(types, String.class);
            final Method method = bridge.getClass().getMethod((String) arg, types);
            method.setAccessible(true);
            System.out.println("return " + method.invoke(bridge, Arrays.copyOfRange(args, 1, args.length)));
        } else if (name.equals("@ad")) {
            // Hands BurstlyView the ad id in the first argument and the Boolean in the second.
            BurstlyView.provideAd((String) arg, (Boolean) args[1]);
        } else if (name.equals("@alarm")) {
            final AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // Fires only the next scheduled alarm; when none is scheduled the step does nothing.
            final ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
            if (alarm != null) {
                shadowOf(alarms).fireAlarm(alarm);
            }
        } else if (name.equals("@tap")) {
            // Sends the content intent of the notification with the given id, as a tap on it
            // would.
            shadowOf(notifications).getNotification(((Number) arg).intValue()).contentIntent.send();
        } else if (name.equals("@google")) {
            // Broadcasts com.google.android.c2dm.intent.<arg> in the app package's category, with
            // the optional JSON object's entries as string extras, e.g.
            // ["@google","RECEIVE",{"m":"hi"}].
            final Intent intent = new Intent("com.google.android.c2dm.intent." + arg).addCategory(activity.getPackageName());
            final JSONObject extras = args.length > 1 ? (JSONObject) args[1] : new JSONObject();
            for (Iterator<String> it = extras.keys(); it.hasNext();) {
                final String key = it.next();
                intent.putExtra(key, extras.getString(key));
            }
            activity.sendBroadcast(intent);
        } else if (name.equals("@device")) {
            // Sets the manufacturer that Build reports and, when a second argument is given, the
            // model.
            ShadowBuild.setManufacturer((String) arg);
            if (args.length > 1) {
                ShadowBuild.setModel((String) args[1]);
            }
        } else if (name.equals("@screen")) {
            // @screen prints the views of the newest opened activity that is not finishing,
            // falling back to the first activity.
            Activity top = activity;
            for (Activity a : opened) {
                top = a.isFinishing() ? top : a;
            }
            printViews(top.getWindow().getDecorView());
        } else if (name.equals("@keep")) {
            // Saves the latest host call's return under the given name for later "$name"
            // arguments.
            kept.put((String) arg, lastReturn);
        } else if (!name.equals("@wait")) {
            // Reached only by unknown names; @wait does nothing here because its time is spent by
            // pass in run.
            throw new IllegalArgumentException("no such step " + name);
        }
    }

    /**
     * Depth-first search that returns the last WebView found under view, or found when there is
     * none; children of a WebView are not searched.
     */
    private static WebView findWebView(View view, WebView found) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = findWebView(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Prints the app's and its libraries' views that are showing (not Android's own). */
    private static void printViews(View view) {
        // Only showing views from outside the android. and com.android. packages are printed, yet
        // the walk still enters every child, because app views can sit inside framework layouts.
        if (view.isShown() && !view.getClass().getName().startsWith("android.") && !view.getClass().getName().startsWith("com.android.")) {
            System.out.println("screen " + view.getClass().getName());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printViews(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Lets millis of real time pass, doing Android's part and printing what arrives. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void pass(long millis) throws Exception {
        // Loops until the wall-clock deadline; each round can wait up to 100 ms for a host event,
        // so rounds come roughly that often.
        final long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            final long now = System.currentTimeMillis();
            // Idles the main looper by the real time since the last round, running posted work and
            // any delayed messages that have fallen due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            // Android's part: an Activity or Service of the app that the code starts is created and run.
            for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null;) {
                // A started intent without a component is resolved through the package manager,
                // which is how an @app activity is found; only the app's own classes are built and
                // set up.
                final Class cls = ownClass(started.getComponent() != null ? started.getComponent()
                        : started.resolveActivity(activity.getPackageManager()), started);
                if (cls != null) {
                    System.out.println("android starts " + cls.getName());
                    // Kept in opened so that @login, @page and @screen can find the activity
                    // later.
                    opened.add(Robolectric.buildActivity((Class<? extends Activity>) cls, started).setup().get());
                }
            }
            for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null;) {
                final Class cls = ownClass(started.getComponent(), started);
                // An IntentService has its intent handled directly through handleIntent; any other
                // service is created and gets one start command with flags 0 and start id 1.
                if (cls != null && IntentService.class.isAssignableFrom(cls)) {
                    Robolectric.buildIntentService(cls, started).create().handleIntent();
                } else if (cls != null) {
                    Robolectric.buildService((Class<? extends Service>) cls, started).create().startCommand(0, 1);
                }
            }
            for (StatusBarNotification posted : notifications.getActiveNotifications()) {
                // put returns the notification previously stored under that id, so a line prints
                // only for a new id or a different Notification object; re-posting the same object
                // stays silent.
                if (shown.put(posted.getId(), posted.getNotification()) != posted.getNotification()) {
                    System.out.println("android notification " + posted.getId() + " shown: "
                            + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                            + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            // Waits up to 100 ms for a host status event and prints at most one per round.
            final AirHost.StatusEvent event = host.events.poll(100, TimeUnit.MILLISECONDS);
            if (event != null) {
                System.out.println("event  " + event);
            }
            for (; printed < dapi.calls().size(); printed++) {
                System.out.println("dapi   " + dapi.calls().get(printed));
            }
        }
    }

    /** The app's own class for an intent's target, or null (printed) when it is another app's. */
    private Class<?> ownClass(ComponentName target, Intent intent) throws ClassNotFoundException {
        // An intent with no target, or one outside the app's package, is reported and skipped; for
        // the app's own target, the class is loaded by name.
        if (target == null || !target.getPackageName().equals(activity.getPackageName())) {
            System.out.println("android " + intent + " is for another app");
            return null;
        }
        return Class.forName(target.getClassName());
    }

    /**
     * Also used by ApiExample: starts the server, points UserSession.sDapiUrl at it, then loads
     * the optional answers file.
     */
    static DapiServer startDapi() throws Exception {
        final DapiServer dapi = new DapiServer();
        UserSession.sDapiUrl = dapi.url();
        final String file = System.getProperty("answers");
        // A missing or empty property counts as no file, as does a value beginning with "${".
        if (file != null && !file.isEmpty() && !file.startsWith("${")) {
            final JSONObject given = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
            final JSONObject answers = given.optJSONObject("answers");
            // Each key of "answers" is a DAPI method and its value the data returned for it; when
            // the object is absent, the iterator is null and the loop is skipped.
            for (Iterator<String> it = answers != null ? answers.keys() : null; it != null && it.hasNext();) {
                final String method = it.next();
                dapi.answer(method, answers.get(method));
            }
            final JSONObject errors = given.optJSONObject("errors");
            for (Iterator<String> it = errors != null ? errors.keys() : null; it != null && it.hasNext();) {
                final String method = it.next();
                // A method listed under "errors" without a code fails with code 0, since optInt
                // supplies it.
                dapi.fail(method, errors.getJSONObject(method).optInt("code"), errors.getJSONObject(method).optString("message"));
            }
        }
        System.out.println("dapi   stand-in at " + dapi.url());
        return dapi;
    }
}
