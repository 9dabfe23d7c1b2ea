package com.meldelix.sdk.snwrappers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * The entry point for most Facebook APIs. Use getInstance to access this class and get a reference point to get
 * all of the initial setup you need.
 * <p>
 */
public class FacebookWrapper
{
    private static final String TAG = "FacebookWrapper";

    // static attributes for the prefs
    private static final String SHARED_PREFERENCES = "fbwrapper_prefs";
    private static final String USER_NAME = "username";
    private static final String QUERY = "query";

    public static final String KEY_ACTIONS = "actions";
    public static final String KEY_APP_ID = "app_id";
    public static final String KEY_CAPTION = "caption";
    public static final String KEY_DATA = "data";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_EXCLUDE_IDS = "exclude_ids";
    public static final String KEY_FILTERS = "filters";
    public static final String KEY_FROM = "from";
    public static final String KEY_LINK = "link";
    public static final String KEY_MAX_RECIEPIENTS = "max_recipients";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_NAME = "name";
    public static final String KEY_NOTIFICATION = "notification_text";
    public static final String KEY_PICTURE = "picture";
    public static final String KEY_PROPERTIES = "properties";
    public static final String KEY_REF = "ref";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_SUGGESTIONS = "suggestions";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TO = "to";
    public static final String KEY_TRACKING_DATA = "data";

    private static final String APP_USING_FQL = "select uid, name, is_app_user from user where uid in "
        + "(select uid2 from friend where uid1=me()) and is_app_user=1";

    private static final String NON_APP_USER_FQL = "select uid, name, is_app_user from user where uid in "
        + "(select uid2 from friend where uid1=me()) and is_app_user=0";

    private static final String ME = "me";
    private static final String FIELDS = "fields";
    private static final String ID = "id";

    // Kept for pre-fb30sdk behavior compatibility
    private final boolean usePreFB30SDKBehavior = false;
    private static final String[] PERMISSIONS = new String[] { "read_stream", "publish_stream" };
    private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

    private static FacebookWrapper sWrapper = null;

    private final String mfbAppId;
    private Activity mCurrentActivity;
    private Bundle mFeedParameters;

    private static final int FB_FEED_REAUTH_ACTIVITY_CODE = 699;

    private static final int FB_ERROR_CODE_OAUTH = 190;

    private static final int FB_ERROR_SUBCODE_APP_REMOVED = 458;

    private Session.Builder mFBSessionBuilder;
    private Session mFBSession;
    private SessionStatusCallback mFBSessionStatusCallback;
    private FBTokenCache mFBTokenCache;
    private SocialUtil.SocialResponseListener<Integer> mLoginListener;
    private SocialUtil.SocialResponseListener<ArrayList<Friend>> mFeedListener;
    private boolean pendingPublishReauthorization;
    private final SharedPreferences mPrefs;
    private final Context mContext;

    Facebook mFacebook;
    ArrayList<FaceBookTokenUpdateListener> mTokenUpdateListeners;

    /**
     * Callback interface to allow updating of the token when the wrapper is performing partial updates on its own.
     */

    public interface FaceBookTokenUpdateListener
    {
        public void onTokenUpdated(String accessToken, long expires);
    }

    /**
     * Returns the one shared wrapper, creating it on first call. A later call with a different app
     * id still gets the first instance, whose app id never changes. An empty or null app id throws
     * before any instance exists.
     */
    public static synchronized FacebookWrapper getInstance(Context ctx, String fbAppId) throws InvalidParameterException
    {
        if (TextUtils.isEmpty(fbAppId)) {
            throw new InvalidParameterException("AppId is required for FacebookWrapper");
        }

        if (sWrapper == null) {
            sWrapper = new FacebookWrapper(ctx, fbAppId);
        }
        return sWrapper;

    }

    /**
     * Overwrites the stored token, expiry and user id on every call, even when the singleton
     * already existed, then runs the same startup read as the constructor.
     */
    public static synchronized FacebookWrapper getInstance(Context ctx, String fbAppId, String userId,
        String accessToken, Long accessTokenExpMillis) throws InvalidParameterException
    {
        FacebookWrapper fbWrapper = FacebookWrapper.getInstance(ctx, fbAppId);
        fbWrapper.setAccessTokenAndExp(accessToken, accessTokenExpMillis);
        fbWrapper.setUserId(userId);
        fbWrapper.initExistingSession();
        return fbWrapper;
    }

    public void addTokenUpdateListener(FaceBookTokenUpdateListener facebookTokenUpdateListener)
        throws InvalidParameterException
    {
        if (facebookTokenUpdateListener == null) {
            throw new InvalidParameterException("tried to add null facebookUpdateListener");
        }

        if (mTokenUpdateListeners == null) {
            mTokenUpdateListeners = new ArrayList<FaceBookTokenUpdateListener>();
        }
        mTokenUpdateListeners.add(facebookTokenUpdateListener);

    }

