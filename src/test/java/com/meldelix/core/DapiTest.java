/*
 * Tests anonymous login and batched DAPI calls against a local DapiServer. anonymousLogin scripts
 * the two auth answers, runs AnonymousAuth.connect and waits for the listener's outcome. Both
 * tests begin with it, so a session and its token exist before anything else is checked. The batch
 * test then relies on that stored session, whose token the server must see on the later calls.
 */
package com.meldelix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.meldelix.core.anon.AnonymousAuth;
import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.sdk.mobile.ane.AneTestCase;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.DapiServer;

/** The core DAPI plumbing against the DAPI stand-in. */
public class DapiTest extends AneTestCase {

    /** Logs in anonymously the way a caller does; returns the outcome given to the listener. */
    public static String anonymousLogin(android.content.Context context, DapiServer dapi) throws Exception {
        // The answers are registered before connect because the login asks for both methods during
        // connect, and issueToken is expected to carry the userId u1 returned here.
        dapi.answer("auth.registerDevice", new JSONObject().put("zid", "z1").put("userId", "u1"));
        dapi.answer("auth.issueToken", new JSONObject().put("zid", "z1").put("token", "t1").put("expires", "99"));
        // Capacity one, as the listener reports exactly one outcome; poll returns null when
        // nothing arrives within five seconds, so a login that never answers shows as a null
        // result instead of hanging the test.
        final BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        new AnonymousAuth(context, "app7").connect(new AnonymousAuth.AnonymousAuthListener() {
            public void onSuccess(String zid) { result.add("zid " + zid); }
            public void onError(int code, String message) { result.add("error " + code + " " + message); }
        });
        return result.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void anonymousLoginRegistersGetsTokenAndStoresSession() throws Exception {
        assertEquals("zid z1", anonymousLogin(activity, dapi));
        final DapiServer.Call register = dapi.lastCall("auth.registerDevice");
        assertEquals("app7", register.appId);
        final DapiServer.Call issue = dapi.lastCall("auth.issueToken");
        assertEquals("u1", issue.args.getString("userId"));
        // issueToken must resend the password generated for registerDevice, and the anonymous
        // network is sent as snid 24.
        assertEquals(register.args.getString("password"), issue.args.getString("password"));
        assertEquals("24", issue.snid);
        // The token t1 that issueToken returned ends up in the anonymous session kept by
        // UserSessionManager.
        assertEquals("t1", UserSessionManager.getInstance(activity).getSession(SNID.Anonymous).getDapiToken());
    }

    /** As MiSocial's game calls: a client whose non-immediate listener takes a batch's results. */
    @Test
    public void batchHandsEachCallItsOwnResultAndAFailedCallGoesToOnError() throws Exception {
        assertEquals("zid z1", anonymousLogin(activity, dapi));
        // game.first is made to fail with code 3 while game.second returns "two", so one flush
        // yields one error and one success.
        dapi.fail("game.first", 3, "first failed").answer("game.second", "two");
        final BlockingQueue<String> got = new ArrayBlockingQueue<>(4);
        final DAPIClient client = new DAPIClient(activity, SNID.Anonymous) {
        };
        client.setNonImmediateResponseListener(new ResponseListener<DAPIResponse>() {
            public void onSuccess(int status, Header[] headers, DAPIResponse content) { got.add("data " + content.getData()); }
            public void onError(int code, String message, DAPIResponse content) { got.add("error " + message); }
        });
        // Both calls pass a null listener, so their outcomes can only reach the non-immediate
        // listener; the test expects flush to send them together.
        client.call("game.first", "{}", null);
        client.call("game.second", "{}", null);
        client.flush();
        // Outcomes arrive in call order: the failure of the first call, then the data of the
        // second.
        assertEquals("error first failed", got.poll(5, TimeUnit.SECONDS));
        assertEquals("data two", got.poll(5, TimeUnit.SECONDS));
        // The batched call carries the session token from the anonymous login.
        assertEquals("t1", dapi.lastCall("game.second").session);
    }
}
