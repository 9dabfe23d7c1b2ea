/*
 * Exercises the MSC friends screen and the feeds client against the local DapiServer. Each test
 * starts from a Facebook connection made in connectFacebook, which gives launchMSC a user id and
 * token to pass on. launch, webView and bridge play the parts of Android and the page. launch
 * builds the FriendsActivity the call starts, webView idles the main looper and takes the WebView
 * out of friends_inner_layout, and bridge invokes the JavaScript interface by reflection. The last
 * two tests call MSCDapiClient directly, with an Answer listener that waits for a single result.
 */
package com.meldelix.sdk.mobile.ane.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.facebook.Session;
import com.meldelix.sdk.mobile.ane.AneTestCase;
import com.meldelix.sdk.mobile.ane.extensions.misocial.ConnectToSN;
import com.meldelix.sdk.msc.feeds.MSCDapiClient;
import com.meldelix.sdk.msc.feeds.MSCResponseListener;
import com.meldelix.sdk.msc.feeds.model.FeedBody;
import com.meldelix.sdk.msc.feeds.model.Feed;
import com.meldelix.sdk.msc.feeds.model.GetFeedResponse;
import com.meldelix.sdk.msc.feeds.requests.AddFeedAttachmentRequest;
import com.meldelix.sdk.msc.feeds.requests.GetFeedRequest;
import com.meldelix.sdk.msc.feeds.requests.PublishFeedRequest;
import com.meldelix.sdk.msc.friends.FriendsActivity;
import com.meldelix.sdk.msc.friends.FriendsStatusActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.DapiServer;

public class MSCFunctionsTest extends AneTestCase {

    /**
     * The page given to launchMSC. With page view 6 the screen loads it with
     * &layout=friends,feeds#friends appended.
     */
    private static final String PAGE = "https://msc.example/friends?lang=en";

    /** A fresh process, then a Facebook connect as user 100 (zid 777) through the sign-in stand-in. */
    @Before
    public void connectFacebook() throws Exception {
        // Each entry is a fully qualified static field; splitting at the last dot separates class
        // from field, so ...Zids.mZids gives class ...Zids and field mZids. Setting each to null
        // drops singletons left by an earlier test.
        for (String name : new String[] {"com.meldelix.sdk.misocial.MiSocial.sMiSocialInstance",
                "com.meldelix.sdk.misocial.Cache.sCache", "com.meldelix.sdk.snwrappers.FacebookWrapper.sWrapper",
                "com.meldelix.core.usersession.UserSessionManager.mUserSessionManager", "com.meldelix.api.Zids.mZids"}) {
            final int dot = name.lastIndexOf('.');
            final Field field = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        call("misocial_initializeWithZliveAppId", "5000");
        // Makes the Facebook uid 100 come back as zid 777, which the envelope check below expects.
        dapi.answer("zids.map", new JSONObject("{\"100\":{\"1\":\"100\",\"18\":\"777\"}}"));
        call("misocial_connectToSN", "cbFb", "1", "fbapp");
        // connectToSN starts ConnectToSNActivity from the application. Building it with that
        // intent runs it, and it then starts the Facebook login for a result.
        final Activity connect = Robolectric.buildActivity(ConnectToSN.ConnectToSNActivity.class,
                shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        final ShadowActivity.IntentForResult login = shadowOf(connect).getNextStartedActivityForResult();
        // Returning RESULT_OK with user id, token and expiry completes the sign-in without running
        // the login activity itself.
        shadowOf(connect).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Session.EXTRA_USER_ID, "100").putExtra(Session.EXTRA_ACCESS_TOKEN, "fbtoken")
                .putExtra(Session.EXTRA_EXPIRES_IN, 3600L));
        assertEquals("777", awaitEnvelope("cbFb").getJSONObject("data").getString("zid"));
    }

