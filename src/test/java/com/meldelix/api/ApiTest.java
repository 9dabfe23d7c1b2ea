/*
 * Drives each public API class once through a local DapiServer and checks both the result its
 * listener gets and the method, arguments, session token and app id the server saw. Most tests log
 * in anonymously first through loggedIn; the zids, game definitions and coppa tests call without
 * logging in, and the last test deletes the session to check that calls then fail. Results arrive
 * asynchronously, so each test waits on a Got queue with a five-second limit.
 */
package com.meldelix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Address;
import android.location.Geocoder;

import com.meldelix.core.DapiTest;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;
import com.meldelix.sdk.mobile.ane.AneTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.DapiServer;

/** The public Java API, one job each, against the DAPI stand-in, with an anonymous session. */
public class ApiTest extends AneTestCase {

    /** What a listener got: the result, or "error CODE MESSAGE". */
    static class Got<T> implements SocialResponseListener<T>, PushNotification.PushNotificationResponseListener<T> {
        /**
         * Holds up to four results; a fifth unread one would make add throw.
         */
        final BlockingQueue<Object> got = new ArrayBlockingQueue<>(4);
        public void onRequestComplete(T result) { got.add(result); }
        public void onSuccess(T result) { got.add(result); }
        /**
         * Both listener interfaces' success and error callbacks land in the same queue, errors
         * turned into a string starting with "error" so that next can spot them.
         */
        public void onError(int code, String message) { got.add("error " + code + " " + message); }
        public void onError(String message) { got.add("error " + message); }
        @SuppressWarnings("unchecked")
        T next() throws InterruptedException {
            // poll returns null after five seconds without a result, so a callback that never
            // comes shows up as a null result rather than a hang.
            final Object o = got.poll(5, TimeUnit.SECONDS);
            if (o instanceof String && ((String) o).startsWith("error")) {
                fail((String) o);
            }
            return (T) o;
        }
        /**
         * Unlike next, returns an error string instead of failing, for tests that expect the
         * error.
         */
        Object any() throws InterruptedException { return got.poll(5, TimeUnit.SECONDS); }
    }

