// Stand-in for the Facebook Android SDK 3.x legacy API (com.facebook.android.Facebook): only the members the
// project calls. It reads the token of the Session it is given; it never extends a token, since nothing here
// reaches Facebook.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import com.facebook.Session;

public class Facebook {

    public interface ServiceListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(Error e);
    }

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;
    private Session session;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public String getAccessToken() {
        return session == null ? null : session.getAccessToken();
    }

    public long getAccessExpires() {
        return session == null || session.getExpirationDate() == null ? 0 : session.getExpirationDate().getTime();
    }

    /** Returns false: no token refresh is started. */
    public boolean extendAccessTokenIfNeeded(Context context, ServiceListener serviceListener) {
        return false;
    }
}