    public void login(Activity context, SocialUtil.SocialResponseListener<Integer> listener)
        throws InvalidParameterException
    {
        login(context, PERMISSIONS, listener);
    }

    /**
     * Used both for a first login and for re-authorizing an existing session. The listener is kept
     * and later receives the result of getUserInfo or a session error through
     * onSessionStateChange. A null listener throws before any state changes.
     */
    public void login(Activity context, String[] permissions,
        final SocialUtil.SocialResponseListener<Integer> listener) throws InvalidParameterException
    {
        if (listener == null) {
            throw new InvalidParameterException("Callback not specified for FacebookWrapper");
        }

        // keep the callback firmly around for later usage
        this.mLoginListener = listener;
        mCurrentActivity = context;

        // NOTE: this code path is exercised by both new logins and "fb re-auth" cases.
        // 1. new logins -> never had a session prior to this, and so mFBSession == null
        // 2. relogins -> re use existing fb session
        if (mFBSession == null) {
            Bundle appFBWrapperBundle = mFBTokenCache.load();
            mFBSession = Session.restoreSession(mContext, mFBTokenCache, mFBSessionStatusCallback,
                appFBWrapperBundle);
            if (mFBSession == null) {
                mFBSessionBuilder.setTokenCachingStrategy(mFBTokenCache);
                mFBSession = mFBSessionBuilder.build();
            }
        }
        Session.setActiveSession(mFBSession);
        // Three outcomes: an unopened but live session starts a read-permission open whose result
        // arrives through authorizeCallback and the status callback. A closed session is reported
        // as error 406. An open one goes straight to fetching user info.
        if (!mFBSession.isOpened()) {
            if (!mFBSession.isClosed()) {

                Session.OpenRequest openRequest = new Session.OpenRequest(context)
                    .setCallback(mFBSessionStatusCallback);

                mFBSession.openForRead(openRequest);
            }
            else {
                // Session may be closed if
                // 1. User takes off permissions from the App
                // 2. User changes password
                listener.onError(406,
                    "Session was in CLOSED state - user either revoked permission or changed password");
            }
        }

        else {

            // FB Session is already established, fetch the user info
            getUserInfo(listener);

        }

    }

    private void initExistingSession()
    {
        // check to see if the user previously had an access token and
        // the session is currently valid
        // TODO: fix with new API

        getAccessToken();
        getAccessTokenExpTime();

    }

    /**
     * Fetches the current user's id and name, stores them, and writes the session back into the
     * token cache. Does nothing, and never calls the listener, when there is no open session.
     */
    private void getUserInfo(final SocialUtil.SocialResponseListener<Integer> listener)
    {
        // will make a facebook request that fetches the user ID and name and store it to our cache
        if (mFBSession != null && mFBSession.isOpened()) {
            Request request = Request.newMeRequest(mFBSession, new Request.GraphUserCallback()
            {

                @Override
                public void onCompleted(GraphUser me, Response response)
                {
                    // sanity check to avoid requests from lingering sessions that are closed asynchronously

                    if (response.getRequest().getSession() == mFBSession) {
                        // check to make sure the graph object isn't null
                        GraphObject gobj = response.getGraphObject();
                        if (gobj != null) {
                            setUserId((String) gobj.getProperty(ID));
                            setUserName((String) gobj.getProperty(USER_NAME));
                            Bundle appFBWrapperPrefsBundle = mFBTokenCache.load();

                            Session.saveSession(mFBSession, appFBWrapperPrefsBundle);
                            mFBTokenCache.save(appFBWrapperPrefsBundle);

                        }
                        else {
                            // A null graph object with no error falls through and still reports
                            // success (0) with nothing stored.
                            if (response.getError() != null) {

                                FacebookRequestError error = response.getError();
                                FacebookRequestError.Category errorCategory = error.getCategory();
                                // for Reauth type errors - prompt a reauth here
                                switch (errorCategory)
                                {
                                case AUTHENTICATION_RETRY:
                                // fallthrough

                                case AUTHENTICATION_REOPEN_SESSION:
                                    Log.e(TAG, "Fb Auth error occurred during getUserInfo:" + errorCategory.toString()
                                        + ", requesting reauthorization");

                                    listener.onError(406, error.getErrorMessage());
                                    return;
                                default:
                                    listener.onError(407,
                                        "Unable to fetch logged in users profile info from FB");
                                    return;
                                }
                            }
                        }

                        listener.onRequestComplete(0);
                    } // end of comparison of session to see if objects are same
                    else {
                        Log.e(TAG, "Unable to fetch logged in users profile info from FB");
                        listener.onError(407,
                            "Unable to get user profile info from FB");
                    }
                }
            });

            Request.executeBatchAsync(request);

        }

    }

