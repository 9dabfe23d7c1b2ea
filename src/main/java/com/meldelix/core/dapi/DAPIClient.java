/*
 * Builds DAPI requests for named methods, chooses app or user authorization from the stored
 * session of the configured network, and puts them on the base client's queue. The URL, network
 * id, app id, secret and non-immediate listener are plain fields that are read when each request
 * is built, so setters take effect only for later calls. Before dispatch, preQueueDispatch may
 * replace the queued DAPI requests with batched requests, one per auth group, and refreshes user
 * session tokens through updateToken. Batches deliver their results to the non-immediate listener.
 */
package com.meldelix.core.dapi;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link DAPIClient} manages {@link DAPIRequest} and handles requests related to DAPI
 *
 */
public abstract class DAPIClient extends BaseClient
{
    private static final String LOG_TAG = DAPIClient.class.getSimpleName();
    /**
     * On by default, but batching also needs a non-immediate listener and more than one queued
     * request.
     */
    private boolean mBatchingEnabled = true;
    /**
     * When null, getUrl falls back to UserSession.sDapiUrl, which is read again at each call.
     */
    private String mUrl;
    private final UserSessionManager mUserManager;
    private SocialUtil.SNID mSnid;
    private String mAppSecret;
    private String mAppId;
    /**
     * When set, preQueueDispatch puts this listener on every queued DAPI request and on every
     * batch it creates.
     */
    private ResponseListener<DAPIResponse> mNonImmediateResponseListener;

    public DAPIClient(Context context)
    {
        super(context);
        mUserManager = UserSessionManager.getInstance(context.getApplicationContext());
    }

    public DAPIClient(Context context, String url, SocialUtil.SNID snid)
    {
        super(context);
        mUrl = url;
        mSnid = snid;
        mUserManager = UserSessionManager.getInstance(context.getApplicationContext());
    }

    public DAPIClient(Context context, SocialUtil.SNID snid)
    {
        super(context);
        mSnid = snid;
        mUserManager = UserSessionManager.getInstance(context.getApplicationContext());
    }

    public void call(String method, String params, ResponseListener<DAPIResponse> listener)
    {
        call(method, params, false, listener);
    }

    public void call(String method, String params, boolean forceAppAuth, ResponseListener<DAPIResponse> listener)
    {
        DAPIRequest r;
        // With no network id, no session is looked up and the request carries only the URL,
        // method, params and app id.
        if (mSnid == null)
        {
            r = new DAPIRequest(getUrl(), method, params, mAppId, listener);
        }
        else
        {
            UserSession session = mUserManager.getSession(mSnid);
            // App auth is used when forced or when the session is missing or lacks a DAPI user or
            // token. For example, a session with a user but an empty token still gets app auth.
            if (forceAppAuth || session == null || TextUtils.isEmpty(session.getDapiUser()) || TextUtils.isEmpty(session.getDapiToken()))
            {
                r = new DAPIRequest(getUrl(), method, params, mAppId, mSnid, mAppSecret, listener);
                // Only whether the secret is null is logged, never its value.
                Log.i(LOG_TAG, "creating DAPI app auth request (secret == null) => " + (mAppSecret == null ? "true" : "false"));
            }
            else
            {
                // User auth takes the app id from the session, not from mAppId.
                r = new DAPIRequest(getUrl(), method, params, session.mAppId, mSnid, session.getDapiToken(), session.getDapiUser(), listener);
                Log.d(LOG_TAG, "creating DAPI user auth request");
            }
        }
        addRequestToQueue(r);
    }

    /**
     * Queues a user authorized request; the media arguments are not used.
     *
     * @param method : name of the request
     * @param params : parameters
     * @param mediaPath : path to the media
     * @param mediaType : type of the media
     * @param listener : listener for response
     */
    public void call(String method, String params, String mediaPath, String mediaType, ResponseListener<DAPIResponse> listener)
    {
        // Unlike the four-argument call there is no app-auth fallback: without a session user and
        // token the request is only logged, and the listener is never invoked.
        UserSession session = mUserManager.getSession(mSnid);
        if (session != null && !TextUtils.isEmpty(session.getDapiUser()) && !TextUtils.isEmpty(session.getDapiToken()))
        {
            DAPIRequest r = new DAPIRequest(getUrl(), method, params, session.mAppId, mSnid, session.getDapiToken(), session.getDapiUser(), listener);
            addRequestToQueue(r);
        }
        else
        {
            Log.e(LOG_TAG, "User session is null, or user auth disabled, cannot make multi-part DAPI client call");
        }
    }

