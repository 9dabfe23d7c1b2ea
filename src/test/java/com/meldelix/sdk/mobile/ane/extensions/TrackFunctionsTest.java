package com.meldelix.sdk.mobile.ane.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldelix.core.DapiTest;
import com.meldelix.sdk.mobile.ane.AneTestCase;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.DapiServer;

/** Analytics and send keys, through the MeldelixTrack_* names and the _native dispatcher. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackFunctionsTest extends AneTestCase {

    /** Runs first (by name): no other test class sets up Track. */
    @Test
    public void aaCallBeforeSetupSendsNothing() throws Exception {
        // Before MeldelixTrack_setup, calls return null and send nothing: no status event, not
        // even for the callback id, and no dapi call.
        assertNull(call("MeldelixTrack_logCount", "coins", "{}"));
        assertNull(call("MeldelixTrack_buildSendKey", "cb0", "email", "{}"));
        assertNoEvent();
        assertTrue(dapi.calls().isEmpty());
    }

    /**
     * Waits for the dapi call named method, checks it went out under session t1 and returns its
     * arguments.
     */
    private JSONObject sent(String method) throws Exception {
        final DapiServer.Call call = dapi.awaitCall(method);
        assertEquals("t1", call.session);
        return call.args;
    }

    @Test
    public void analyticsReachTheDapiWithTheSessionOfTheSnid() throws Exception {
        // Login comes before setup; each call sent below must then carry session t1.
        assertEquals("zid z1", DapiTest.anonymousLogin(activity, dapi));
        assertEquals(true, call("MeldelixTrack_setup", "app9", 24));
        call("MeldelixTrack_logVisit", "{\"page\":\"home\"}");
        call("MeldelixTrack_logCount", "coins", "{\"n\":3}");
        call("MeldelixTrack_logInstall", "ref1", "{}");
        call("MeldelixTrack_logPerf", 1, "{}");
        call("MeldelixTrack_logLanguage", "fr", "{}");
        call("MeldelixTrack_logAssociate", "k1", "k2", "{}");
        call("MeldelixTrack_logMilestone", "{\"m\":\"level5\"}");
        call("MeldelixTrack_logMessageSendKey", "key1", "tagA", "{}");
        call("MeldelixTrack_logMessage", "[\"z1\",\"z2\"]", "tagB", "{}");
        call("MeldelixTrack_logMessageClick", "{\"c\":1}");
        call("MeldelixTrack_logPayment", 5, "USD", 1, "{}");
        call("MeldelixTrack_logEconomy", 10, "gold", "{}");
        call("MeldelixTrack_logNumFriends", 12, 2, "{}");
        call("MeldelixTrack_logGoodsPurchaseWithNameAndCustomTypes", "sword", "sku1", "gold", "null");
        call("MeldelixTrack_logGoodsPurchase", "potion", "sku2", "gems", "{}");

        assertEquals("home", sent("Track.logVisit").getString("page"));
        assertEquals("coins", sent("Track.logCount").getString("name"));
        assertEquals(3, sent("Track.logCount").getInt("n"));
        assertEquals("ref1", sent("Track.logInstall").getString("referrer"));
        // Perf metrics go out by name: 1 gives LEVEL_LOAD (0 gives APP_LOAD in the dispatcher
        // test).
        assertEquals("LEVEL_LOAD", sent("Track.logPerf").getString("metric"));
        assertEquals("fr", sent("Track.logLanguage").getString("language"));
        assertEquals("k2", sent("Track.logAssociate").getString("toKey"));
        assertEquals("level5", sent("Track.logMilestone").getString("m"));
        assertEquals("tagA", sent("Track.logMessageSendKey").getString("tag"));
        // The zids string arrives parsed into a JSON array.
        assertEquals("[\"z1\",\"z2\"]", sent("Track.logMessage").getJSONArray("zids").toString());
        assertEquals(1, sent("Track.logMessageClick").getInt("c"));
        final JSONObject payment = sent("Track.logPayment");
        // Provider 1 goes out as AMAZON.
        assertEquals("5 USD AMAZON", payment.getString("amount") + " " + payment.getString("currency") + " "
                + payment.getString("provider"));
        assertEquals("gold", sent("Track.logEconomy").getString("currency"));
        // logNumFriends with 12, 2 sends metric NEIGHBORS.
        assertEquals("NEIGHBORS", sent("Track.logNumFriends").getString("metric"));
        // Custom data given as the string "null" still sends the call.
        assertEquals("sku1", sent("Track.logGoodsPurchase").getString("sku"));
        assertEquals("sku2", sent("Track.logGoodsUse").getString("sku"));
    }

    @Test
    public void nativeDispatchesByNameIgnoringCase() throws Exception {
        dapi.answer("Track.buildSendKey", "key-9");
        assertEquals(true, call("_native", "MeldelixTrack_setup", "app9", 24));
        // A lower-case or mixed-case name reaches the same function.
        call("_native", "meldelixtrack_LOGPERF", 0, "{}");
        assertEquals("APP_LOAD", dapi.awaitCall("Track.logPerf").args.getString("metric"));
        call("_native", "MeldelixTrack_buildSendKey", "cb9", "sms", "{}");
        assertEquals("key-9", awaitEnvelope("cb9").getJSONObject("data").getString("response"));
        // An unknown name through _native gives null; AirHost itself throws for a name that was
        // not registered.
        assertNull(call("_native", "MeldelixTrack_unknown", "x"));
    }

    @Test
    public void sendKeysAnswerOnTheCallbackId() throws Exception {
        dapi.answer("Track.buildSendKey", "key-1").answer("Track.rebuildSendKey", "key-2");
        call("MeldelixTrack_setup", "app9", 1);
        call("MeldelixTrack_buildSendKey", "cb1", "email", "{\"to\":\"z2\"}");
        JSONObject envelope = awaitEnvelope("cb1");
        assertEquals(0, envelope.getInt("errorCode"));
        assertEquals("key-1", envelope.getJSONObject("data").getString("response"));
        final DapiServer.Call build = dapi.lastCall("Track.buildSendKey");
        // appId and snid are the ones given to setup: app9 and 1.
        assertEquals("email z2 app9 1", build.args.getString("channel") + " " + build.args.getString("to") + " "
                + build.appId + " " + build.snid);

        call("MeldelixTrack_rebuildSendKey", "cb2", "key-1", "{}");
        assertEquals("key-2", awaitEnvelope("cb2").getJSONObject("data").getString("response"));
        assertEquals("key-1", dapi.lastCall("Track.rebuildSendKey").args.getString("sendKey"));
    }

    @Test
    public void dapiErrorReachesTheCallbackWithCodeAndMessage() throws Exception {
        dapi.fail("Track.buildSendKey", 503, "no keys today");
        call("MeldelixTrack_setup", "app9", 1);
        call("MeldelixTrack_buildSendKey", "cb3", "email", "{}");
        final JSONObject envelope = awaitEnvelope("cb3");
        // The dapi status 503 does not reach the caller: the envelope carries 421, with the dapi's
        // message and the failed action.
        assertEquals(421, envelope.getInt("errorCode"));
        assertEquals("no keys today", envelope.getString("errorMsg"));
        assertEquals("Track.buildSendKey", envelope.getJSONObject("data").getString("trackAction"));
    }
}
