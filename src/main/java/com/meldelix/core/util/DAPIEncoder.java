/*
 * Builds the JSON bodies, session tokens, SHA1 signatures and request URLs used for DAPI calls,
 * all through static methods on a class that cannot be instantiated. Payloads come either from
 * org.json objects or from hand-built strings, where only al and the auth token pass through
 * JSONObject.quote and every other value is placed raw between quotes. The encode methods put the
 * parameter block, URL encoded as UTF-8, in the p query parameter. They add an s signature, a
 * colon-joined SHA1 like encodeSignature's, when a token or key is present, and always end with v
 * set to DAPI_VERSION.
 */
package com.meldelix.core.util;

import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.usersession.UserSession;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to calculate the necessary encoded data hash for making DAPI calls
 */
public class DAPIEncoder {

    private static final String TAG = DAPIEncoder.class.getSimpleName();

    //Local constants
    public static final String DAPI_BASE_SSL_URL = "https://api.gamehost.example/";

    public static final String DAPI_BASE_URL = "http://api.gamehost.example/";

    /**
     * Hashed as the last field of every signature and sent as the v query parameter, so changing
     * it changes every hash.
     */
    public static final String DAPI_VERSION      = "1.1";

    public static final String DAPI_BATCH_CALL   = "batch.multiCall";

    /**
     * Private constructor keeps the class static-only.
     */
    private DAPIEncoder() {}

    /**
     * User authorized payload: the session and the calls, each {"a": method, "al": arguments}.
     */
    public static String encodePayload(String session, JSONArray calls) throws JSONException {
        JSONObject payload = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null session or calls array is
        // simply absent from the output.
        payload.put("us", session);
        payload.put("calls", calls);
        return payload.toString();
    }