    /**
     * Clears the session and its cached token, then zeroes the stored token and expiry. mFBSession
     * is set to null so the next login takes the restore-or-build path. Without a session the
     * listener is never called.
     */
    public void logout(final SocialUtil.SocialResponseListener<Integer> listener)
    {
        if (mFBSession != null) {
            mFBSession.closeAndClearTokenInformation();
            setAccessTokenAndExp(null /* access token */, 0 /* expiry token */);

            Log.v(TAG, "Logout successful");

            mFBSession = null; // to direct subsequent logins to new code path

            listener.onRequestComplete(0);
        }

    }

    /**
     * Must be forwarded from the host Activity's onActivityResult. Only the default authorize code
     * and FB_FEED_REAUTH_ACTIVITY_CODE are handled. Both re-add the status callback and need the
     * activity saved by login, or the result is dropped. Assumes mFBSession is non-null for these
     * codes.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
            mFBSession.addCallback(mFBSessionStatusCallback);
            if (mCurrentActivity != null) {
                // the session needs activity information and the auth could be
                // originating from either login or reauth
                // so the callback result activity is the login one.
                mFBSession.onActivityResult(mCurrentActivity, requestCode, resultCode, data);

            }
        }
        else if (requestCode == FB_FEED_REAUTH_ACTIVITY_CODE) {

            // special case - publish permissions were not available at login
            // hence need to listen to async result
            // of activity after permission was granted in the native dialog.
            // This invokes "onSessionStateChange", which checks pendingPublishReauthorization.

            mFBSession.addCallback(mFBSessionStatusCallback);
            if (mCurrentActivity != null) {
                mFBSession.onActivityResult(mCurrentActivity, requestCode, resultCode, data);

            }
        }

    }

    /**
     * Only acts when usePreFB30SDKBehavior is true. It is a final false here, so this call does
     * nothing.
     */
    public void extendAccessToken()
    {
        if (this.usePreFB30SDKBehavior == true) {
            mFacebook.extendAccessTokenIfNeeded(mContext, new ExtendTokenServiceListener(this));
        }
    }

    /**
     * Presents the user with a native dialog to post an news feed editor, this workflow will return the post id if
     * posted successfully.
     * 
     * @param context
     *            The view context. An object present on the currently visible UI. For instance, Activity, Dialog or
     *            Fragment context.
     * @param feedName
     *            The name of the feed name.
     * @param caption
     *            The title of the feed.
     * @param description
     *            An optional string describing the feed.
     * @param imageUrl
     *            An optional parameter that links to an image to accompany the feed.
     * @param actions
     *            described - http://developers.facebook.com/docs/reference/dialogs/feed/ The parameter actions can be
     *            used to optionally add an action link style interface to a published story. If specified, the link
     *            will appear next to the like/comment links at the bottom of the story. Values to actions are specified
     *            in _JSON_ format using a key name and a corresponding link. For example: block. actions = [{'name':
     *            'Read Blog', 'link': 'http://www.example.com/blog'}, {'name': 'Read Forum', 'link':
     *            'http://forum.example.com/'}] block.
     * @param trackParams
     *            parameters that are appended to the feed link as tracking query params
     * @param otherOptParams
     *            other optional parameters to pass onto the dialog request.
     * @param listener
     *            A success/fail status response to this async api call.
     * @throws InvalidParameterException
     *             thrown when there is missing information.
     */
    public void presentFeedDialog(Context context, String feedName, String caption, String description,
        String imageUrl, JSONArray actions, final HashMap<String, String> trackParams, Bundle otherOptParams,
        SocialUtil.SocialResponseListener<String> listener) throws InvalidParameterException
    {
        presentFeedDialog(context, (String) null, feedName, caption, description, imageUrl, actions, trackParams,
            otherOptParams, listener);

    }

