/*
 * Sends feed requests to the DAPI backend through one shared client, which must be initialized
 * first. Each init call either creates or reconfigures a private DAPIClient subclass. In legacy
 * mode that subclass builds each DAPIRequest from a stored app id, network, session and zid; in
 * normal mode it defers to the base client. Each public feed method hands its request object to a
 * generic executor. The executor serializes the request, sends it under its SGS method name, and
 * parses the reply with the request's own parser before calling back the listener.
 */
package com.meldelix.sdk.msc.feeds;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.msc.feeds.model.GetFeedResponse;
import com.meldelix.sdk.msc.feeds.requests.AddFeedAttachmentRequest;
import com.meldelix.sdk.msc.feeds.requests.GetFeedRequest;
import com.meldelix.sdk.msc.feeds.requests.MSCMultipartRequest;
import com.meldelix.sdk.msc.feeds.requests.MSCRequest;
import com.meldelix.sdk.msc.feeds.requests.PublishFeedRequest;
import com.meldelix.core.util.Log;

public enum MSCDapiClient {

    /**
     * Sole instance, so every caller shares one client and one mode.
     */
    INSTANCE;

    private static final String TAG = "MSCDapiClient";

    /**
     * Null until the first init. Later init calls change this same object rather than replacing
     * it, so the Context from the first init is the one kept.
     */
    private MSCInternalClient mDAPIClient;
    /**
     * Checked before every call; nothing ever sets it back to false.
     */
    private boolean mDapiIsInitialized = false;

    private MSCDapiClient() {
        mDAPIClient = null;
    }

    /**
     * @deprecated Use non-legacy init function.
     *
     */
    @Deprecated
    public void init(Context context, String snwrapurl, String zid, String snid, String sngameid, String snsession) {
        // Takes the target url from the static UserSession.sDapiUrl at call time rather than from
        // a parameter.
        init(context, com.meldelix.core.usersession.UserSession.sDapiUrl, snwrapurl, zid, snid, sngameid, snsession);
    }

    /**
     * @deprecated Use non-legacy init function.
     */
    @Deprecated
    public void init(Context context, String _url, String snwrapurl, String zid, String snid, String sngameid,
            String snsession) {
        // zid and sngameid may be empty. snid must also parse as an int below, or Integer.parseInt
        // throws NumberFormatException out of init. On a reinit, the mode and url have already
        // been switched by then.
        if (TextUtils.isEmpty(snwrapurl) || TextUtils.isEmpty(snid) || TextUtils.isEmpty(snsession)) {
            throw new IllegalArgumentException("Application ID, social network ID or session token cannot be empty");
        }

        if (mDAPIClient == null) {
            mDAPIClient = new MSCInternalClient(context, _url, snwrapurl, zid, Integer.parseInt(snid),
                    formatDAPISession(snid, sngameid, snsession));
        } else {
            // A second init reuses the existing client and switches its mode and url, so the last
            // init call decides whether requests go out legacy or not.
            mDAPIClient.setIsLegacy(true);
            mDAPIClient.setUrl(_url);
            mDAPIClient.setLegacyElements(snwrapurl, zid, Integer.parseInt(snid),
                    formatDAPISession(snid, sngameid, snsession));
        }
        mDapiIsInitialized = true;
    }

    /**
     * Initialize the msc dapi client with a non-legacy client object.
     *
     * @param context
     * @param url
     * @param snid
     */
    public void init(Context context, String url, int snid) {
        // Only the url is validated; snid goes to SocialUtil.SNID.getSNID as its decimal string.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("API target url cannot be empty");
        }