    /**
     * App authorized payload, labelled as in encode(): id = app id, ai = network, sn = secret; a
     * null value is left out.
     */
    public static String encodePayload(String appId, String snId, String secret, JSONArray calls) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("id", appId);
        payload.put("ai", snId);
        payload.put("sn", secret);
        payload.put("calls", calls);
        return payload.toString();
    }

    /**
     * The Facebook session token: app id, network, zid, user id and access token.
     */
    public static String encodeSession(String appId, String snid, String zid, String userId, String accessToken) throws JSONException {
        // Parses the string from encodeFacebookSession back into an object, so the token holds
        // user_id, access_token and oauth true alongside app_id, sn and zid.
        JSONObject json = new JSONObject(encodeFacebookSession(userId, accessToken));
        json.put("app_id", appId);
        json.put("sn", snid);
        json.put("zid", zid);
        return json.toString();
    }

    /**
     * Builds the user authorized single-call payload as text in the fixed key order a, al, id, ai,
     * sn, us, u. al is quoted, so it is sent as a JSON string rather than a nested object; a null
     * in any unquoted field appears as the text null between quotes.
     */
    public static String encodePayload(String action, String al, String appId,
                                       String snid, String appSecret, String authToken,
                                       String userId) throws Exception {
        StringBuilder jsonPayload = new StringBuilder("{");
        jsonPayload.append("\"a\":\"").append(action).append("\",");
        jsonPayload.append("\"al\":").append(JSONObject.quote(al)).append(",");
        jsonPayload.append("\"id\":\"").append(appId).append("\",");
        jsonPayload.append("\"ai\":\"").append(snid).append("\",");
        jsonPayload.append("\"sn\":\"").append(appSecret).append("\",");
        jsonPayload.append("\"us\":").append(JSONObject.quote(authToken)).append(",");
        jsonPayload.append("\"u\":\"").append(userId).append("\"");
        jsonPayload.append("}");
        return jsonPayload.toString();
    }

    /**
     * App authorized variant of the same text payload, ending after sn with no us or u keys;
     * escaping is the same as in the longer overload.
     */
    public static String encodePayload(String action, String al, String id, String ai,
                                       String sn) throws Exception {
        StringBuilder payload = new StringBuilder("{");
        payload.append("\"a\":\"").append(action).append("\",");
        payload.append("\"al\":").append(JSONObject.quote(al)).append(",");
        payload.append("\"id\":\"").append(id).append("\",");
        payload.append("\"ai\":\"").append(ai).append("\",");
        payload.append("\"sn\":\"").append(sn).append("\"");
        payload.append("}");
        return payload.toString();
    }

    /**
     * Returns the hex SHA1 of the colon-joined parameters, the optional key and the DAPI version.
     */
    public static String encodeSignature(String action, String al, String id, String ai,
                                         String sn, String signatureKey) throws Exception {
        // Fields are joined with colons in payload key order, so reordering here changes every
        // signature. Example: action a, al x, id 1, ai 2, sn s and no key hash the text
        // a:x:1:2:s:1.1.
        StringBuilder toHash = new StringBuilder();
        toHash.append(action).append(":");
        toHash.append(al).append(":");
        toHash.append(id).append(":");
        toHash.append(ai).append(":");
        toHash.append(sn).append(":");
        // TextUtils.isEmpty treats null and the empty string alike, so both skip the key and its
        // colon.
        if (!TextUtils.isEmpty(signatureKey)) {
            toHash.append(signatureKey).append(":");
        }
        toHash.append(DAPI_VERSION);

        String hash = null;
        try {
            // The digest is taken over getBytes() in the platform default charset; if SHA1 is
            // unavailable the trace is printed and null is returned.
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(toHash.toString().getBytes());
            byte[] messageDigest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255, and the zero pad keeps each
                // byte at two hex digits, giving 40 characters: byte -1 becomes ff, byte 10
                // becomes a and then 0a.
                String s = Integer.toHexString( 0xFF & messageDigest[i]);
                if (s.length() < 2) {
                    hexString.append("0");
                }
                hexString.append(s);
            }
            hash = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }

    public static String encodeSignature(String action, String al, String id, String ai,
                                         String sn) throws Exception {
        // Passing null takes the no-key branch, so the hashed text ends with sn:1.1.
        return encodeSignature(action, al, id, ai, sn, null);
    }

    /**
     * Wraps the requests in a calls array, using each request's toString as one element; an empty
     * list gives {"calls":[]}.
     */
    public static String encodeMultiCall(List<DAPIRequest> calls) {
        StringBuilder json = new StringBuilder("{\"calls\":[");
        boolean firstCall = true;
        for (DAPIRequest req : calls) {
            // The flag puts a comma before every element but the first.
            if (firstCall) {
                firstCall = false;
            } else {
                json.append(",");
            }
            json.append(req.toString());
        }
        json.append("]}");
        return json.toString();

    }

    public static String encodeFacebookSession(String fbId, String fbAccessToken) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user_id", fbId);
        json.put("access_token", fbAccessToken);
        json.put("oauth", true);
        return json.toString();
    }

    /**
     * Only the auth token is used, quoted as a JSON string; zid plays no part in the result.
     */
    public static String encodeAnonymousSession(String zid, String authToken) throws JSONException {
        return JSONObject.quote(authToken);
    }

    /**
     * A non-null authToken adds us and u to the block and signs without the key. With no token, a
     * non-null signatureKey alone triggers a signature that includes the key. With neither, no s
     * parameter is sent.
     */
    public static String encode(String baseURL, String action, String al,
                                String appId, String snid, String appSecret, String authToken, String userId,
                                String signatureKey) throws Exception {
        StringBuilder url = new StringBuilder();
        url.append(baseURL);
        url.append("?p=");

        // The DAPI parameters, URL encoded, and signed using SHA1

        // Create the parameter block
        StringBuilder parameterBlock = new StringBuilder("{");
        // Append the action
        parameterBlock.append("\"a\":\"").append(action).append("\",");
        // Append the action JSON object
        parameterBlock.append("\"al\":").append(JSONObject.quote(al)).append(",");
        // Append the app ID
        parameterBlock.append("\"id\":\"").append(appId).append("\",");
        // ai carries snid and sn carries appSecret, the same labels the payload methods use.
        parameterBlock.append("\"ai\":\"").append(snid).append("\",");
        parameterBlock.append("\"sn\":\"").append(appSecret).append("\"");
        // If we have user identification parameters
        if (authToken != null) {
            // The leading comma continues the block after sn; the token is quoted while userId is
            // inserted as is.
            parameterBlock.append(",\"us\":").append(JSONObject.quote(authToken)).append(",");
            parameterBlock.append("\"u\":\"").append(userId).append("\"");
        }
        // Close the parameterBlock
        parameterBlock.append("}");

        // Append the URL encoded parameter block
        url.append(URLEncoder.encode(parameterBlock.toString(), "UTF-8"));

        // Create the signature hash
        if (authToken != null || signatureKey != null) {
            StringBuilder toHash = new StringBuilder();
            toHash.append(action).append(":");
            toHash.append(al).append(":");
            toHash.append(appId).append(":");
            toHash.append(snid).append(":");
            toHash.append(appSecret).append(":");
            // Reached only with a non-null key when there is no token; an empty key still adds a
            // lone colon here, unlike encodeSignature, which skips it.
            if (authToken == null) {
                toHash.append(signatureKey).append(":");
            }
            toHash.append(DAPI_VERSION);

            String hash = null;
            try {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(toHash.toString().getBytes());
                byte[] messageDigest = md.digest();
                StringBuffer hexString = new StringBuffer();
                for (int i = 0; i < messageDigest.length; i++) {
                    String s = Integer.toHexString(0xFF & messageDigest[i]);

                    if (s.length() < 2) {
                        hexString.append("0");
                    }

                    hexString.append(s);
                }
                hash = hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // The SHA1 signature of the passed parameters
            if (hash != null) {
                // If SHA1 was unavailable, hash stays null and the URL is returned without s.
                url.append("&s=").append(hash);
            }
        }

        // The DAPI version
        url.append("&v=").append(DAPI_VERSION);

        return url.toString();
    }

    public static String encode(String action, String al, String appId,
                                String snid, String appSecret, String authToken, String userId,
                                String signatureKey) throws Exception {
        // Uses the static UserSession.sDapiUrl as the base, read at the moment of the call.
        return encode(UserSession.sDapiUrl, action, al, appId, snid, appSecret, authToken, userId, signatureKey);
    }
}