    /**
     * Presents the user with a native dialog to post an news feed editor, this workflow will return the post id if
     * posted successfully.
     * 
     * @param context
     *            The view context. An object present on the currently visible UI. For instance, Activity, Dialog or
     *            Fragment context.
     * @param friendSnUid
     *            The identifier of the friend that you wish to target this feed to. If null, the dialog targets "me"
     * @param feedName
     *            The name of the feed name.
     * @param caption
     *            The title of the feed.
     * @param description
     *            An optional string describing the feed.
     * @param imageUrl
     *            An optional parameter that links to an image to accompany the feed.
     * @param actions
     *            described - http://developers.facebook.com/docs/reference/dialogs/feed/ The parameter actions can be
     *            used to optionally add an action link style interface to a published story. If specified, the link
     *            will appear next to the like/comment links at the bottom of the story. Values to actions are specified
     *            in _JSON_ format using a key name and a corresponding link. For example: block. actions = [{'name':
     *            'Read Blog', 'link': 'http://www.example.com/blog'}, {'name': 'Read Forum', 'link':
     *            'http://forum.example.com/'}] block.
     * @param trackParams
     *            parameters that are appended to the feed link as tracking query params
     * @param otherOptParams
     *            other optional parameters to pass onto the dialog request.
     * @param listener
     *            A success/fail status response to this async api call.
     * @throws InvalidParameterException
     */
    public void presentFeedDialog(Context context, String friendSnUid, String feedName, String caption,
        String description, String imageUrl, JSONArray actions, HashMap<String, String> trackParams,
        Bundle otherOptParams, SocialUtil.SocialResponseListener<String> listener) throws InvalidParameterException
    {

        if (otherOptParams == null) {
            otherOptParams = new Bundle();
        }

        if (TextUtils.isEmpty(friendSnUid) == false) {
            otherOptParams.putString(KEY_TO, friendSnUid);
        }

        if (TextUtils.isEmpty(feedName) == false) {
            otherOptParams.putString(KEY_NAME, feedName);
        }

        if (TextUtils.isEmpty(caption) == false) {
            otherOptParams.putString(KEY_CAPTION, caption);
        }

        if (TextUtils.isEmpty(description) == false) {
            otherOptParams.putString(KEY_DESCRIPTION, description);
        }

        if (TextUtils.isEmpty(imageUrl) == false) {
            otherOptParams.putString(KEY_PICTURE, imageUrl);
        }
        else {
            // FBUnity - Sending fake pic to make sure impressions are logged.
            // Set link to pic when one is used on portal.
            otherOptParams.putString(KEY_PICTURE, "https://www.placeholder.example");
        }

        if (actions != null && actions.length() > 0) {
            otherOptParams.putString(KEY_ACTIONS, actions.toString());
        }
        final StringBuilder linkUrl = new StringBuilder();

        linkUrl.append("http://m.facebook.com/apps/");
        linkUrl.append(mfbAppId);
        linkUrl.append('/');

        if (TextUtils.isEmpty(friendSnUid)) {
            linkUrl.append("profile");
        }
        else {
            linkUrl.append("friend");
        }

        linkUrl.append("_feed?");

        // Stuff in tracking params

        if ((trackParams != null) && (trackParams.size() > 0)) {

            for (String x : trackParams.keySet()) {
                linkUrl.append(x);
                linkUrl.append('=');
                // Only values are URL-encoded; keys are appended as given. The one-argument encode
                // uses the platform default charset.
                linkUrl.append(URLEncoder.encode(trackParams.get(x)));
                linkUrl.append('&');

            }

        }

        Log.d(TAG, " linkUrl: " + linkUrl.toString());

        otherOptParams.putString(KEY_LINK, linkUrl.toString());
        // other params assumed to be set correctly by the application

        presentFeedDialog(context, otherOptParams, listener);

    }

    /**
     * Presents the user with a native dialog to post an news feed editor, this workflow will return the post id if
     * posted successfully. Send a bundle of facebook feed options and this will do the rest.
     * 
     * @param context
     *            The view context. An object present on the currently visible UI. For instance, Activity, Dialog or
     *            Fragment context.
     * @param parameters
     *            A bundle containing any feed settings you'd like to apply to the story.
     * @param listener
     *            A success/fail status response to this async api call.
     * @throws InvalidParameterException
     */
    public void presentFeedDialog(final Context context, Bundle parameters,
        final SocialUtil.SocialResponseListener<String> listener) throws InvalidParameterException
    {
        if (listener == null) {
            Log.w(TAG, "presentFeedDialog: listener not available- no callbacks will be made");
        }
        if (hasValidSession() == false) {
            throw new InvalidParameterException("Need the user to log in before they can post to wall");
        }
        if (context == null) {
            throw new InvalidParameterException("Need a context to display a feed request dialog");
        }
        Log.d(TAG, "parameters: " + parameters.toString());

        initializeFacebookHandleFromSession();
        WebDialog dialog = new WebDialog.FeedDialogBuilder(context, mFBSession, parameters)
            .setOnCompleteListener(new WebDialog.OnCompleteListener()
            {
                @Override
                public void onComplete(Bundle values, FacebookException error)
                {
                    // Any dialog error, including an invalid session, reports 425 with the SDK
                    // message.
                    if (error != null) {
                        // error occurred
                        // if fb session was invalid you will get this error.
                        Log.d(TAG, "presentFeedDialog - Unable to post feed due to FB error: ", error);

                        if (listener != null) {
                            listener.onError(425, error.getMessage());
                        }
                    }
                    else {
                        // pick post id from bundle
                        String postId = values.getString("post_id");

                        Log.d(TAG, "presentFeedDialog - Successfully completed publishNewsFeedDialog with postid: "
                            + postId);

                        if (listener != null) {
                            listener.onRequestComplete(postId);
                        }
                    }
                }
            }).build();
        dialog.show();

    }

