// Stand-in for the Facebook Android SDK 3.x (com.facebook.Session): only the members the project calls.
// A session opens only with the user id and access token that the sign-in result carries: openForRead starts
// LoginActivity for a result, and the test or run answers it (RESULT_OK with the extras EXTRA_USER_ID,
// EXTRA_ACCESS_TOKEN and EXTRA_EXPIRES_IN, in seconds; RESULT_CANCELED for a cancel). A token saved in the
// token cache opens the session again without sign-in. Nothing reaches the network.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session {

    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    public static final String EXTRA_APPLICATION_ID = "com.facebook.sdk.ApplicationId";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_EXPIRES_IN = "expires_in";

    private static final String CACHE_TOKEN = "com.facebook.stand-in.Token";
    private static final String CACHE_EXPIRES = "com.facebook.stand-in.ExpirationDate";
    private static final String CACHE_USER_ID = "com.facebook.stand-in.UserId";

    private static Session activeSession;

    private final String applicationId;
    private final TokenCachingStrategy tokenCache;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private Date expirationDate;
    private String userId;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private Session(String applicationId, TokenCachingStrategy tokenCache, Bundle cached) {
        this.applicationId = applicationId;
        this.tokenCache = tokenCache;
        // An expired cached token is only ignored here; the SDK also clears it from the token
        // cache.
        if (cached != null && cached.getString(CACHE_TOKEN) != null
                && cached.getLong(CACHE_EXPIRES) > System.currentTimeMillis()) {
            accessToken = cached.getString(CACHE_TOKEN);
            expirationDate = new Date(cached.getLong(CACHE_EXPIRES));
            userId = cached.getString(CACHE_USER_ID);
            state = SessionState.CREATED_TOKEN_LOADED;
        }
    }

    /** Restores a session saved in the bundle; null when the bundle holds none. */
    public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy,
            StatusCallback callback, Bundle bundle) {
        if (bundle == null || bundle.getString(CACHE_TOKEN) == null) {
            return null;
        }
        final Session session = new Session(bundle.getString(EXTRA_APPLICATION_ID), cachingStrategy, bundle);
        session.addCallback(callback);
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session.accessToken != null) {
            bundle.putString(EXTRA_APPLICATION_ID, session.applicationId);
            bundle.putString(CACHE_TOKEN, session.accessToken);
            bundle.putLong(CACHE_EXPIRES, session.expirationDate.getTime());
            bundle.putString(CACHE_USER_ID, session.userId);
        }
    }

    /**
     * Only stores the session; the SDK also closes the previous active session and broadcasts the
     * change.
     */
    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        // This and getExpirationDate give null unless the session is opened; the SDK returns a
        // loaded token's values before opening too.
        return isOpened() ? accessToken : null;
    }

    public Date getExpirationDate() {
        return isOpened() ? expirationDate : null;
    }

    public String getApplicationId() {
        return applicationId;
    }

    /** The signed-in user's id; the stand-in answers the Graph "me" request with it. */
    String getUserId() {
        return userId;
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /** A token from the cache opens at once; otherwise LoginActivity is started for a result. */
    public void openForRead(OpenRequest openRequest) {
        if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
            throw new UnsupportedOperationException("Session: an attempt was made to open an already opened session.");
        }
        addCallback(openRequest.callback);
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            open(accessToken, expirationDate, userId);
            return;
        }
        // OPENING is set with no callback, whereas the SDK posts this state change to its
        // callbacks too.
        state = SessionState.OPENING;
        final Intent intent = new Intent(openRequest.activity, LoginActivity.class);
        intent.putExtra(EXTRA_APPLICATION_ID, applicationId);
        openRequest.activity.startActivityForResult(intent, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
    }

    /** Takes the sign-in result; false when it is not for this session's pending sign-in. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || state != SessionState.OPENING) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            // The SDK reports a cancel as FacebookOperationCanceledException; here it is a plain
            // FacebookException.
            fail(new FacebookException("User canceled log in."));
        } else if (data == null || data.getStringExtra(EXTRA_ACCESS_TOKEN) == null
                || data.getStringExtra(EXTRA_USER_ID) == null) {
            fail(new FacebookException("Login result carries no user id and access token"));
        } else {
            open(data.getStringExtra(EXTRA_ACCESS_TOKEN),
                    new Date(System.currentTimeMillis() + 1000L * data.getLongExtra(EXTRA_EXPIRES_IN, 0)),
                    data.getStringExtra(EXTRA_USER_ID));
        }
        return true;
    }

    public void closeAndClearTokenInformation() {
        if (tokenCache != null) {
            tokenCache.clear();
        }
        accessToken = null;
        expirationDate = null;
        userId = null;
        setState(SessionState.CLOSED, null);
    }

    private void open(String token, Date expires, String user) {
        accessToken = token;
        expirationDate = expires;
        userId = user;
        if (tokenCache != null) {
            final Bundle bundle = new Bundle();
            saveSession(this, bundle);
            tokenCache.save(bundle);
        }
        setState(SessionState.OPENED, null);
    }

    private void fail(Exception exception) {
        setState(SessionState.CLOSED_LOGIN_FAILED, exception);
    }

    /** Callbacks run on the main thread after the change, as the SDK posts them. */
    private void setState(final SessionState newState, final Exception exception) {
        state = newState;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, newState, exception);
                }
            });
        }
    }

    public static final class Builder {
        private final Context context;
        private String applicationId;
        private TokenCachingStrategy tokenCachingStrategy;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setTokenCachingStrategy(TokenCachingStrategy tokenCachingStrategy) {
            this.tokenCachingStrategy = tokenCachingStrategy;
            return this;
        }

        public Session build() {
            return new Session(applicationId, tokenCachingStrategy,
                    tokenCachingStrategy == null ? null : tokenCachingStrategy.load());
        }
    }

    public static final class OpenRequest {
        private final Activity activity;
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setCallback(StatusCallback statusCallback) {
            this.callback = statusCallback;
            return this;
        }
    }
}
