/*
 * Reports install-funnel events to a DAPI server: each public event method names its fields and
 * passes them to send, which builds a JSON argument object, adds the client id, encodes it with
 * the event's DAPI method into a URL for the chosen server and fires an HTTP GET. The singleton
 * holds the app id and server choice that every later send reads; the client id lives in
 * ClientIdUtil. The app id is read at send time, so events sent before setAppId go out with a null
 * app id.
 */
package com.meldelix.sdk.installtracker;

import android.content.Context;

import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.net.request.simple.HttpGetRequest;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.util.ClientIdUtil;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.DAPIEncoder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * InstallTracker
 * Sends the install funnel (first launch, open, close, ad clicks, FTUE, network map, download
 * confirmation, payment) to the selected DAPI server, one unsigned GET request per event
 * (core.util.DAPIEncoder), tagged with the app id and client id.
 */
public class InstallTracker {

    private static final String TAG = InstallTracker.class.getSimpleName();

    // DAPI methods
    public static final String APP_LAUNCH = "InstallTracker.appLaunch";
    public static final String APP_OPEN = "InstallTracker.appOpen";
    public static final String APP_CLOSE = "InstallTracker.appClose";
    public static final String CONFIRM_DOWNLOAD = "InstallTracker.confirmDownload";
    public static final String FTUE_COMPLETE = "InstallTracker.ftueComplete";
    public static final String NETWORK_MAP = "InstallTracker.networkMap";
    public static final String PAYMENT_RECEIVED = "InstallTracker.paymentReceived";
    public static final String AD_CLICKED = "InstallTracker.adClicked";

    /**
     * The three DAPI servers the tracker can send to, each a path on the one DAPI address.
     */
    public enum DAPIServer {
        /**
         * getUrl appends the path to UserSession.sDapiUrl on every call, so a later change of that
         * URL reaches the next send; serverProd adds nothing and so uses the base URL itself.
         */
        serverDev("dev/"),
        serverStaging("staging/"),
        serverProd("");

        private final String mPath;

        DAPIServer(String path) {
            mPath = path;
        }

        public String getUrl() {
            return UserSession.sDapiUrl + mPath;
        }
    }

    private static InstallTracker mInstallTracker;
    private final Context mContext;
    /**
     * Production until setmDapiServer picks another.
     */
    private DAPIServer mDapiServer = DAPIServer.serverProd;
    private String mAppId;

    /**
     * Keeps the application context, never the caller's, so the singleton does not hold an
     * activity; the first caller's context is the one used from then on.
     */
    public static synchronized InstallTracker getInstance(Context context) {
        if (mInstallTracker == null) {
            mInstallTracker = new InstallTracker(context.getApplicationContext());
        }
        return mInstallTracker;
    }

    private InstallTracker(Context context) {
        mContext = context;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    /**
     * The client id is the one ClientIdUtil keeps for every module.
     */
    public void setClientId(int clientId) {
        // Stored as its decimal string; send reads it back through ClientIdUtil each time.
        ClientIdUtil.setClientId(mContext, String.valueOf(clientId));
    }

    public void setmDapiServer(DAPIServer server) {
        mDapiServer = server;
    }

    public void appLaunch(String gameId) {
        send(APP_LAUNCH, "gameId", gameId);
    }

    public void appOpen(String gameId) {
        send(APP_OPEN, "gameId", gameId);
    }

    public void appClose(String gameId) {
        send(APP_CLOSE, "gameId", gameId);
    }

    public void confirmDownload(String gameId) {
        send(CONFIRM_DOWNLOAD, "gameId", gameId);
    }

    public void ftueComplete(String gameId, String snid, String snuid) {
        send(FTUE_COMPLETE, "gameId", gameId, "snid", snid, "snuid", snuid);
    }

    public void networkMap(String gameId, String snid, String snuid) {
        send(NETWORK_MAP, "gameId", gameId, "snid", snid, "snuid", snuid);
    }

    public void paymentReceived(String gameId, double amount) {
        // amount goes in as a Double; org.json rejects NaN and infinite numbers with a
        // JSONException, which send catches and logs, so nothing is sent.
        send(PAYMENT_RECEIVED, "gameId", gameId, "amount", amount);
    }

    public void adClicked(String gameId, String destGameId, String destUrl) {
        adClicked(gameId, destGameId, destUrl, null, null, null, null);
    }

    public void adClicked(String gameId, String destGameId, String destUrl, String source, String affiliate,
            String creative, String campaign) {
        send(AD_CLICKED, "gameId", gameId, "destGameId", destGameId, "destUrl", destUrl, "source", source,
                "affiliate", affiliate, "creative", creative, "campaign", campaign);
    }

    /**
     * Sends one event; the result is only logged. Null fields are left out.
     */
    private void send(String action, Object... fields) {
        try {
            JSONObject al = new JSONObject();
            // fields alternate name and value: ("gameId", "g1", "snid", "1") gives
            // {"gameId":"g1","snid":"1"}. An odd count makes fields[i + 1] throw, and that is
            // caught below and only logged.
            for (int i = 0; i < fields.length; i += 2) {
                al.put((String) fields[i], fields[i + 1]);
            }
            // Put after the caller's fields, so it replaces any field also named clientId.
            al.put("clientId", ClientIdUtil.getClientId(mContext));
            String url = DAPIEncoder.encode(mDapiServer.getUrl(), action, al.toString(), mAppId, null, null, null,
                    null, null);
            ConnectionManager.INSTANCE.init(mContext);
            ConnectionManager.INSTANCE.executeRequest(new HttpGetRequest(url, new ResponseListener<HttpEntity>() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, HttpEntity content) {
                    Log.d(TAG, action + " sent, status " + statusCode);
                }

                @Override
                public void onError(int errorCode, String errorMessage, HttpEntity content) {
                    Log.e(TAG, action + " failed: " + errorCode + " " + errorMessage);
                }
            }), null);
        } catch (Exception e) {
            // Any exception while building or queuing the request ends here, so callers of the
            // event methods never see one; there is no retry.
            Log.e(TAG, "Unable to send " + action, e);
        }
    }
}