    /**
     * Suggested friends become a comma list under "suggestions". Each id gets a leading comma and
     * substring(1) drops the first, for example ids 1 and 2 give "1,2". The title always goes
     * under "message", as presentRequestDialog requires.
     */
    public void presentRequestDialogWithSuggestedFriends(Context context, ArrayList<Friend> suggestedFriends,
        String dialogTitle, String notificationText, Bundle optionalParameters,
        SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener) throws InvalidParameterException
    {
        if (optionalParameters == null) {
            optionalParameters = new Bundle();
        }

        // Put the suggested friends in this parameter
        if (suggestedFriends != null && suggestedFriends.size() > 0) {
            StringBuilder snuids = new StringBuilder();
            for (Friend sFriend : suggestedFriends) {
                snuids.append(',');
                snuids.append(sFriend.mSNUID);
            }
            optionalParameters.putString(KEY_SUGGESTIONS, snuids.toString().substring(1));
        }
        optionalParameters.putString(KEY_MESSAGE, dialogTitle);
        optionalParameters.putString(KEY_NOTIFICATION, notificationText);

        presentRequestDialog(context, optionalParameters, listener);
    }

    /**
     * Same as the suggested-friends variant, but the comma list goes under "to", so the dialog is
     * addressed to those friends directly.
     */
    public void presentRequestDialogToFriends(Context context, ArrayList<Friend> receipients, String dialogTitle,
        String notificationText, Bundle optionalParameters,
        SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener) throws InvalidParameterException
    {
        if (optionalParameters == null) {
            optionalParameters = new Bundle();
        }
        // Put the recipient friends in this parameter
        if (receipients != null && receipients.size() > 0) {
            StringBuilder snuids = new StringBuilder();
            for (Friend sFriend : receipients) {
                snuids.append(',');
                snuids.append(sFriend.mSNUID);
            }
            optionalParameters.putString(KEY_TO, snuids.toString().substring(1));
        }
        optionalParameters.putString(KEY_MESSAGE, dialogTitle);
        optionalParameters.putString(KEY_NOTIFICATION, notificationText);

        presentRequestDialog(context, optionalParameters, listener);
    }

    /**
     * Presents the user with a native dialog to send various requests to other friends.
     * 
     * @param context
     *            The view context. An object present on the currently visible UI. For instance, Activity, Dialog or
     *            Fragment context.
     * @param parameters
     *            A bundle of request settings. See doc for details
     * @param listener
     *            A success/fail status response to this async api call.
     * @throws InvalidParameterException
     */
    public void presentRequestDialog(final Context context, Bundle parameters,
        final SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener)
        throws InvalidParameterException
    {
        if (listener == null) {
            Log.w(TAG, "presentRequestDialog: listener not available- no callbacks will be made");
        }
        if (hasValidSession() == false) {
            throw new InvalidParameterException("Need the user to log in before they can post to wall");
        }
        if (context == null) {
            throw new InvalidParameterException("Need a context to display a feed request dialog");
        }

        if (!parameters.containsKey(KEY_MESSAGE)) {
            throw new InvalidParameterException("Need a 'Message' value to send a request");
        }

        initializeFacebookHandleFromSession();
        WebDialog requestsDialog = new WebDialog.RequestsDialogBuilder(context, mFBSession, parameters)
            .setOnCompleteListener(new WebDialog.OnCompleteListener()
            {
                @Override
                public void onComplete(Bundle values, FacebookException error)
                {
                    if (error != null) {
                        // error occurred
                        // if fb session was invalid you will get this error.
                        Log.d(TAG, "presentRequestDialog - Unable to post feed due to FB error: ", error);

                        if (listener != null) {
                            listener.onError(425, error.getMessage());
                        }
                    }

                    else {
                        // pick request id from bundle
                        String requestId = values.getString("request");

                        Log.d(TAG, "presentRequestDialog - Successfully completed sendRequestDialog with requestId: "
                            + requestId);

                        Log.d(TAG, "presentRequestDialog - Request sent to: " + " with keys: " + values.keySet()
                            + " and values: " + values);

                        // The result maps the single request id to the recipients read from the
                        // dialog's "to…" keys.
                        ArrayList<Friend> snuids = getSnuidsFromDialogResponse(values);

                        HashMap<String, ArrayList<Friend>> requestIdDetails = new HashMap<String, ArrayList<Friend>>();

                        requestIdDetails.put(requestId, snuids);

                        if (listener != null) {
                            listener.onRequestComplete(requestIdDetails);
                        }
                    }
                }
            }).build();
        requestsDialog.show();

    }

