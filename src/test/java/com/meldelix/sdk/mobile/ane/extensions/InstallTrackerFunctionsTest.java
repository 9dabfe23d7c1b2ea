/*
 * Configures the install tracker through installtracker_* calls and checks that each send produced
 * its DAPI call. sent waits for the call to a method, checks it went to /dev/ with app id g5,
 * client id 77 and game id g5, and returns its arguments. With server 0 the calls go to the /dev/
 * path. The source, affiliate and creative set beforehand come back in the ad-click arguments.
 */
package com.meldelix.sdk.mobile.ane.extensions;

import static org.junit.Assert.assertEquals;

import com.meldelix.sdk.mobile.ane.AneTestCase;

import org.json.JSONObject;
import org.junit.Test;

import standin.DapiServer;

/** Install tracking through the installtracker_* names: one DAPI call per send. */
public class InstallTrackerFunctionsTest extends AneTestCase {

    private JSONObject sent(String method) throws Exception {
        final DapiServer.Call call = dapi.awaitCall(method);
        assertEquals("/dev/", call.path);
        assertEquals("g5 77", call.appId + " " + call.args.getString("clientId"));
        assertEquals("g5", call.args.getString("gameId"));
        return call.args;
    }

    @Test
    public void sendsCarryTheGameAndTheAdClickContext() throws Exception {
        call("installtracker_setupWithGameID", "g5");
        call("installtracker_setServer", 0);
        call("installtracker_setClientID", 77);
        call("installtracker_setUserZID", "z1");
        call("installtracker_setCreative", "banner");
        call("installtracker_setSource", "news");
        call("installtracker_setAffiliate", "aff");
        call("installtracker_sendAppFirstLaunchRequest");
        call("installtracker_sendAdClickRequestForGameId", "g6");
        call("installtracker_sendFTUECompletedRequest", "24", "u1");
        // networkMap sends its second argument, 42, as the string snuid.
        call("installtracker_sendNetworkMap", "1", 42);
        call("installtracker_sendConfirmDownloadRequest");
        call("installtracker_sendPaymentEventForAmountRequest", 2.5);
        call("installtracker_sendAppOpenRequest");
        call("installtracker_sendAppCloseRequest");

        sent("InstallTracker.appLaunch");
        final JSONObject click = sent("InstallTracker.adClicked");
        assertEquals("g6 news aff banner", click.getString("destGameId") + " " + click.getString("source") + " "
                + click.getString("affiliate") + " " + click.getString("creative"));
        assertEquals("u1", sent("InstallTracker.ftueComplete").getString("snuid"));
        assertEquals("42", sent("InstallTracker.networkMap").getString("snuid"));
        sent("InstallTracker.confirmDownload");
        // The payment amount of 2.5 arrives unchanged as amount.
        assertEquals(2.5, sent("InstallTracker.paymentReceived").getDouble("amount"), 0);
        sent("InstallTracker.appOpen");
        sent("InstallTracker.appClose");

        // The URL variant sends a second adClicked call. The loop waits up to 5 s for a recorded
        // adClicked call that has destUrl, because the earlier game-id click was recorded under
        // the same method and lacks it.
        call("installtracker_sendAdClickRequestForGameUrl", "market://details?id=g7");
        final long deadline = System.currentTimeMillis() + 5000;
        while (!dapi.lastCall("InstallTracker.adClicked").args.has("destUrl") && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals("market://details?id=g7", sent("InstallTracker.adClicked").getString("destUrl"));
    }
}
