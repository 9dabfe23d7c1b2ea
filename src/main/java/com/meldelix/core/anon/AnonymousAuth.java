/*
 * Obtains an anonymous identity for the device from a DAPI endpoint and keeps its credentials in a
 * private shared-preferences file. The constructor restores saved values and creates a password
 * when none is stored. connect then registers the device when no user id is known, or otherwise
 * asks directly for a token. A successful registration stores the returned zid and user id, saves
 * all fields, and chains into issueToken, which checks the zid, puts the token and expiry into the
 * anonymous UserSession and reports the zid; request results arrive through an
 * AnonymousAuthListener.
 */
package com.meldelix.core.anon;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AnonymousAuth {
    
    private static final String TAG = AnonymousAuth.class.getSimpleName();
    /**
     * Name of the preferences file read by restore and written by save. The key constants below
     * name its entries, and the same strings serve as JSON field names in requests and responses;
     * appId is used only in the issueToken request.
     */
    private static final String PERFERENCES_FILE_NAME = "anon_prefs";
    private static final String USERID_KEY = "userId";
    private static final String PASSWORD_KEY = "password";
    private static final String ZID_KEY = "zid";
    private static final String APP_ID_KEY = "appId";
    private static final String TOKEN_KEY = "token";
    private static final String EXPIRES_KEY = "expires";
    
    /**
     * Method names passed to DAPIRequest for the three calls this class makes.
     */
    private static final String REGISTER_DEVICE = "auth.registerDevice";
    private static final String ISSUE_TOKEN = "auth.issueToken";
    private static final String GET_TOKEN_INFO = "auth.getTokenInfo";
    
    private final Context mContext;
    private final String mUrl;
    private final String mAppId;
    
    /**
     * Filled by restore and by server responses; each is null until loaded or received, except
     * that the constructor generates mPassword when none was restored.
     */
    private String mExpires;
    private String mToken;
    private String mUserId;
    private String mPassword;
    private String mZid;
    
    /**
     * Callback for connect and getTokenInfo: onSuccess receives the zid, and onError receives a
     * code (0 for failures detected in this class) and a message.
     */
    public interface AnonymousAuthListener {
        public void onSuccess(String zid);
        public void onError(int errorCode, String errorMessage);
    }
        
    /**
     * Forwards both outcomes to the native notifyComplete, together with the stored response
     * pointer, which this class passes through unchanged.
     */
    public static class AnonymousAuthJNIListener implements AnonymousAuthListener {        
        private long mResponsePointer = 0;
        
        public void onSuccess(String zid) {
            Log.d(TAG, " ok we are calling onSuccess " + mResponsePointer);
            // On success the error message is null and the error code is -1; on error the zid is
            // null.
            notifyComplete(mResponsePointer, zid, null, -1);           
        }
        
        public void onError(int errorCode, String errorMessage) {
            notifyComplete(mResponsePointer, null, errorMessage, errorCode);
        }
        
        private native void notifyComplete(long responsePointer, String zid, String errorMessage, int errorCode);    
    }
    
    public AnonymousAuth(Context context, String appId) {
        // Uses the shared UserSession.sDapiUrl as the endpoint; the three-argument constructor
        // then applies its checks.
        this(context, UserSession.sDapiUrl, appId);
    }
    
    public AnonymousAuth(Context context, String url, String appId) {
        // Rejects a null context, and a null or empty url or appId, with IllegalArgumentException
        // before any state is touched.
        if (context == null) {
            throw new IllegalArgumentException("Need a context to get anonymous zid");
        } else if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("The url cannot be empty");
        } else if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("The appId cannot be empty");
        }
        
        // Keeps the application context rather than the given one; it is held for the object's
        // lifetime and used for preferences and the session manager.
        mContext = context.getApplicationContext();
        mUrl = url;
        mAppId = appId;
        
        // The connection manager must be initialised before any request built by this class is
        // executed.
        ConnectionManager.INSTANCE.init(mContext);
        
        // load previous data
        restore();
        
        // A password is generated only when none was restored, and it is not written here: it
        // persists only once a successful registration calls save, so an instance created before
        // that generates a different one.
        if (TextUtils.isEmpty(mPassword)) {
            // create a new password
            mPassword = UUID.randomUUID().toString();
            mPassword = mPassword.toLowerCase(Locale.getDefault());
            // Removing the four hyphens turns the 36-character UUID text into 32 hex characters,
            // e.g. 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000.
            mPassword = mPassword.replace("-", "");
        }
    }
    
    public void connect(AnonymousAuthListener listener){   
        // A null or empty user id means the device has not registered; otherwise the stored user
        // id and password are reused to get a fresh token without registering again.
        if (TextUtils.isEmpty(mUserId)) {
            registerDevice(listener);
        } else {
            issueToken(listener);
        }
    }
    
    public String getUserId() {
        return mUserId;
    }
    
    public String getPassword() {
        return mPassword;
    }
    
    public String getZid() {
        return mZid;
    }
    
    public String getToken() {
        return mToken;
    }

    public String getExpires() {
        return mExpires;
    }
    
    /**
     * Sends only the password; the reply supplies the zid and user id that identify this device.
     */
    void registerDevice(AnonymousAuthListener listener){
        JSONObject al = new JSONObject();
        try {
            al.put(PASSWORD_KEY, mPassword);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            listener.onError(0, "JSONException occurred when creating the dapi request");
            return;
        }
        
        try {
            // The response is handled asynchronously; only after the data is parsed and saved does
            // the chain continue into issueToken, which reports the final result to the same
            // listener.
            DAPIRequest request = new DAPIRequest(mUrl, REGISTER_DEVICE, al.toString(), mAppId, new ResponseListener<DAPIResponse>() {
                
                @Override
                public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
                    if (content != null && content.isSuccess()){
                        Log.v(TAG,"registerDevice success at " + new Date() + ": responseCode=" + responseCode + "\", data=\"" + content.toString() + "\"");
                        // parse data
                        JSONObject result;
                        try {
                            result = content.getDataJSONObject();
                            mZid = result.getString(ZID_KEY);
                            // getString throws JSONException when either key is missing, which
                            // skips save and reports code 0.
                            mUserId = result.getString(USERID_KEY);
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                            listener.onError(0, "Json exception occured while parsing the dapi response");
                            return;
                        }
                        
                        // Saving before issueToken keeps the zid, user id and password even if the
                        // token request then fails, so the next connect goes straight to
                        // issueToken.
                        save();
                        issueToken(listener);
                    }else {
                        Log.e(TAG, "dapi response was null or not successful");
                        listener.onError(0, "dapi response was null or not successful");
                        return;
                    }
                }
                
                @Override
                public void onError(int errorCode, String errorMessage, DAPIResponse content) {
                    Log.v(TAG, "registerDevice error at " + new Date() + ": errorCode=" + errorCode + ", errorMessage: \"" + errorMessage + "\", data=\"" + content + "\"");
                    // Unlike the other two calls, this error message has the response appended
                    // after a newline.
                    listener.onError(errorCode, errorMessage + "\n" + content);
                }
            });
        
            ConnectionManager.INSTANCE.executeRequest(request, null);
            
        } catch (Exception e) {
            // Catches exceptions thrown while building or submitting the request; server errors
            // are reported through the ResponseListener's onError.
            Log.e(TAG, e.getMessage(), e);
            listener.onError(0, "Exception occured while making the dapi request");
            return;
        }
    }
    
    /**
     * Requests a token with the stored user id, password and app id, tagging the request with the
     * Anonymous network id.
     */
    void issueToken(AnonymousAuthListener listener){        
        JSONObject al = new JSONObject();
        try {
            al.put(USERID_KEY, mUserId);
            al.put(PASSWORD_KEY, mPassword);
            al.put(APP_ID_KEY, mAppId);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            listener.onError(0, "JSONException occurred when creating the dapi request");
            return;
        }
    
        try {
            DAPIRequest request = new DAPIRequest(mUrl, ISSUE_TOKEN, al.toString(), mAppId, SocialUtil.SNID.Anonymous, null, new ResponseListener<DAPIResponse>() {
            
            @Override
            public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
                if (content != null && content.isSuccess()){
                    // the response data carries the token, so it is not logged
                    Log.v(TAG,"issueToken success at " + new Date() + ": responseCode=" + responseCode);
                    // parse data
                    JSONObject result;
                    try {
                        result = content.getDataJSONObject();
                        mToken = result.getString(TOKEN_KEY);
                        // Token and expiry are assigned before the zid check, so after a mismatch
                        // these fields hold the new values even though the session is not updated.
                        mExpires = result.getString(EXPIRES_KEY);
                        String zid = result.getString(ZID_KEY);
                        
                        // Compares against the zid set by registration or restore, so a token
                        // issued for another identity is not put into the session manager.
                        if (!mZid.equals(zid)){
                            // critical error case, don't persist, throw an error
                            Log.v(TAG, "issueToken zid mismatch error: expected " + mZid + ", got " + zid);
                            listener.onError(0, "issueToken zid mismatch error: expected " + mZid + ", got " + zid);
                            return;
                        }
                        
                        UserSessionManager usm = UserSessionManager.getInstance(mContext);
                        // An existing anonymous session only receives the new token and expiry;
                        // otherwise a session is built from all six values and registered under
                        // the Anonymous network id.
                        if (usm.hasSession(SocialUtil.SNID.Anonymous)){
                            ((AnonUserSession)usm.getSession(SocialUtil.SNID.Anonymous)).update(mToken, mExpires);
                        } else {
                            AnonUserSession newAnonSession = new AnonUserSession(mZid, mAppId, mUserId, mPassword, mToken, mExpires);
                            usm.addSession(SocialUtil.SNID.Anonymous, newAnonSession);
                        }
                        
                        // issueToken does not call save, so the preferences file keeps the token
                        // and expiry last written by save, not the ones just received.
                        listener.onSuccess(zid);
                        
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        listener.onError(0, "Json exception occured while parsing the dapi response");
                    }
                } else {
                    Log.e(TAG, "dapi response was null or not successful");
                    listener.onError(0, "dapi response was null or not successful");
                    return;
                }
            }
            
            @Override
            public void onError(int errorCode, String errorMessage, DAPIResponse content) {
                Log.v(TAG, "issueToken error at " + new Date() + ": errorCode=" + errorCode + ", errorMessage: \"" + errorMessage + "\", data=\"" + content + "\"");
                listener.onError(errorCode, errorMessage);
            }

            });
            
            ConnectionManager.INSTANCE.executeRequest(request, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            listener.onError(0, "Exception occurred when creating the dapi request");
            return;
        }
    }
    
    /**
     * Asks the server about the in-memory token; the token goes in the JSON body, and the quoted
     * token and the zid are also passed to DAPIRequest.
     */
    public void getTokenInfo(AnonymousAuthListener listener){
        JSONObject al = new JSONObject();
        try {
            al.put(TOKEN_KEY,  mToken);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            listener.onError(0, "JSONException occurred when creating the dapi request");
        }
        
        try {
            DAPIRequest request = new DAPIRequest(mUrl, GET_TOKEN_INFO, al.toString(), mAppId, SocialUtil.SNID.Anonymous, JSONObject.quote(mToken), mZid, new ResponseListener<DAPIResponse>() {
                
                @Override
                public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
                    // On success the listener's onSuccess is called with the current zid.
                    if (content != null && content.isSuccess()){
                        Log.v(TAG,"getTokenInfo success at " + new Date() + ": responseCode=" + responseCode + "\", data=\"" + content.toString() + "\"");
                        // Nothing from the response data is read or stored; success is judged only
                        // by isSuccess.
                        listener.onSuccess(mZid);
                    }else {
                        Log.e(TAG, "dapi response was null or not successful");
                        listener.onError(0, "dapi response was null or not successful");
                        return;
                    }                    
                }
                
                @Override
                public void onError(int errorCode, String errorMessage, DAPIResponse content) {
                    Log.v(TAG, "getTokenInfo error at " + new Date() + ": errorCode=" + errorCode + ", errorMessage: \"" + errorMessage + "\", data=\"" + content + "\"");
                    listener.onError(errorCode, errorMessage);
                }
            });
            
            ConnectionManager.INSTANCE.executeRequest(request, null);
            
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            listener.onError(0, "Exception occurred when creating the dapi request");
        }
    }
    
    /**
     * Reads every saved field and leaves null for any key not yet written, as on first use when
     * nothing has been saved.
     */
    void restore(){
        SharedPreferences savedSession = mContext.getSharedPreferences(PERFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        mUserId = savedSession.getString(USERID_KEY, null);
        mPassword = savedSession.getString(PASSWORD_KEY, null);
        mZid = savedSession.getString(ZID_KEY, null);
        mToken = savedSession.getString(TOKEN_KEY, null);
        mExpires = savedSession.getString(EXPIRES_KEY, null);
    }
    
    /**
     * Writes all five fields in one editor and hands it to SharedPreferencesCompat.apply;
     * registerDevice calls this after a successful registration.
     */
    void save(){
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PERFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(USERID_KEY, mUserId);
        editor.putString(PASSWORD_KEY, mPassword);
        editor.putString(ZID_KEY, mZid);
        editor.putString(TOKEN_KEY, mToken);
        editor.putString(EXPIRES_KEY, mExpires);
        SharedPreferencesCompat.apply(editor);
    }
}