    /**
     * Fetches the user's friends as Friend objects with id and name. A null user list reports 407,
     * a request error reports 429. It uses mFBSession as it is, so call only after login.
     */
    public void getFriends(final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener)
    {
        Bundle friendFields = new Bundle();
        friendFields.putString(FIELDS, "name,picture");
        Request friendRequest = Request.newMyFriendsRequest(mFBSession, new Request.GraphUserListCallback()
        {

            @Override
            public void onCompleted(List<GraphUser> users, Response response)
            {

                // The error is only checked when users is non-null, so a failed request with no
                // list reports 407, not 429.
                if (users != null) {
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        Log.e(TAG, "getFriends - Unable to fetch friends due to FB error: " + error.getErrorMessage());

                        listener.onError(429, error.getErrorMessage());

                    }
                    else {
                        ListIterator<GraphUser> usersIterator = users.listIterator();
                        ArrayList<Friend> friendList = new ArrayList<Friend>(users.size());
                        while (usersIterator.hasNext()) {
                            GraphUser userObj = usersIterator.next();
                            Friend friend = new Friend(null /* nick name */,
                                userObj.getId() /* user ID (snUid) */,
                                userObj.getName() /* Name */,
                                null);

                            friendList.add(friend);
                        }

                        Log.d(TAG, "response: " + response.toString());

                        listener.onRequestComplete(friendList);
                    }
                }
                else {
                    Log.e(TAG, "Unable to fetch user friends from FB");
                    listener.onError(407, "Unable to get user friends from FB");
                }

            }
        });

