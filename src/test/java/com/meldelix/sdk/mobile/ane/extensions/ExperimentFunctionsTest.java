/*
 * Checks the experiment_* calls after DapiTest performs an anonymous login that yields zid z1.
 * Each call is answered by the DAPI method it maps to and reports back on the callback id passed
 * as its last argument. response awaits that envelope and checks errorCode 0 and that the call
 * went out with session t1 and experiment name colors. It then returns data.response, so each
 * answer set through dapi.answer is compared with what the callback received.
 */
package com.meldelix.sdk.mobile.ane.extensions;

import static org.junit.Assert.assertEquals;

import com.meldelix.core.DapiTest;
import com.meldelix.sdk.mobile.ane.AneTestCase;

import org.json.JSONObject;
import org.junit.Test;

import standin.DapiServer;

/** A/B experiments through the experiment_* names, under the anonymous session. */
public class ExperimentFunctionsTest extends AneTestCase {

    /** The response the callback got; the call must have carried the anonymous session and the name. */
    private Object response(String cbId, String method) throws Exception {
        final JSONObject envelope = awaitEnvelope(cbId);
        assertEquals(0, envelope.getInt("errorCode"));
        final DapiServer.Call call = dapi.lastCall(method);
        assertEquals("t1 colors", call.session + " " + call.args.getString("name"));
        return envelope.getJSONObject("data").get("response");
    }

    @Test
    public void experimentCallsAnswerResponseOnTheLastArgument() throws Exception {
        assertEquals("zid z1", DapiTest.anonymousLogin(activity, dapi));
        // The answers are chained, one per method; getMetaData answers with a JSON string, which
        // must reach the callback unchanged as a string.
        dapi.answer("experiment.exists", true).answer("experiment.logAndGet", 1).answer("experiment.get", 2)
                .answer("experiment.logGoal", true).answer("experiment.getMetaData", "{\"hue\":\"red\"}")
                .answer("experiment.getDate", "2026-12-01");
        call("experiment_setSnID", "24");

        call("experiment_exists", "colors", "e1");
        assertEquals(true, response("e1", "experiment.exists"));
        // The variant count is passed as the string 3 and is sent to DAPI as the integer variants.
        call("experiment_logAndGet", "colors", "3", null, "e2");
        assertEquals(1, response("e2", "experiment.logAndGet"));
        assertEquals(3, dapi.lastCall("experiment.logAndGet").args.getInt("variants"));
        call("experiment_get", "colors", "4", null, false, "e3");
        assertEquals(2, response("e3", "experiment.get"));
        call("experiment_logGoal", "colors", "purchase", "5", "e4");
        assertEquals(true, response("e4", "experiment.logGoal"));
        assertEquals("purchase", dapi.lastCall("experiment.logGoal").args.getString("goal"));
        call("experiment_getMetadata", "colors", "e5");
        assertEquals("{\"hue\":\"red\"}", response("e5", "experiment.getMetaData"));
        call("experiment_getDate", "colors", "start", "e6");
        assertEquals("2026-12-01", response("e6", "experiment.getDate"));
        // The date type argument, start, is sent as dateType.
        assertEquals("start", dapi.lastCall("experiment.getDate").args.getString("dateType"));
    }
}
