/*
 * Each public log method pairs its arguments into names and values, writes them into the caller's
 * optional JSON object and queues the result as JSON text on the one TrackClient, with no
 * listener. The two send-key methods use the same argument builder but make a direct call, and
 * SendKeyResponseListener turns the reply into TrackListener callbacks. The three-argument
 * getSharedInstance must run before the no-argument getter returns anything. It also passes the
 * app id and network to the shared client each time it is called.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends analytics events to the DAPI as "Track.*" calls, tagged with the app id and, when a session
 * exists for the network, the user. Log calls are queued and sent without a listener; send keys
 * come back through a TrackListener.
 */
public class Track {

    private static final String TAG = Track.class.getSimpleName();

    // DAPI methods
    public static final String LOG_VISIT = "Track.logVisit";
    public static final String LOG_COUNT = "Track.logCount";
    public static final String LOG_INSTALL = "Track.logInstall";
    public static final String LOG_PERF = "Track.logPerf";
    public static final String LOG_LANGUAGE = "Track.logLanguage";
    public static final String LOG_ASSOCIATE = "Track.logAssociate";
    public static final String LOG_MILESTONE = "Track.logMilestone";
    public static final String LOG_MESSAGE_SEND_KEY = "Track.logMessageSendKey";
    public static final String LOG_MESSAGE = "Track.logMessage";
    public static final String LOG_MESSAGE_CLICK = "Track.logMessageClick";
    public static final String LOG_PAYMENT = "Track.logPayment";
    public static final String LOG_ECONOMY = "Track.logEconomy";
    public static final String LOG_NUM_FRIENDS = "Track.logNumFriends";
    public static final String LOG_GOODS_PURCHASE = "Track.logGoodsPurchase";
    public static final String LOG_GOODS_USE = "Track.logGoodsUse";
    public static final String LOG_APP_FRIEND = "Track.logAppFriend";
    public static final String BUILD_SEND_KEY = "Track.buildSendKey";
    public static final String REBUILD_SEND_KEY = "Track.rebuildSendKey";

    public static final String PARAM_NAME = "name";
    public static final String PARAM_REFERRER = "referrer";
    public static final String PARAM_METRIC = "metric";
    public static final String PARAM_LANGUAGE = "language";
    public static final String PARAM_FROM_KEY = "fromKey";
    public static final String PARAM_TO_KEY = "toKey";
    public static final String PARAM_SEND_KEY = "sendKey";
    public static final String PARAM_TAG = "tag";
    public static final String PARAM_ZIDS = "zids";
    public static final String PARAM_AMOUNT = "amount";
    public static final String PARAM_CURRENCY = "currency";
    public static final String PARAM_PROVIDER = "provider";
    public static final String PARAM_NUM_FRIENDS = "numFriends";
    public static final String PARAM_SKU = "sku";
    public static final String PARAM_ACTION = "action";
    public static final String PARAM_CHANNEL = "channel";

    /**
     * Result of a send-key call: the DAPI method as action, and the key or the error.
     */
    public interface TrackListener {
        public void onSuccess(String action, String response);
        public void onError(String action, int errorCode, String errorMessage);
    }

    /**
     * Process-wide instance, made by the first setup; null until then.
     */
    private static Track mTrack;
    /**
     * The one client for both queued log calls and direct send-key calls; it is given the app id
     * and network that getSharedInstance passes in.
     */
    private final TrackClient mDapiClient;

    /**
     * Creates the shared instance on the first call; a later call keeps the instance and takes the
     * new app id and network.
     */
    public static synchronized Track getSharedInstance(Context context, String appId, SNID snid) {
        if (mTrack == null) {
            // Only the application context is kept, so the process-wide instance does not hold on
            // to the caller's Activity or other short-lived context.
            mTrack = new Track(context.getApplicationContext());
        }
        // Runs on every call, not just the first, so a second setup with another app id or network
        // hands the new values to the same client.
        mTrack.mDapiClient.setAppId(appId);
        mTrack.mDapiClient.setSocialNetworkId(snid);
        return mTrack;
    }