    private int id(String name) {
        // Resource ids are looked up by name at run time; getIdentifier gives 0 for an unknown
        // name.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** launchMSC with Friends|Feeds, the FriendsActivity it starts built as Android would. */
    private FriendsActivity launch() {
        assertNull(call("zmsc_MscManager_initialize"));
        // The arguments are gid g1, tracking id trk, the page, the DapiServer URL, an empty string
        // and page view 6. The first test finds all but the empty string among the started
        // intent's extras.
        assertNull(call("zmsc_MscManager_launchMSC", "g1", "trk", PAGE, dapi.url(), "", 6));
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FriendsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(FriendsActivity.class, started).setup().get();
    }

    private static WebView webView(FriendsActivity screen) {
        // The main looper is idled first, so queued work on the screen has run before child 0 of
        // friends_inner_layout is taken as the WebView.
        shadowOf(Looper.getMainLooper()).idle();
        return (WebView) ((ViewGroup) screen.findViewById(
                screen.getResources().getIdentifier("friends_inner_layout", "id", screen.getPackageName()))).getChildAt(0);
    }

    /** Calls a gSGS_Android method as the page's JavaScript would. */
    private static Object bridge(WebView webView, String method, String... args) throws Exception {
        // The interface is registered under FriendsActivity.SGS_PACKAGE_NAME. The method is looked
        // up with one String parameter per argument, so a call with no args finds the no-argument
        // method.
        final Object bridge = shadowOf(webView).getJavascriptInterface(FriendsActivity.SGS_PACKAGE_NAME);
        final Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        final Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        return m.invoke(bridge, (Object[]) args);
    }

    @Test
    public void launchMscOpensTheFriendsScreenWithTheSessionAndPage() throws Exception {
        final FriendsActivity screen = launch();
        final Intent extras = screen.getIntent();
        assertEquals("g1", extras.getStringExtra("gid"));
        assertEquals("trk", extras.getStringExtra("trkid"));
        assertEquals(dapi.url(), extras.getStringExtra("dapiUrl"));
        assertEquals("fbapp", extras.getStringExtra("fbappid"));
        // uid and aToken come from the Facebook session made before each test; fbappid comes from
        // its connectToSN call.
        assertEquals("100", extras.getStringExtra("uid"));
        assertEquals("fbtoken", extras.getStringExtra("aToken"));
        assertEquals(6, extras.getIntExtra("pgview", 0));

        final RadioGroup tabs = screen.findViewById(id("tab_group"));
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Page view 6 yields two tabs, with feeds first and friends checked.
        assertEquals(2, tabs.getChildCount());
        assertEquals(FriendsActivity.PAGE_VIEW_FEEDS, tabs.getChildAt(0).getId());
        assertTrue(((RadioButton) tabs.findViewById(FriendsActivity.PAGE_VIEW_FRIENDS)).isChecked());
        assertEquals(View.VISIBLE, screen.findViewById(id("search_cont")).getVisibility());
        assertTrue(screen.getWindow().getDecorView().findViewById(id("close_btn")).isShown());
        screen.openOptionsMenu(); // inflates menu.friends_activity_menu

        final WebView webView = webView(screen);
        assertEquals(PAGE + "&layout=friends,feeds#friends", shadowOf(webView).getLastLoadedUrl());
        // Calling onPageFinished by hand makes the client load a setup script. That script hands
        // the uid, token, server and game id to the page as window globals.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE + "&layout=friends,feeds#friends");
        final String setup = shadowOf(webView).getLastLoadedUrl();
        assertTrue(setup, setup.contains("window.gUid='100'; window.gAccessToken='fbtoken'; "));
        assertTrue(setup, setup.contains("window.gDapiServer='" + dapi.url() + "'; window.gGameId='g1';"));

        // A value round-trips through the bridge's preferences, and close finishes the screen.
        bridge(webView, "setPreference", "seen", "yes");
        assertEquals("yes", bridge(webView, "getPreference", "seen"));
        bridge(webView, "close");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void reachedAppCacheQuotaIsDoubled() throws Exception {
        // A one-element array lets the lambda record the quota it is handed.
        final long[] quota = new long[1];
        // With a required size of 1000 and a current quota of 500, the updater receives 2000,
        // twice the required size.
        webView(launch()).getWebChromeClient().onReachedMaxAppCacheSize(1000, 500, q -> quota[0] = q);
        assertEquals(2000, quota[0]);
    }

    @Test
    public void statusScreenReturnsTheTypedMessageToThePage() throws Exception {
        final FriendsActivity screen = launch();
        final WebView webView = webView(screen);
        // showStatusScreen starts FriendsStatusActivity for a result from the friends screen.
        bridge(webView, "showStatusScreen");
        final ShadowActivity.IntentForResult forResult = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FriendsStatusActivity.class.getName(), forResult.intent.getComponent().getClassName());

        final FriendsStatusActivity status = Robolectric.buildActivity(FriendsStatusActivity.class, forResult.intent)
                .setup().get();
        ((EditText) status.findViewById(id("input_field"))).setText("Hello friends");
        // Clicking share finishes the status screen with a result holding the typed text. That
        // result is then handed back to the friends screen by hand.
        status.findViewById(id("share")).performClick();
        assertTrue(status.isFinishing());
        shadowOf(screen).receiveResult(forResult.intent, shadowOf(status).getResultCode(),
                shadowOf(status).getResultIntent());
        // The friends screen passes the text to the page by loading a javascript: URL that
        // publishes status:post.
        assertEquals("javascript:$.publish(\"status:post\", [\"Hello friends\"]);",
                shadowOf(webView).getLastLoadedUrl());
    }

    /** Answers of one feeds call, as the public Java API hands them to its listener. */
    private static final class Answer<T> implements MSCResponseListener<T> {
        /**
         * Capacity is one, and add throws when the queue is full, so each Answer can take only one
         * callback.
         */
        final BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(1);

        public void onSuccess(T result) {
            results.add(result);
        }

        public void onError(String message) {
            // Errors are queued as text prefixed with "error: ", so await returns either the
            // result or that string.
            results.add("error: " + message);
        }

        Object await() throws InterruptedException {
            // Waits up to five seconds; a null poll means no answer came, and the test fails.
            final Object result = results.poll(5, TimeUnit.SECONDS);
            assertNotNull("no answer", result);
            return result;
        }
    }

    @Test
    public void getFeedParsesFeedsAndProfiles() throws Exception {
        // The reply holds profiles under res.pfs, keyed by id, and feeds under res.fs. In the one
        // feed, the test reads key 9 back as the like count and key 0 as the comments map.
        dapi.answer("sgs.getFeed", new JSONObject("{\"res\":{\"pfs\":{\"901\":{\"name\":\"Ann\"}},"
                + "\"fs\":[{\"b\":{\"m\":\"won a game\"},\"9\":2,\"0\":{\"c1\":\"nice\"}}]}}"));
        // INSTANCE is shared, so each test calls init again to point it at that test's DapiServer.
        MSCDapiClient.INSTANCE.init(activity, dapi.url(), 1);
        final GetFeedRequest request = new GetFeedRequest("1", "100");
        request.setLimit(10);
        final Answer<GetFeedResponse> answer = new Answer<GetFeedResponse>();
        MSCDapiClient.INSTANCE.getFeed(request, answer);

        final GetFeedResponse response = (GetFeedResponse) answer.await();
        assertEquals("Ann", response.getProfiles().get(0).toJson().getString("name"));
        final Feed feed = response.getFeeds().get(0);
        assertEquals("won a game", feed.getBody().toJson().getString("m"));
        assertEquals(2, feed.getLikeCount());
        assertEquals("nice", feed.getComments().get("c1").getComment());
        final DapiServer.Call sent = dapi.lastCall("sgs.getFeed");
        assertEquals("100", sent.args.getString("snuId"));
        assertEquals(10, sent.args.getInt("l"));
        // The session is sent as a JSON string carrying zid 777 from the connection made before
        // each test.
        assertEquals("777", new JSONObject(sent.session).getString("zid"));
    }

    @Test
    public void publishFeedSendsTheFeedAndAnswersItsId() throws Exception {
        // publishFeed answers with the res string, here the new feed id.
        dapi.answer("sgs.publishFeed", new JSONObject("{\"res\":\"f42\"}"));
        MSCDapiClient.INSTANCE.init(activity, dapi.url(), 1);
        final Feed feed = new Feed(new FeedBody(new JSONObject("{\"m\":\"hello\"}")));
        final Answer<String> answer = new Answer<String>();
        MSCDapiClient.INSTANCE.publishFeed(new PublishFeedRequest("1", "100", feed, true), answer);

        assertEquals("f42", answer.await());
        final JSONObject sent = dapi.lastCall("sgs.publishFeed").args;
        assertEquals("hello", sent.getJSONObject("fd").getJSONObject("b").getString("m"));
        // The four-argument request passes true, which arrives as attachmentPending.
        assertTrue(sent.getBoolean("attachmentPending"));

        // After fail, the same method answers with an error, and the text given to onError carries
        // its message.
        dapi.fail("sgs.publishFeed", 500, "feed store down");
        final Answer<String> failed = new Answer<String>();
        MSCDapiClient.INSTANCE.publishFeed(new PublishFeedRequest("1", "100", feed), failed);
        assertTrue(String.valueOf(failed.await()).contains("feed store down"));

        // Set up again the legacy way, the attachment goes to its address with the legacy session
        final DapiServer legacy = new DapiServer().answer("sgs.addFeedAttachment", new JSONObject("{\"res\":\"f42\"}"));
        // The seven-argument init sends calls to a second server. It builds the session from user
        // id 100 and token tok, as the check below shows.
        MSCDapiClient.INSTANCE.init(activity, legacy.url(), "app7", "778", "1", "100", "tok");
        final Answer<String> attached = new Answer<String>();
        MSCDapiClient.INSTANCE.addFeedAttachment(new AddFeedAttachmentRequest("1", "100", "f42", "a.png", "image/png"), attached);
        assertEquals("f42", attached.await());
        assertEquals("{\"user_id\":\"100\",\"access_token\":\"tok\",\"oauth\":true}",
                legacy.lastCall("sgs.addFeedAttachment").session);
        // This server was created by the test, so the test stops it.
        legacy.stop();
    }
}