    /**
     * Queued requests have no listener of their own; they rely on the non-immediate listener set
     * in preQueueDispatch.
     */
    public void queue(String method, String params, boolean forceAppAuth)
    {
        call(method, params, forceAppAuth, null);
    }

    public void queue(String method, String params)
    {
        // Same as queue with forceAppAuth false.
        call(method, params, null);
    }

    public void setAppSecret(String appSecret)
    {
        mAppSecret = appSecret;
    }

    public void setAppId(String appId)
    {
        mAppId = appId;
    }

    public String getAppSecret()
    {
        return mAppSecret;
    }

    public String getAppId()
    {
        return mAppId;
    }

    public void setSocialNetworkId(SocialUtil.SNID snid)
    {
        mSnid = snid;
    }

    public void enableBatching(boolean enabled)
    {
        mBatchingEnabled = enabled;
    }

    public UserSession getUserSession() {
        // Returns null when no network id is set, without asking the session manager.
        if (mSnid != null) {
            return mUserManager.getSession(mSnid);
        }
        return null;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * The URL given, else the DAPI address setting as it is now.
     */
    public String getUrl() {
        return mUrl != null ? mUrl : UserSession.sDapiUrl;
    }

    public void setNonImmediateResponseListener(ResponseListener<DAPIResponse> nonImmediateResponseListener) {
        mNonImmediateResponseListener = nonImmediateResponseListener;
    }

    /**
     * Copies URL, app id, network, session and user from the given request, so a batch carries the
     * credentials of the first request in its group.
     */
    private static BatchedDAPIRequest createBatchedUserAuthDAPIRequest(DAPIRequest singleRequest, ResponseListener<DAPIResponse> listener)
    {
        return new BatchedDAPIRequest(singleRequest.getUrl(),
                                      singleRequest.getParams().get("ai"),
                                      SocialUtil.SNID.getSNID(singleRequest.getParams().get("sn")),
                                      singleRequest.getParams().get("session"),
                                      singleRequest.getParams().get("user"),
                                      listener);
    }

    /**
     * Groups DAPI requests into at most one batch per auth group: app auth, and user auth for
     * Facebook, MeldelixWFN and Anonymous. Batching applies only when enabled, with a non-immediate
     * listener set, and when the queue holds more than one request.
     */
    @Override
    public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queue)
    {
        // When batching applies, the result holds the unbatched requests in queue order, then the
        // batches in the order app, Facebook, MeldelixWFN, Anonymous. Requests that are not
        // DAPIRequests are never added here, so they do not appear in that result.
        List<BaseRequest<?>> batchedDapiRequestQueue = new ArrayList<BaseRequest<?>>();

        BatchedDAPIRequest appAuthBatchRequest = null;
        BatchedDAPIRequest fbUserAuthBatchRequest = null;
        BatchedDAPIRequest anonUserAuthBatchRequest = null;
        BatchedDAPIRequest wfnUserAuthBatchRequest = null;

        if (queue != null)
        {
            for (BaseRequest<?> request:queue)
            {
                if (request instanceof DAPIRequest)
                {
                    DAPIRequest dapiRequest = (DAPIRequest) request;

                    // The listener is replaced on every DAPI request, whether or not batching
                    // applies.
                    if (mNonImmediateResponseListener != null) {
                        dapiRequest.setListener(mNonImmediateResponseListener);
                    }

                    // The size check counts all queued requests, including ones that are not
                    // DAPIRequests. A batch hands its results to the non-immediate listener, so
                    // without one each request goes alone to its own listener.
                    if ( mBatchingEnabled && mNonImmediateResponseListener != null && queue.size() > 1 )
                    {
                        // Example: with batching on and a queue of app request A and Facebook user
                        // requests B and C, A forms the app batch and B and C form the Facebook
                        // batch. The result is then the app batch followed by the Facebook batch.
                        DAPIRequest.DAPIType type = dapiRequest.getDapiType();
                        switch( type )
                        {
                        case APP_AUTH:
                            if ( appAuthBatchRequest == null )
                            {
                                appAuthBatchRequest = new BatchedDAPIRequest( dapiRequest.getUrl(),
                                                                              dapiRequest.getParams().get("ai"),
                                                                              SocialUtil.SNID.getSNID(dapiRequest.getParams().get("sn")),
                                                                              dapiRequest.getParams().get("secret"),
                                                                              mNonImmediateResponseListener );
                            }
                            appAuthBatchRequest.addRequest( dapiRequest );
                            break;
                        case USER_AUTH:

                            final SocialUtil.SNID snid = SocialUtil.SNID.getSNID(dapiRequest.getParams().get("sn"));
                            switch (snid)
                            {
                                case Facebook:
                                    if ( fbUserAuthBatchRequest == null )
                                    {
                                        // Only the first request of each network group has its
                                        // token refreshed before the batch copies its session, and
                                        // later members are added as they are.
                                        dapiRequest = updateToken( dapiRequest );
                                        fbUserAuthBatchRequest = createBatchedUserAuthDAPIRequest( dapiRequest, mNonImmediateResponseListener );
                                    }
                                    fbUserAuthBatchRequest.addRequest( dapiRequest );
                                    break;

                                case MeldelixWFN:
                                    if ( wfnUserAuthBatchRequest == null )
                                    {
                                        dapiRequest = updateToken( dapiRequest );
                                        wfnUserAuthBatchRequest = createBatchedUserAuthDAPIRequest( dapiRequest, mNonImmediateResponseListener );
                                    }
                                    wfnUserAuthBatchRequest.addRequest( dapiRequest );
                                    break;

                                case Anonymous:
                                    if ( anonUserAuthBatchRequest == null )
                                    {
                                        dapiRequest = updateToken( dapiRequest );
                                        anonUserAuthBatchRequest = createBatchedUserAuthDAPIRequest( dapiRequest, mNonImmediateResponseListener );
                                    }
                                    anonUserAuthBatchRequest.addRequest( dapiRequest );
                                    break;
                                default:
                                    // User-auth requests for other networks are passed through
                                    // unbatched.
                                    Log.e(LOG_TAG, "snid not supported for batching");
                                    // updateToken may cancel the request with error 600, but it is
                                    // still added to the outgoing list.
                                    batchedDapiRequestQueue.add( updateToken( dapiRequest ) );
                                    break;
                            }
                            break;
                        default:
                            Log.v(LOG_TAG, " Batching not supported for request" );
                            // Types other than app and user auth are passed through
                            // unbatched.
                            batchedDapiRequestQueue.add(dapiRequest);
                            break;
                        }
                    }
                    else if (dapiRequest.getDapiType() == DAPIRequest.DAPIType.USER_AUTH || dapiRequest.getDapiType() == DAPIRequest.DAPIType.MULTIPART)
                    {
                        updateToken( dapiRequest );
                    }
                }
            }

            // Same test as inside the loop, so either every grouped request ends up in a batch or
            // the original queue is returned.
            if ( mBatchingEnabled && mNonImmediateResponseListener != null && queue.size() > 1 )
            {
                if ( appAuthBatchRequest != null )
                {
                    batchedDapiRequestQueue.add( appAuthBatchRequest );
                }

                if ( fbUserAuthBatchRequest != null )
                {
                    batchedDapiRequestQueue.add( fbUserAuthBatchRequest );
                }

                if ( wfnUserAuthBatchRequest != null )
                {
                    batchedDapiRequestQueue.add( wfnUserAuthBatchRequest );
                }

                if ( anonUserAuthBatchRequest != null )
                {
                    batchedDapiRequestQueue.add( anonUserAuthBatchRequest );
                }

                return batchedDapiRequestQueue;
            }
        }
        // A null queue, or one where batching does not apply, comes back as the same list, with
        // listeners replaced and tokens refreshed.
        return queue;
    }

    /**
     * Replaces the request's "session" param with the current session token for the request's own
     * network, but only when the request's user is that session's DAPI user. A request made by
     * another user keeps its old token.
     */
    DAPIRequest updateToken( DAPIRequest dapiRequest )
    {
        try
        {
            final SocialUtil.SNID snid = SocialUtil.SNID.getSNID(dapiRequest.getParams().get("sn"));
            String requestOwner = dapiRequest.getParams().get("user");

            UserSession currentSession = mUserManager.getSession(snid);
            if (currentSession != null)
            {
                String dapiUser = currentSession.getDapiUser();
                // Check if request belong to the current user
                if (requestOwner != null && dapiUser != null && dapiUser.equals(requestOwner))
                {
                    // If the user is the same but the session has been updated, then update the
                    // request session
                    dapiRequest.getParams().put("session", currentSession.getDapiToken());
                }
            }
        }
        catch (NumberFormatException e) {
            Log.w(LOG_TAG, "Unable to verify DAPI request SNID for re-auth, snid is invalid .. request will be failed");
            dapiRequest.setError(600, "Invalid social network ID on DAPI request");
            dapiRequest.cancel();
        }

        return dapiRequest;
    }
}