    public static synchronized Track getSharedInstance() {
        // Null until the three-argument getSharedInstance has run once, so callers must check the
        // result before use.
        return mTrack;
    }

    private Track(Context context) {
        mDapiClient = new TrackClient(context);
    }

    /**
     * Queues one event. The optional arguments carry the call's own fields, which replace keys of
     * the same name.
     */
    private void log(String method, JSONObject optionalArgs, Object... fields) {
        try {
            // queue is given no listener, so a log call cannot report a server error back to its
            // caller; only a failure to build the JSON is seen, and only in the log.
            mDapiClient.queue(method, args(optionalArgs, fields).toString());
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create " + method + " request", e);
        }
    }

    private static JSONObject args(JSONObject optionalArgs, Object... fields) throws JSONException {
        // The caller's object itself is filled in, not a copy: after logCount("x", opts), opts
        // also holds "name": "x", and that value replaces any "name" the caller had put there.
        JSONObject argList = optionalArgs;
        if (argList == null) {
            argList = new JSONObject();
        }
        // fields must come as name, value pairs; an odd count makes fields[i + 1] run past the
        // end. A null value makes JSONObject.put remove the name, so logCount(null, opts) drops
        // any "name" from opts instead of sending a null.
        for (int i = 0; i < fields.length; i += 2) {
            argList.put((String) fields[i], fields[i + 1]);
        }
        return argList;
    }

    public void logVisit(JSONObject optionalArgs) {
        log(LOG_VISIT, optionalArgs);
    }

    public void logCount(String name, JSONObject optionalArgs) {
        log(LOG_COUNT, optionalArgs, PARAM_NAME, name);
    }

    public void logInstall(String referrer, JSONObject optionalArgs) {
        log(LOG_INSTALL, optionalArgs, PARAM_REFERRER, referrer);
    }

    public void logPerf(TrackConstants.PerfMetric metric, JSONObject optionalArgs) {
        // The server gets the constant's name, e.g. PerfMetric.FRAME_RATE is sent as "metric":
        // "FRAME_RATE"; a null metric throws NullPointerException here before anything is queued.
        log(LOG_PERF, optionalArgs, PARAM_METRIC, metric.name());
    }

    public void logLanguage(String zLanguage, JSONObject optionalArgs) {
        log(LOG_LANGUAGE, optionalArgs, PARAM_LANGUAGE, zLanguage);
    }

    public void logAssociate(String fromKey, String toKey, JSONObject optionalArgs) {
        log(LOG_ASSOCIATE, optionalArgs, PARAM_FROM_KEY, fromKey, PARAM_TO_KEY, toKey);
    }

    public void logMilestone(JSONObject optionalArgs) {
        log(LOG_MILESTONE, optionalArgs);
    }

    public void logMessageSendKey(String sendKey, String zTag, JSONObject optionalArgs) {
        log(LOG_MESSAGE_SEND_KEY, optionalArgs, PARAM_SEND_KEY, sendKey, PARAM_TAG, zTag);
    }

    public void logMessage(List<String> zids, String zTag, JSONObject optionalArgs) {
        // The list becomes a JSON array, so ids "12" and "34" are sent as "zids": ["12","34"] next
        // to the tag.
        log(LOG_MESSAGE, optionalArgs, PARAM_ZIDS, new JSONArray(zids), PARAM_TAG, zTag);
    }

    public void logMessageClick(JSONObject optionalArgs) {
        log(LOG_MESSAGE_CLICK, optionalArgs);
    }

    public void logPayment(String amount, String currencyCode, TrackConstants.PaymentProvider provider,
            JSONObject optionalArgs) {
        log(LOG_PAYMENT, optionalArgs, PARAM_AMOUNT, amount, PARAM_CURRENCY, currencyCode,
                PARAM_PROVIDER, provider.name());
    }

    public void logEconomy(String amount, String goodsCurrency, JSONObject optionalArgs) {
        log(LOG_ECONOMY, optionalArgs, PARAM_AMOUNT, amount, PARAM_CURRENCY, goodsCurrency);
    }

