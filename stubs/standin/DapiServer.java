package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the game's DAPI server: a loopback HTTP server (127.0.0.1, a free port). It decodes
 * what com.meldelix.core.util.DAPIEncoder sends (form or query parameter p: a JSON payload with
 * "calls" [{"a": method, "al": arguments as JSON text}] and the auth fields "us" session, "id" app
 * id, "ai" network, "sn" secret), records every call, and answers each with what the test or run
 * gave for its method: {"data": ...} or {"error": {"code", "message"}}. A method nobody answered
 * gets a DAPI error saying so. It has no answers of its own.
 */
public final class DapiServer {

    /** One DAPI call as received. */
    public static final class Call {
        public final String method;
        /** The argument list, parsed (empty when it was not a JSON object). */
        public final JSONObject args;
        public final String argsText;
        public final String session;
        public final String appId;
        public final String snid;
        public final String secret;
        public final String path;

        Call(String method, String argsText, JSONObject payload, String path) {
            this.method = method;
            this.path = path;
            this.argsText = argsText;
            JSONObject parsed;
            try {
                parsed = new JSONObject(argsText);
            } catch (JSONException | NullPointerException e) {
                parsed = new JSONObject();
            }
            this.args = parsed;
            this.session = payload.optString("us", null);
            this.appId = payload.optString("id", null);
            this.snid = payload.optString("ai", null);
            this.secret = payload.optString("sn", null);
        }

        @Override
        public String toString() {
            return method + " " + argsText + " (session=" + session + ", appId=" + appId + ", snid=" + snid
                    + ", secret=" + secret + ")";
        }
    }

    private final HttpServer server;
    private final Map<String, JSONObject> replies = new ConcurrentHashMap<>();
    private final List<Call> calls = new ArrayList<>();

    public DapiServer() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base URL to point the DAPI address setting at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Every later call of method gets data (a JSONObject, JSONArray, String, Boolean, number or JSONObject.NULL). */
    public DapiServer answer(String method, Object data) {
        replies.put(method, reply("data", data));
        return this;
    }

    /** Every later call of method gets a DAPI error. */
    public DapiServer fail(String method, int code, String message) {
        replies.put(method, error(code, message));
        return this;
    }

    public List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The last call of method received, or null. */
    public Call lastCall(String method) {
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i).method.equals(method)) {
                    return calls.get(i);
                }
            }
        }
        return null;
    }

    /** Waits (5 s at most) for a call of method; null if none came. */
    public Call awaitCall(String method) throws InterruptedException {
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        Call call = lastCall(method);
        while (call == null && System.nanoTime() < deadline) {
            Thread.sleep(10);
            call = lastCall(method);
        }
        return call;
    }

    public void stop() {
        server.stop(0);
    }

    private static JSONObject reply(String key, Object value) {
        try {
            return new JSONObject().put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject error(int code, String message) {
        try {
            return reply("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String text;
        int status = 200;
        try {
            String form = readAll(exchange.getRequestBody());
            String query = exchange.getRequestURI().getRawQuery();
            String p = param(form, "p");
            if (p == null && query != null) {
                p = param(query, "p");
            }
            if (p == null) {
                throw new JSONException("no DAPI payload (parameter p)");
            }
            JSONObject payload = new JSONObject(p);
            JSONArray received = payload.optJSONArray("calls");
            if (received == null) {
                received = new JSONArray().put(payload);
            }
            JSONArray answers = new JSONArray();
            for (int i = 0; i < received.length(); i++) {
                JSONObject c = received.getJSONObject(i);
                Call call = new Call(c.optString("a"), c.isNull("al") ? null : c.optString("al"), payload,
                        exchange.getRequestURI().getPath());
                synchronized (calls) {
                    calls.add(call);
                }
                JSONObject answer = replies.get(call.method);
                answers.put(answer != null ? answer
                        : error(404, "The DAPI stand-in was given no answer for " + call.method));
            }
            text = new JSONObject().put("calls", answers).toString();
        } catch (JSONException e) {
            status = 400;
            text = "{\"error\":{\"code\":400,\"message\":" + JSONObject.quote(e.getMessage()) + "}}";
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String param(String form, String name) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