        Request.executeBatchAsync(friendRequest);

    }

    /**
     * Adapts old-SDK runner failures to a SocialResponseListener. Every failure kind reports the
     * one error code given at construction.
     */
    abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener
    {
        int mErrorCode;
        SocialUtil.SocialResponseListener<?> mListener;

        BaseRequestListener(int errorCode, SocialUtil.SocialResponseListener<?> listener)
        {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onIOException(IOException e, Object state)
        {
            Log.e(TAG, "IOException", e);
            mListener.onError(mErrorCode, e.getMessage());
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state)
        {
            Log.e(TAG, "FileNotFoundException", e);
            mListener.onError(mErrorCode, e.getMessage());
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state)
        {
            Log.e(TAG, "MalformedURLException", e);
            mListener.onError(mErrorCode, e.getMessage());
        }

        @Override
        public void onFacebookError(FacebookError e, Object state)
        {
            Log.e(TAG, "FacebookError", e);
            mListener.onError(mErrorCode, e.getMessage());
        }

    }

    /**
     * Dialog failures report errorFailCode with the message. A cancel reports errorCancelCode with
     * a null message, so a cancel also arrives as onError.
     */
    abstract class BaseDialogListener implements Facebook.DialogListener
    {
        int mErrorFailCode;
        int mErrorCancelCode;

        SocialUtil.SocialResponseListener<?> mListener;

        BaseDialogListener(int errorFailCode, int errorCancelCode, SocialUtil.SocialResponseListener<?> listener)
        {
            mErrorFailCode = errorFailCode;
            mErrorCancelCode = errorCancelCode;
            mListener = listener;
        }

        @Override
        public void onFacebookError(FacebookError e)
        {
            Log.e(TAG, "onFacebookError", e);
            mListener.onError(mErrorFailCode, e.getMessage());
        }

        @Override
        public void onError(DialogError e)
        {
            Log.e(TAG, "onFacebookError", e);
            mListener.onError(mErrorFailCode, e.getMessage());
        }

        @Override
        public void onCancel()
        {
            Log.d(TAG, "onCancel");
            mListener.onError(mErrorCancelCode, null);
        }
    }

    /**
     * <p>
     * Use this when you want to filter for your friends using the app or not using the app.
     * <p>
     * 
     * @param appFriends
     *            True if you want only friends of the app or false if you want friends not playin the game.
     * @param listener
     *            callback to receive the list of app users or not using the app friends from.
     */
    public void getAppFriends(boolean appFriends, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener)
    {
        Bundle params = new Bundle();
        params.putString("method", "fql.query");

        if (appFriends) {
            params.putString(QUERY, APP_USING_FQL);
        }
        else {
            params.putString(QUERY, NON_APP_USER_FQL);
        }

        Request request = new Request(this.mFBSession, "fql.query", params, HttpMethod.GET, new Request.Callback()
        {
            @Override
            public void onCompleted(Response response)
            {
                FacebookRequestError error = response.getError();
                if (error != null) {
                    Log.e(TAG, "getAppFriends - Unable to fetch friends due to FB error: " + error.getErrorMessage());
                    listener.onError(429, error.getErrorMessage());
                }
                else {
                    GraphObjectList<GraphUser> users = response.getGraphObjectListAs(GraphUser.class);
                    Log.d(TAG, " response: " + response);
                    if ((users == null) || (users.isEmpty())) {
                        Log.e(TAG, "getAppFriends - Unable to fetch App using friends from FB");
                        listener.onError(407,
                            "Unable to get App using friends from FB");
                    }
                    else {
                        ListIterator<GraphUser> usersIterator = users.listIterator();
                        ArrayList<Friend> friendList = new ArrayList<Friend>(users.size());
                        while (usersIterator.hasNext()) {
                            GraphUser userObj = usersIterator.next();
                            Friend friend = new Friend(null /* nick name */,
                                userObj.getId() /* user ID (snUid) */,
                                userObj.getName() /* Name */,
                                null);

                            friendList.add(friend);
                        }
                        Log.d(TAG, "getAppFriends - response: " + response.toString());
                        listener.onRequestComplete(friendList);
                    }

                }
            }
        });

        Request.executeBatchAsync(request);

    }

    /**
     * The token and expiry are written as one pair and are read back by getAccessToken and
     * getAccessTokenExpTime. Callers pass the expiry in milliseconds here; logout passes null and
     * 0.
     */
    final void setAccessTokenAndExp(String token, long exp)
    {

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("access_token", token);
        editor.putLong("expires", exp);
        SharedPreferencesCompat.apply(editor);

    }

    private void setUserId(String userId)
    {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(ID, userId);
        SharedPreferencesCompat.apply(editor);

    }

    private void setUserName(String username)
    {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(USER_NAME, username);
        SharedPreferencesCompat.apply(editor);

    }

    public String getAccessToken()
    {
        return mPrefs.getString("access_token", null);
    }

    public long getAccessTokenExpTime()
    {
        return mPrefs.getLong("expires", 0);
    }

    public String getUserId()
    {
        return mPrefs.getString(ID, null);
    }

    public String getUserName()
    {
        return mPrefs.getString(USER_NAME, null);
    }

    // Forwards FB session state changes to onSessionStateChange
    private class SessionStatusCallback implements Session.StatusCallback
    {

        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            onSessionStateChange(session, state, exception);
        }

    }

    /**
     * Receives every session state change. When it opens with both a token and an expiry, they are
     * stored and the user info fetch completes the pending login. A non-open state with an
     * exception reports error 405 (login failed) and drops the session so the next login starts fresh.
     */
    private void onSessionStateChange(Session fbFBSession, SessionState state, Exception exception)
    {

        if (state.isOpened()) {
            // capture the access token and expiry

            String token = fbFBSession.getAccessToken();
            Date expiry = fbFBSession.getExpirationDate();

            if (token != null && expiry != null) {
                setAccessTokenAndExp(token, expiry.getTime());
                Log.d(TAG, "Login successful - expires in: "
                    + (expiry.getTime() - System.currentTimeMillis()) + " milliseconds \n"
                    + " Requesting for userdata now.");

                if (mLoginListener != null) {
                    // since initial success scenarios needs the user data, fetch it right now
                    getUserInfo(mLoginListener);
                }
            }
        }
        else {

            if (mLoginListener != null) {
                // reported via the error channel when the session failed with an exception
                if (exception != null) {
                    mLoginListener.onError(SocialUtil.STATUS_LOGIN_FAILED, exception.getMessage());
                    // nuke this so that new flow goes through
                    mFBSession = null;
                }

            }

        }

        // monitor session state changed for the publish to wall pending callback
        if (pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
            pendingPublishReauthorization = false;

            // the following will raise the feed post callback if needed.

            publishFeedImpl();
        }

    }

    public boolean hasValidSession()
    {
        return ((mFBSession != null) && (mFBSession.isOpened()));
    }

    /**
     * The old-SDK handle is created once and reused. It is re-pointed at the current session on
     * every call, so it follows re-logins.
     */
    private void initializeFacebookHandleFromSession()
    {
        if (mFBSession != null) {
            // create a facebook handler from the current session
            if (mFacebook == null) {
                mFacebook = new Facebook(mFBSession.getApplicationId());
            }
            mFacebook.setSession(mFBSession);
        }
    }

    /**
     * Splits a URI query into a key-to-value map, keeping the text as given. Returns null for a
     * null URI or an empty query. A pair without '=' is kept as a key with an empty value. A
     * repeated key keeps its last value.
     */
    public static HashMap<String, String> getTrackingParams(Uri uri)
    {
        HashMap<String, String> trackingParams = null;
        if (uri != null) {
            String params = uri.getQuery();
            if (TextUtils.isEmpty(params) == false) {
                Log.d(TAG, "decoded track query params: " + params);
                String[] kvPairs = params.split("&");

                int kvPairCount = kvPairs.length;
                trackingParams = new HashMap<String, String>(kvPairCount);

                for (int pairIndex = 0; pairIndex < kvPairCount; pairIndex++) {
                    if (kvPairs[pairIndex].indexOf("=") < 0) {
                        trackingParams.put(kvPairs[pairIndex], "");
                        continue;
                    }
                    trackingParams.put(kvPairs[pairIndex].substring(0, kvPairs[pairIndex].indexOf("=")),
                        kvPairs[pairIndex].substring(kvPairs[pairIndex].indexOf("=") + 1));
                }
            }
        }
        return trackingParams;

    }

    /**
     * Collects a Friend for every response key starting with "to", since the dialog returns
     * recipients under indexed "to…" keys. Key order follows the Bundle, so the list order is not
     * guaranteed.
     */
    private ArrayList<Friend> getSnuidsFromDialogResponse(Bundle values)
    {
        Set<String> keys = values.keySet();
        ArrayList<Friend> toList = new ArrayList<Friend>();
        for (String key : keys) {
            Log.d(TAG, "Key: " + key);

            if (key.startsWith("to")) {
                // value is snUid
                Log.e(TAG, values.getString(key));
                toList.add(new Friend(null, values.getString(key)));
            }
        }
        return toList;

    }

    /**
     * Returns null when there is no "request_ids" entry. Otherwise it splits the value on commas,
     * for example "11,22" gives ["11", "22"].
     */
    public static String[] getRequestIds(HashMap<String, String> trackingData)
    {
        String[] requestIds = null;
        if ((trackingData == null) || (trackingData.size() < 1) || (trackingData.containsKey("request_ids") == false)) {
            return requestIds;
        }
        String requests = trackingData.get("request_ids"); // sent in from FB
        requestIds = requests.split(",");
        return requestIds;
    }

    /**
     * Builds a feed action link object.
     * 
     * @param linkText
     *            example: "View blog post".
     * @param linkURL
     *            example "http://www.example.com/blog".
     * @return the FB required JSON format describing the simplest action link.
     */
    public static JSONObject createFeedActionObject(String linkText, String linkURL)
    {
        // A put failure is logged, and the object is returned with whatever fields were set.
        JSONObject actionLink = new JSONObject();

        try {
            actionLink.put(FacebookWrapper.KEY_NAME, linkText);
            actionLink.put(FacebookWrapper.KEY_LINK, linkURL);
        }
        catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return actionLink;

    }

    /**
     * private constructor, use getInstance.
     */
    private FacebookWrapper(Context ctx, String appId)
    {
        mFBSession = null;
        pendingPublishReauthorization = false;
        mfbAppId = appId;
        // keep application context to avoid memory leaks
        mContext = ctx.getApplicationContext();

        mPrefs = ctx.getSharedPreferences(FacebookWrapper.SHARED_PREFERENCES, Context.MODE_PRIVATE);

        mFBSessionBuilder = new Session.Builder(ctx);
        mFBSessionBuilder.setApplicationId(mfbAppId);
        mFBSessionStatusCallback = new SessionStatusCallback();

        // this cache will be the persistence manager for all data FB requires to store
        // Lets keep this cache app id specific
        mFBTokenCache = new FBTokenCache(ctx, "fbwrapper_prefs_tokencache_" + appId);

        initExistingSession();

    }

    /**
     * Posts the pending feed parameters to the user's or the target friend's feed.
     */

    private void publishFeedImpl()
    {
        if (mFeedParameters == null || mFeedListener == null) {
            Log.e(TAG, "publishFeedImpl - Missing mandatory feed post parameters and/or feed listener");

            mFeedListener = null;
            mFeedParameters = null;
            return;
        }

        Request.Callback postFeedCallback = new Request.Callback()
        {

            @Override
            public void onCompleted(Response response)
            {
                FacebookRequestError error = response.getError();
                // The Graph error code is passed through as the listener's error code.
                if (error != null) {
                    mFeedListener.onError(error.getErrorCode(), error.getErrorMessage());

                }
                else {
                    GraphObject gobj = response.getGraphObject();
                    String postId = null;
                    JSONObject jsonResponse = gobj.getInnerJSONObject();
                    try {
                        postId = jsonResponse.getString("id");
                    }
                    catch (JSONException jsonException) {
                        Log.e(TAG, "JSON error " + jsonException.getMessage());
                        mFeedListener.onError(429,
                            "Unable to parse Feeed post response");
                        mFeedListener = null;
                        mFeedParameters = null;
                        pendingPublishReauthorization = false;
                        return;
                    }

                    Log.e(TAG, "presentFeedDialog postId is " + postId);
                }

                mFeedListener = null;
                mFeedParameters = null;
                pendingPublishReauthorization = false;

            }

        };

        String fbFeedURL = "me/feed";

        // if the feed was targeted to a friend, post to that friend's feed
        String toFriend = mFeedParameters.getString(FacebookWrapper.KEY_TO);
        if (mFeedParameters.getString(FacebookWrapper.KEY_TO) != null) {
            fbFeedURL = toFriend + "/feed";
        }

        Request publishFeedRequest = new Request(mFBSession, fbFeedURL, mFeedParameters, HttpMethod.POST,
            postFeedCallback);
        RequestAsyncTask postFeedRequestAsyncTask = new RequestAsyncTask(publishFeedRequest);

        postFeedRequestAsyncTask.execute();
    }

}