    public void logNumFriends(int numFriends, TrackConstants.FriendMetric metric, JSONObject optionalArgs) {
        // numFriends goes in as a JSON number, not a string, unlike the amount arguments of
        // logPayment and logEconomy.
        log(LOG_NUM_FRIENDS, optionalArgs, PARAM_NUM_FRIENDS, numFriends, PARAM_METRIC, metric.name());
    }

    public void logGoodsPurchase(String name, String sku, String virtualCurrency, JSONObject optionalArgs) {
        log(LOG_GOODS_PURCHASE, optionalArgs, PARAM_NAME, name, PARAM_SKU, sku, PARAM_CURRENCY, virtualCurrency);
    }

    public void logGoodsUse(String name, String sku, String virtualCurrency, JSONObject optionalArgs) {
        log(LOG_GOODS_USE, optionalArgs, PARAM_NAME, name, PARAM_SKU, sku, PARAM_CURRENCY, virtualCurrency);
    }

    public void logAppFriend(TrackConstants.FriendAction action, List<String> zids, JSONObject optionalArgs) {
        log(LOG_APP_FRIEND, optionalArgs, PARAM_ACTION, action.name(), PARAM_ZIDS, new JSONArray(zids));
    }

    public void buildSendKey(String channel, JSONObject optionalArgs, TrackListener listener) {
        sendKeyCall(BUILD_SEND_KEY, optionalArgs, listener, PARAM_CHANNEL, channel);
    }

    public void rebuildSendKey(String sendKey, JSONObject optionalArgs, TrackListener listener) {
        sendKeyCall(REBUILD_SEND_KEY, optionalArgs, listener, PARAM_SEND_KEY, sendKey);
    }

    private void sendKeyCall(String method, JSONObject optionalArgs, TrackListener listener, Object... fields) {
        try {
            // Unlike log, this call carries a listener, so the send key or the failure comes back
            // to the caller through SendKeyResponseListener.
            mDapiClient.call(method, args(optionalArgs, fields).toString(), new SendKeyResponseListener(method, listener));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create " + method + " request", e);
            // A request that cannot be built is reported at once on the caller's thread with code
            // 429, kept apart from the 421 used for failures after sending.
            listener.onError(method, 429, e.getMessage());
        }
    }

    /**
     * Hands the send key (the call's data) or the DAPI error to a TrackListener. Failures carry
     * code 421.
     */
    private static class SendKeyResponseListener implements ResponseListener<DAPIResponse> {
        /**
         * The DAPI method name, passed back as the action so one TrackListener can tell
         * buildSendKey replies from rebuildSendKey replies.
         */
        private final String mAction;
        private final TrackListener mListener;

        SendKeyResponseListener(String action, TrackListener listener) {
            mAction = action;
            mListener = listener;
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
            // A null reply, or one whose reply or first call carries an error, goes to onError;
            // the data is read only after both checks pass.
            if (content != null && content.isSuccess()) {
                String sendKey;
                try {
                    // getDataString throws when the reply has no first call or that call has no
                    // "data" key, and this is reported as a failed request.
                    sendKey = content.getDataString();
                } catch (JSONException e) {
                    Log.e(TAG, "Missing data element from DAPI response");
                    mListener.onError(mAction, 421, "Track request failed");
                    return;
                }
                mListener.onSuccess(mAction, sendKey);
            } else {
                // With a null reply the message is null as well; otherwise it is the first call's
                // error message, else the reply's.
                String dapiError = content != null ? content.getDapiCallError() : null;
                Log.e(TAG, "DAPI Track call request failed: " + dapiError);
                mListener.onError(mAction, 421, dapiError);
            }
        }

        @Override
        public void onError(int responseCode, String error, DAPIResponse content) {
            Log.e(TAG, "Error Connecting to DAPI in Track");
            // Transport failures pass on the connection's error text rather than a DAPI message,
            // under the same code 421.
            mListener.onError(mAction, 421, error);
        }
    }

    /**
     * Adds nothing to DAPIClient; it gives Track its own client instance, separate from other
     * DAPIClient users.
     */
    private static class TrackClient extends DAPIClient {

        public TrackClient(Context context) {
            super(context);
        }
    }
}