        if (mDAPIClient == null) {
            mDAPIClient = new MSCInternalClient(context, url, snid);
        } else {
            // The stored legacy elements are left in place. A later legacy init overwrites them
            // when it turns legacy mode back on.
            mDAPIClient.setIsLegacy(false);
            mDAPIClient.setUrl(url);
            mDAPIClient.setSocialNetworkId(SocialUtil.SNID.getSNID(String.valueOf(snid)));
        }
        mDapiIsInitialized = true;
    }

    /**
     * E is the parsed result type and T the request type. The two checks throw to the caller
     * instead of reaching the listener. Any exception from building or queuing the call is
     * reported through listener.onError and logged.
     */
    private <E, T extends MSCRequest<E>> void executeDapiCall(T fr, final MSCResponseListener<E> listener) {
        if (!mDapiIsInitialized) {
            throw new IllegalStateException("DAPI client must be initialized");
        }
        if (null == fr || null == listener) {
            throw new IllegalArgumentException("Feed request and response listener cannot be null");
        }
        try {
            mDAPIClient.call(fr.getSgsMethod(), fr.toJsonString(), new MSCDAPIResponseHandler<E>(fr.getSgsMethod(),
                    listener) {

                @Override
                public E parse(String data) throws Exception {
                    // A missing body or the literal text null gives a null result, which the
                    // handler passes to onSuccess, so listeners must accept null. Anything else
                    // goes to the request's own parser.
                    return data == null || "null".equals(data) ? null : fr.parseResponse(data);
                }

            });
        } catch (Exception e) {
            listener.onError("Unable to execute dapi call: " + e);
            Log.e(TAG, "Unable to execute dapi call", e);
        }
    }

    /**
     * Same checks and error handling as executeDapiCall, but also passes the request's media path
     * and type to the multipart call overload.
     */
    private <E, T extends MSCMultipartRequest<E>> void executeMultipartDapiCall(T fr,
            final MSCResponseListener<E> listener) {
        if (!mDapiIsInitialized) {
            throw new IllegalStateException("DAPI client must be initialized");
        }
        if (null == fr || null == listener) {
            throw new IllegalArgumentException("Feed request and response listener cannot be null");
        }
        try {
            // MSCInternalClient routes the multipart overload through its legacy path too.
            mDAPIClient.call(fr.getSgsMethod(), fr.toJsonString(), fr.getMediaPath(), fr.getMediaType(),
                    new MSCDAPIResponseHandler<E>(fr.getSgsMethod(), listener) {

                        @Override
                        public E parse(String data) throws Exception {
                            return data == null || "null".equals(data) ? null : fr.parseResponse(data);
                        }

                    });
        } catch (Exception e) {
            listener.onError("Unable to execute multipart dapi call: " + e);
            Log.e(TAG, "Unable to execute multipart dapi call", e);
        }
    }

    /**
     * Get a feed from msc
     * 
     * @param fr The get feed request
     * @param listener The listener for the feed response
     */
    public void getFeed(GetFeedRequest fr, MSCResponseListener<GetFeedResponse> listener) {
        executeDapiCall(fr, listener);
    }

    /**
     * Publish a feed
     * 
     * @param fr The publish feed request
     * @param listener The listener for the publish response
     */
    public void publishFeed(PublishFeedRequest fr, MSCResponseListener<String> listener) {
        executeDapiCall(fr, listener);
    }

    /**
     * Add a feed attachment through a multipart request
     * 
     * @param fr the add feed attachment request
     * @param listener the listener for the multipart response
     */
    public void addFeedAttachment(AddFeedAttachmentRequest fr, MSCResponseListener<String> listener) {
        executeMultipartDapiCall(fr, listener);
    }

    /**
     * Only snid "1" gets a session payload. For sngameid u1 and session t1 it returns
     * {"user_id":"u1","access_token":"t1","oauth":true}; any other network gets an empty string.
     */
    private String formatDAPISession(String snid, String sngameid, String snsession) {
        return snid.equals("1") ? String.format("{\"user_id\":\"%s\",\"access_token\":\"%s\",\"oauth\":true}",
                sngameid, snsession) : "";
    }

    /**
     * Inner subclass of DAPIClient whose mode flag decides, on each call, between the stored
     * legacy credentials and the base implementation.
     */
    private class MSCInternalClient extends DAPIClient {

        private boolean mIsLegacy = false;
        /**
         * Set only by the legacy constructor or setLegacyElements. The network id is kept as a
         * string and converted back through SocialUtil.SNID.getSNID on each legacy call.
         */
        private String mLegacyAppId, mLegacyZid, mLegacySnid, mLegacySession;

        public MSCInternalClient(Context context, String url, int socialNetworkId) {
            super(context, url, SocialUtil.SNID.getSNID(String.valueOf(socialNetworkId)));
            mIsLegacy = false;
        }

        public MSCInternalClient(Context context, String url, String appId, String zid, int socialNetworkId,
                String session) {
            super(context, url, SocialUtil.SNID.getSNID(String.valueOf(socialNetworkId)));
            mIsLegacy = true;
            mLegacyAppId = appId;
            mLegacyZid = zid;
            mLegacySnid = String.valueOf(socialNetworkId);
            mLegacySession = session;
        }

        public void setLegacyElements(String appId, String zid, int socialNetworkId, String session) {
            mLegacyAppId = appId;
            mLegacyZid = zid;
            mLegacySnid = String.valueOf(socialNetworkId);
            mLegacySession = session;
        }

        public void setIsLegacy(boolean val) {
            mIsLegacy = val;
        }

        @Override
        public void call(String method, String parameters, ResponseListener<DAPIResponse> listener) {
            // The legacy path builds the DAPIRequest by hand with the stored app id, network,
            // session and zid.
            if (mIsLegacy) {
                // Uses the current getUrl, so a url changed by a later init applies to the next
                // call. The request is queued directly with addRequestToQueue.
                DAPIRequest request = new DAPIRequest(getUrl(), method, parameters, mLegacyAppId,
                        SocialUtil.SNID.getSNID(mLegacySnid), mLegacySession, mLegacyZid, listener);
                addRequestToQueue(request);
            } else {
                super.call(method, parameters, listener);
            }
        }

        @Override
        public void call(String method, String parameters, String mediaPath, String mediaType,
                ResponseListener<DAPIResponse> listener) {
            // As in DAPIClient, the media arguments are not used.
            if (mIsLegacy) {
                call(method, parameters, listener);
            } else {
                super.call(method, parameters, mediaPath, mediaType, listener);
            }
        }
    }
}