    /** Logs in anonymously (session token t1, zid z1) and answers method with data. */
    private DapiServer loggedIn(String method, Object data) throws Exception {
        // Logs in against the same server object and requires zid z1, which later argument checks
        // such as email's and push's rely on.
        assertEquals("zid z1", DapiTest.anonymousLogin(activity, dapi));
        return dapi.answer(method, data);
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    private void assertSent(String method, String args) throws Exception {
        final DapiServer.Call call = dapi.lastCall(method);
        // Compares serialized forms, so the arguments must match the expected object exactly, with
        // no extra keys.
        assertEquals(json(args).toString(), call.args.toString());
    }

    @Test
    public void accountLinksUsernameWithTheSession() throws Exception {
        loggedIn("account.linkUsername", true);
        final Got<Boolean> got = new Got<>();
        MeldelixAccount.getSharedInstance(activity).linkUsername(SNID.Anonymous, "ann", true, got);
        assertTrue(got.next());
        // replace travels as a JSON boolean, not a string.
        assertSent("account.linkUsername", "{\"username\":\"ann\",\"replace\":true}");
        assertEquals("t1", dapi.lastCall("account.linkUsername").session);
    }

    @Test
    public void mscGetsGameDefinitionsForTheApp() throws Exception {
        // Answered without a login; the rating comes as the string "4.5" and game 43 has none.
        dapi.answer("sgs.getGameDefs", json("{\"gdefs\":{\"42\":{\"name\":\"Farm\",\"rat\":\"4.5\"},\"43\":{\"name\":\"New\"}}}"));
        final Got<List<Msc.MscGame>> got = new Got<>();
        Msc.getSharedInstance(activity).getGames("app9", got);
        final List<Msc.MscGame> games = got.next();
        assertEquals("Farm", games.get(0).name);
        assertEquals(4.5f, games.get(0).rating, 0);
        // A game without a rating gets null, not 0.
        assertNull(games.get(1).rating);
        assertEquals("app9", dapi.lastCall("sgs.getGameDefs").appId);
    }

    @Test
    public void friendsGetsTheList() throws Exception {
        loggedIn("friends.getList", json("{\"list\":[{\"zid\":\"z2\",\"firstName\":\"Bo\"}]}"));
        final Got<ArrayList<Friend>> got = new Got<>();
        Friends.getSharedInstance(activity).getList(SNID.Anonymous, got);
        assertEquals("z2", got.next().get(0).mZid);
        assertEquals("24", dapi.lastCall("friends.getList").args.getString("snid"));
    }

    @Test
    public void conversationIsCreated() throws Exception {
        loggedIn("conversation.create", json("{\"id\":\"c1\"}"));
        final Got<JSONObject> got = new Got<>();
        Conversation.getSharedInstance(activity).create(json("{\"topic\":\"farm\"}"), got);
        assertEquals("c1", got.next().getString("id"));
        assertSent("conversation.create", "{\"topic\":\"farm\"}");
    }

    @Test
    public void conversationQueuedCallsReachTheAddressSetAfterFirstUseAndTheirOwnListeners() throws Exception {
        loggedIn("conversation.get", json("{\"c1\":\"old address\"}"));
        final Conversation conversation = Conversation.getSharedInstance(activity);
        // A second server that answers both calls, so answers from it prove the calls went to the
        // new address.
        final DapiServer moved = new DapiServer().answer("conversation.get", json("{\"c1\":\"new address\"}"))
                .answer("conversation.editMessage", json("{\"m1\":\"edited\"}"));
        // The address changes after getSharedInstance but before either call, so the calls must
        // read the current address when they go out, not the one current at first use.
        UserSession.sDapiUrl = moved.url();
        final Got<JSONObject> got = new Got<>();
        final Got<JSONObject> edited = new Got<>();
        conversation.get(new JSONArray("[\"c1\"]"), null, false, got);
        conversation.editMessage("c1", "m1", json("{}"), null, false, edited);
        // Each listener must get its own call's answer, even though both calls were queued
        // together.
        assertEquals("new address", got.next().getString("c1"));
        assertEquals("edited", edited.next().getString("m1"));
        moved.stop();
    }

    /** A geocoder whose every instance answers with the test's addresses. */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * Static, so every Geocoder instance created during the test returns the list set here.
         */
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    @Test
    @Config(shadows = AnsweringGeocoder.class)
    public void profilesAreRead() throws Exception {
        loggedIn("profile.get", json("{\"z2\":{\"firstName\":\"Bo\",\"location\":\"37.77,-122.41\"}}"));
        final Got<Profiles.GetProfileResponse> got = new Got<>();
        Profiles.getSharedInstance(activity).get(SNID.Anonymous, new JSONArray("[\"z2\"]"), null, got);
        // The response is keyed by zid.
        final Profiles.Profile bo = got.next().get("z2");
        assertEquals("Bo", bo.getFirstName());
        assertSent("profile.get", "{\"zids\":[\"z2\"]}");

        // A US address with one line, then with its city line but no postal code
        final Address address = new Address(Locale.US);
        address.setCountryName("United States");
        address.setAddressLine(0, "1 Main St, Springfield, IL");
        AnsweringGeocoder.addresses = Arrays.asList(address);
        bo.setLocationName(activity);
        assertNull(bo.getLocationName());
        address.setAddressLine(1, "Springfield, IL");
        bo.setLocationName(activity);
        assertEquals("Springfield, IL", bo.getLocationName());
    }

    @Test
    public void identitiesAreRead() throws Exception {
        loggedIn("identities.get", json("{\"mappings\":{\"z2\":{\"1\":\"fb2\"}}}"));
        final Got<Identities.GetIdentityResponse> got = new Got<>();
        Identities.getSharedInstance(activity).get(SNID.Anonymous, new JSONArray("[\"z2\"]"), null, got);
        final List<Identities.Identity> identities = got.next().get("z2");
        assertEquals(1, identities.size());
        // The mapping {"1":"fb2"} becomes one Identity, its key the snid and its value read back
        // by getZid.
        assertEquals("1", identities.get(0).getSnid());
        assertEquals("fb2", identities.get(0).getZid());
        assertSent("identities.get", "{\"zids\":[\"z2\"]}");
    }

    @Test
    public void areFriendsWithTheServerGoneReportsTheError() throws Exception {
        loggedIn("friends.areFriends", true);
        final DapiServer gone = new DapiServer();
        // Stopped before use, so nothing answers at its URL and the request fails at the
        // connection.
        gone.stop();
        UserSession.sDapiUrl = gone.url();
        final Got<Boolean> got = new Got<>();
        Friends.getSharedInstance(activity).areFriends(SNID.Anonymous, "z2", got);
        // any, not next, because the error is the expected result; only the "error " prefix is
        // checked.
        assertTrue(String.valueOf(got.any()).startsWith("error "));
    }

    @Test
    public void emailContactIsRead() throws Exception {
        loggedIn("email.getContact", json("{\"userEmail\":\"ann@example.com\",\"status\":true}"));
        final Got<Email.EmailResponse> got = new Got<>();
        Email.getSharedInstance(activity).getContact(SNID.Anonymous, "z1", got);
        assertEquals("ann@example.com", got.next().getUserEmail().getUserEmail());
        assertSent("email.getContact", "{\"zid\":\"z1\"}");
    }

    @Test
    public void coppaBirthdayIsSetAndADapiErrorReachesOnError() throws Exception {
        dapi.answer("coppa.setGwf", true);
        final Got<Boolean> got = new Got<>();
        // Sent without a login, with the app id passed in.
        Coppa.getSharedInstance(activity).setGwf("app9", "gwf", "tok", "2000-01-31", got);
        assertTrue(got.next());
        assertEquals("2000-01-31", dapi.lastCall("coppa.setGwf").args.getString("birthday"));

        // From here the server answers coppa.setGwf with a failure; the same Got is reused since
        // its queue is empty again.
        dapi.fail("coppa.setGwf", 17, "birthday too late");
        Coppa.getSharedInstance(activity).setGwf("app9", "gwf", "tok", "2099-01-31", got);
        // The listener's code is 403, not the 17 given to fail, while the message passes through
        // unchanged.
        assertEquals("error 403 birthday too late", got.any());
    }

    @Test
    public void playerIdsAreRead() throws Exception {
        loggedIn("playerid.get", json("{\"list\":[{\"playerIds\":{\"app9\":\"p1\"}}]}"));
        final Got<String> got = new Got<>();
        PlayerId.getSharedInstance(activity).getPlayerId(SNID.Anonymous, new ArrayList<>(Arrays.asList("n1")), null, null, got);
        // The result is the first list entry's playerIds object as a JSON string.
        assertEquals("{\"app9\":\"p1\"}", got.next());
        assertSent("playerid.get", "{\"networkIds\":[\"n1\"]}");
    }

    @Test
    public void zidsMapGoesOutQueuedWithTheAppIdOnly() throws Exception {
        dapi.answer("zids.map", json("{\"fb-1\":{\"1\":\"fb-1\",\"18\":\"1002\"}}"));
        final Got<ArrayList<Friend>> got = new Got<>();
        // Zids is built with the app id and no session; map sends the network id and the uids.
        Zids.getSharedInstance(activity, "app9").map(SNID.Facebook, new JSONArray("[\"fb-1\"]"), got);
        // The answer maps fb-1 to several networks; the Friend's zid is the "18" entry.
        assertEquals("1002", got.next().get(0).mZid);
        final DapiServer.Call call = dapi.lastCall("zids.map");
        assertEquals("app9", call.appId);
        // No session token goes out: this call uses the app id alone.
        assertEquals(null, call.session);
        assertSent("zids.map", "{\"fromNetwork\":\"1\",\"uids\":[\"fb-1\"]}");
    }

    @Test
    public void pushContactAndPermissionsQueuedTogetherEachReachTheirListener() throws Exception {
        loggedIn("pushNotification.addToContactList", json("{\"status\":true}"));
        dapi.answer("pushNotification.getPermissionList", json("{\"permission\":{\"app7\":{\"7\":\"on\",\"8\":\"off\"}}}"));
        final PushNotification push = PushNotification.getSharedInstance(activity, SNID.Anonymous);
        final Got<Boolean> added = new Got<>();
        final Got<PushNotificationPermissions> permissions = new Got<>();
        // Both calls start before either answer is awaited.
        push.addToContactList("reg1", "udid1", "sender1", added);
        push.getPermissionList(permissions);
        assertTrue(added.next());
        // The "on" value for type 7 of app7 reads back as TRUE under the integer key 7.
        assertEquals(Boolean.TRUE, permissions.next().getSubscribedMessageTypesForGame("app7").get(7));
        assertEquals("reg1", dapi.lastCall("pushNotification.addToContactList").args.getJSONObject("contact").getString("token"));
        // The permission list request names the logged-in zid.
        assertEquals("z1", dapi.lastCall("pushNotification.getPermissionList").args.getString("zid"));
    }

    @Test
    public void callWithoutSessionFailsAsItsCodeSays() throws Exception {
        // With the session deleted, the two APIs fail in different ways.
        UserSessionManager.getInstance(activity).deleteSession(SNID.Anonymous);
        try {
            // getList throws at once, before any listener is called.
            Friends.getSharedInstance(activity).getList(SNID.Anonymous, new Got<ArrayList<Friend>>());
            fail("no InvalidParameterException");
        } catch (InvalidParameterException expected) {
        }
        final Got<Identities.GetIdentityResponse> got = new Got<>();
        Identities.getSharedInstance(activity).get(SNID.Anonymous, new JSONArray("[\"z2\"]"), null, got);
        // Identities reports the missing session through its listener, with an error starting with
        // 429.
        assertTrue(((String) got.any()).startsWith("error 429"));
        // Neither call reaches the server.
        assertTrue(dapi.calls().isEmpty());
    }
}
