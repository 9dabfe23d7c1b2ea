/*
 * Exercises the misocial_* functions: connecting through Facebook or anonymously, reading the
 * stored session, friends and neighbors, Facebook dialogs for feed posts and requests, and game
 * dapi calls. Before each test, freshProcess clears static singletons and ConnectToSN.snid, then
 * initializes with app id 5000, so every test starts unconnected. startConnect plays Android's
 * part in starting ConnectToSNActivity. connectFacebook answers zids.map and feeds a login result
 * to that activity. connectAnonymous, for snid 24, only queues auth answers and supplies no login
 * result. Dialog results are given by calling complete on the latest WebDialog.
 */
package com.meldelix.sdk.mobile.ane.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.meldelix.sdk.mobile.ane.AneTestCase;
import com.meldelix.sdk.mobile.ane.extensions.misocial.ConnectToSN;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import standin.DapiServer;

public class MiSocialFunctionsTest extends AneTestCase {

    /** A fresh process: the singletons of an earlier test are gone. */
    @Before
    public void freshProcess() throws Exception {
        // Each name is a fully qualified static field; splitting at the last dot gives its class
        // and field, and setting it to null drops the instance, so nothing from an earlier test
        // survives.
        for (String name : new String[] {"com.meldelix.sdk.misocial.MiSocial.sMiSocialInstance",
                "com.meldelix.sdk.misocial.Cache.sCache", "com.meldelix.sdk.snwrappers.FacebookWrapper.sWrapper",
                "com.meldelix.core.usersession.UserSessionManager.mUserSessionManager",
                "com.meldelix.api.Zids.mZids", "com.meldelix.api.Neighbors.mNeighbors",
                "com.meldelix.api.ExternalSn.mExternalSn"}) {
            final int dot = name.lastIndexOf('.');
            final Field field = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        ConnectToSN.snid = null;
        call("misocial_initializeWithZliveAppId", "5000");
    }

    /** Calls connectToSN and runs the login activity it starts, as Android would. */
    private Activity startConnect(String cbId, String snid) {
        call("misocial_connectToSN", cbId, snid, "fbapp");
        // connectToSN starts the activity from the application rather than from activity, so the
        // intent is read from the application's shadow.
        final Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(ConnectToSN.ConnectToSNActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ConnectToSN.ConnectToSNActivity.class, started).setup().get();
    }

    /** Signs in to Facebook as user 100 (zid 777) through the sign-in stand-in. */
    private Activity connectFacebook() throws Exception {
        // Maps Facebook uid 100 to zid 777, the zid the callback envelope must report.
        dapi.answer("zids.map", new JSONObject("{\"100\":{\"1\":\"100\",\"18\":\"777\"}}"));
        final Activity connect = startConnect("cbFb", "1");
        final ShadowActivity.IntentForResult login = shadowOf(connect).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Answering the login with RESULT_OK, a user id, a token and an expiry completes the
        // Facebook sign-in.
        shadowOf(connect).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Session.EXTRA_USER_ID, "100").putExtra(Session.EXTRA_ACCESS_TOKEN, "fbtoken")
                .putExtra(Session.EXTRA_EXPIRES_IN, 3600L));
        assertEquals("777", awaitEnvelope("cbFb").getJSONObject("data").getString("zid"));
        // Polls up to 100 times, 10 ms apart, so about one second in all.
        for (int i = 0; i < 100 && !connect.isFinishing(); i++) {
            Thread.sleep(10); // the event is sent just before the activity finishes
        }
        assertTrue(connect.isFinishing());
        return connect;
    }

    private void connectAnonymous() throws Exception {
        // Queues the two replies the anonymous connect uses: a device registration and a token,
        // both for zid 555.
        dapi.answer("auth.registerDevice", new JSONObject("{\"zid\":\"555\",\"userId\":\"u555\"}"));
        dapi.answer("auth.issueToken", new JSONObject("{\"zid\":\"555\",\"token\":\"atok\",\"expires\":\"99\"}"));
        startConnect("cbAnon", "24");
        assertEquals("555", awaitEnvelope("cbAnon").getJSONObject("data").getString("zid"));
    }

    @Test
    public void facebookConnectMapsTheZidAndStoresTheSession() throws Exception {
        connectFacebook();
        final DapiServer.Call map = dapi.lastCall("zids.map");
        // zids.map goes out with fromNetwork 1 and the uid taken from the login.
        assertEquals("1", map.args.getString("fromNetwork"));
        assertEquals("100", map.args.getJSONArray("uids").getString(0));
        final JSONObject session = new JSONObject((String) call("misocial_getUserSession", "1"));
        assertEquals("777", session.getString("zid"));
        assertEquals("100", session.getString("userID"));
        assertEquals("fbtoken", session.getString("authToken"));
        assertEquals(Boolean.TRUE, call("misocial_isFacebookSessionValid"));

        call("misocial_disconnectFromSN", "1");
        // The main looper is idled after the disconnect, before the session is checked and found
        // invalid.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, call("misocial_isFacebookSessionValid"));
    }

    @Test
    public void facebookLoginCancelIsReportedAsFailure() throws Exception {
        final Activity connect = startConnect("cbFb", "1");
        final ShadowActivity.IntentForResult login = shadowOf(connect).getNextStartedActivityForResult();
        // A cancelled login with no result intent yields errorCode 405 and no data, and it leaves
        // no Facebook session.
        shadowOf(connect).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        final JSONObject envelope = awaitEnvelope("cbFb");
        assertEquals(405, envelope.getInt("errorCode"));
        assertFalse(envelope.has("data"));
        assertEquals(Boolean.FALSE, call("misocial_isFacebookSessionValid"));
    }

    @Test
    public void anonymousConnectIssuesAZidAndStoresTheSession() throws Exception {
        connectAnonymous();
        assertNotNull(dapi.lastCall("auth.registerDevice"));
        final JSONObject session = new JSONObject((String) call("misocial_getUserSession", "24"));
        assertEquals("555", session.getString("zid"));
        assertEquals("24", session.getString("snID"));
    }

    @Test
    public void callsBeforeConnectAnswer411() throws Exception {
        // Before any connect these answer 411 without a server call, as the empty call list shows;
        // getUserSession just returns null.
        call("misocial_getFriendsOnSN", "cb1", "24");
        assertEquals(411, awaitEnvelope("cb1").getInt("errorCode"));
        call("misocial_isNeighbor", "cb2", "1", "901");
        assertEquals(411, awaitEnvelope("cb2").getInt("errorCode"));
        assertNull(call("misocial_getUserSession", "1"));
        assertTrue(dapi.calls().isEmpty());
    }

    @Test
    public void friendsAndNeighborsComeBackKeyedByZid() throws Exception {
        connectAnonymous();
        dapi.answer("externalSn.getFriendList",
                new JSONObject("{\"list\":[{\"zid\":\"901\",\"snUid\":\"s901\",\"name\":\"Ann\"}]}"));
        call("misocial_getFriendsOnSN", "cbF", "24");
        final JSONObject friend = awaitEnvelope("cbF").getJSONObject("data").getJSONObject("901");
        assertEquals("Ann", friend.getString("name"));
        assertEquals("s901", friend.getString("snid"));
        final DapiServer.Call sent = dapi.lastCall("externalSn.getFriendList");
        // The friend list is requested with limit 50. Each friend comes back keyed by its zid,
        // with snUid given as snid.
        assertEquals(50, sent.args.getInt("limit"));

        // Only zids answered true come back in data, each as an object holding its zid; 902,
        // answered false, is left out.
        dapi.answer("neighbors.add", new JSONObject("{\"901\":true,\"902\":false}"));
        call("misocial_addNeighbors", "cbN", "24", "[\"901\",\"902\"]");
        final JSONObject added = awaitEnvelope("cbN").getJSONObject("data");
        assertEquals("901", added.getJSONObject("901").getString("zid"));
        assertFalse(added.has("902"));
        assertEquals(new JSONArray("[\"901\",\"902\"]").toString(),
                dapi.lastCall("neighbors.add").args.getJSONArray("neighborZids").toString());
        // Only snid 24 is connected in this test, so confirmNeighbors for snid 1 answers 411.
        call("misocial_confirmNeighbors", "cbC", "1", "[\"901\"]");
        assertEquals(411, awaitEnvelope("cbC").getInt("errorCode"));
    }

    @Test
    public void feedPostsAndRequestsCompleteThroughTheDialog() throws Exception {
        connectFacebook();
        call("misocial_publishFeedOnSN", "cbP", "1", "name", "caption", "text", "{\"k\":\"v\"}", "null");
        // publishFeedOnSN shows a feed WebDialog whose link ends in the query built from
        // {"k":"v"}.
        WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
        assertEquals("feed", dialog.getAction());
        assertTrue(dialog.getParameters().getString("link").endsWith("profile_feed?k=v&"));
        // complete hands the dialog a result bundle, whose keys come back as the callback's data.
        dialog.complete(bundle("post_id", "100_1"));
        assertEquals("100_1", awaitEnvelope("cbP").getJSONObject("data").getString("post_id"));

        // zid 900 maps to Facebook uid fb900, which the dialog receives as its to parameter.
        dapi.answer("zids.map", new JSONObject("{\"900\":{\"1\":\"fb900\",\"18\":\"900\"}}"));
        call("misocial_publishFeedToFriendOnSN", "cbT", "1", "name", "caption", "text", "null", "{}", "900");
        // The next dialog appears only after queued work runs, so awaitDialog idles the looper
        // until a different dialog is latest.
        dialog = awaitDialog(dialog);
        assertEquals("fb900", dialog.getParameters().getString("to"));
        dialog.complete(bundle("post_id", "fb900_2"));
        assertEquals("fb900_2", awaitEnvelope("cbT").getJSONObject("data").getString("post_id"));

        call("misocial_sendRequestToFriends", "cbR", "[\"900\"]", "1", "Come play", "Gift", "null");
        dialog = awaitDialog(dialog);
        assertEquals("apprequests", dialog.getAction());
        assertEquals("fb900", dialog.getParameters().getString("to"));
        // Recipients are listed as to[0], to[1] and so on; fb900 is then reported among the
        // friends with recently sent requests.
        final Bundle answer = bundle("request", "r1");
        answer.putString("to[0]", "fb900");
        dialog.complete(answer);
        assertEquals(0, awaitEnvelope("cbR").getInt("errorCode"));
        call("misocial_getFriendsWithRecentlySentRequestsOnSN", "cbS", "1");
        assertTrue(awaitEnvelope("cbS").getJSONObject("data").has("fb900"));
    }

    @Test
    public void gameDapiCallsAnswerEachCaller() throws Exception {
        connectAnonymous();
        dapi.answer("game.load", new JSONObject("{\"level\":3}"));
        dapi.fail("game.save", 7, "full");
        call("misocial_gameDapiCall", "cbL", dapi.url(), "1", "game.load", "{}", "24", false);
        call("misocial_gameDapiCall", "cbS", dapi.url(), "1", "game.save", "{}", "24", false);
        // The two calls may answer in either order, so events are collected by callback id. Each
        // event carries the id as code and the envelope JSON as level.
        final Map<String, JSONObject> answers = new HashMap<String, JSONObject>();
        for (int i = 0; i < 2; i++) {
            final com.adobe.fre.AirHost.StatusEvent event = awaitEvent();
            answers.put(event.code, new JSONObject(event.level));
        }
        assertEquals(0, answers.get("cbL").getInt("errorCode"));
        assertEquals(3, answers.get("cbL").getJSONObject("data").getInt("level"));
        // The server's failure code 7 arrives as errorCode 102, with the message in errorStr.
        assertEquals(102, answers.get("cbS").getInt("errorCode"));
        assertTrue(answers.get("cbS").getString("errorStr").contains("full"));
    }

    private static Bundle bundle(String key, String value) {
        final Bundle b = new Bundle();
        b.putString(key, value);
        return b;
    }

    /** Runs the main looper until a dialog other than previous is showing. */
    private WebDialog awaitDialog(WebDialog previous) throws InterruptedException {
        // After five seconds it gives up and returns whatever dialog is latest, which may still be
        // previous.
        final long deadline = System.currentTimeMillis() + 5000;
        while (ShadowDialog.getLatestDialog() == previous && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return (WebDialog) ShadowDialog.getLatestDialog();
    }
}
