/*
 * Drives each leaderboard_* function through the test host and checks both the callback envelope
 * and the request the DapiServer recorded. The test logs in anonymously and queues answers for the
 * five leaderboard methods. It then issues each call under its own callback id, c1 to c5, and
 * reads every result back through data.
 */
package com.meldelix.sdk.mobile.ane.extensions;

import static org.junit.Assert.assertEquals;

import com.meldelix.core.DapiTest;
import com.meldelix.sdk.mobile.ane.AneTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.DapiServer;

/** Leaderboards through the leaderboard_* names, under the anonymous session. */
public class LeaderBoardFunctionsTest extends AneTestCase {

    /**
     * Shared check for one answered call. The envelope for cbId must carry errorCode 0, and the
     * last recorded call of method must have been sent under session t1 with args.id equal to
     * leaderboardId. It returns the envelope's data object. Joining session and id into one string
     * lets a single assertEquals report both.
     */
    private JSONObject data(String cbId, String method, String leaderboardId) throws Exception {
        final JSONObject envelope = awaitEnvelope(cbId);
        assertEquals(0, envelope.getInt("errorCode"));
        final DapiServer.Call call = dapi.lastCall(method);
        assertEquals("t1 " + leaderboardId, call.session + " " + call.args.getString("id"));
        return envelope.getJSONObject("data");
    }

    @Test
    public void leaderboardCallsAnswerOnTheCallbackId() throws Exception {
        // data() requires session t1 on every later call, so the login has to come first.
        assertEquals("zid z1", DapiTest.anonymousLogin(activity, dapi));
        final JSONArray scores = new JSONArray().put(new JSONObject().put("zid", "z1").put("score", 40));
        dapi.answer("leaderboard.create", new JSONObject().put("created", true))
                .answer("leaderboard.delete", new JSONArray().put("lb1"))
                .answer("leaderboard.getList", scores)
                .answer("leaderboard.getConfig", new JSONObject().put("size", 10))
                .answer("leaderboard.setScore", scores);
        call("leaderboard_setSnID", "24");

        call("leaderboard_create", "c1", "lb1", "{\"size\":10}");
        assertEquals(true, data("c1", "leaderboard.create", "lb1").getBoolean("created"));
        assertEquals(10, dapi.lastCall("leaderboard.create").args.getInt("size"));

        call("leaderboard_delete", "c2", "lb1");
        // Array answers come back wrapped under responseArray, as delete, getList and setScore
        // show. Object answers, such as those of create and getConfig, are the data itself.
        assertEquals("[\"lb1\"]", data("c2", "leaderboard.delete", "lb1").getJSONArray("responseArray").toString());

        call("leaderboard_getList", "c3", "lb2", null, "null");
        assertEquals(40, data("c3", "leaderboard.getList", "lb2").getJSONArray("responseArray").getJSONObject(0)
                .getInt("score"));
        // With null and the string "null" as the last two arguments, the request still goes out
        // with filter top.
        assertEquals("top", dapi.lastCall("leaderboard.getList").args.getString("filter"));

        call("leaderboard_getConfig", "c4", "lb2");
        assertEquals(10, data("c4", "leaderboard.getConfig", "lb2").getInt("size"));

        call("leaderboard_setScore", "c5", "lb2", 40, null);
        assertEquals(1, data("c5", "leaderboard.setScore", "lb2").getJSONArray("responseArray").length());
        assertEquals(40, dapi.lastCall("leaderboard.setScore").args.getInt("score"));
    }
}
