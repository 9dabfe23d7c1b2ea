/*
 * Wraps the account, email, password, migration and player id operations of a remote DAPI service
 * in callback-style calls. Each public method packs its arguments into a JSONObject and sends it
 * through one of two helpers. executePublicDapiCall needs no session, while executeDapiCall first
 * looks up the UserSession for the SNID and attaches its app id, token and user. Both helpers hand
 * the DAPIRequest to ConnectionManager.INSTANCE, and the reply goes to one of the private handler
 * classes, which turns the data into a String, Boolean, AuthAccountInfo, AuthTokenInfo or
 * GwfTokenInfo for the caller's SocialResponseListener. Errors reach that listener's onError: code
 * 429 when building the arguments fails, errorId 600 forwarded unchanged, and otherwise the code
 * each handler was built with, which is 403 in every call here. One shared instance, created on
 * first use by getSharedInstance, holds only the application Context.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.api.util.AuthAccountInfo;
import com.meldelix.api.util.AuthTokenInfo;
import com.meldelix.api.util.GwfTokenInfo;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles account authentication and migration services.
 *
 */
public class MeldelixAccount {

    /**
     * Log tag for every message in this class, including the nested handler classes, which read it
     * from the outer class.
     */
    private static final String TAG = MeldelixAccount.class.getSimpleName();
    
    /**
     * Lazily created shared instance. It is written only inside the synchronized
     * getSharedInstance, so two threads racing on the first call still end up with a single
     * instance.
     */
    private static MeldelixAccount mAccount;

    /* DAPI request method names */
    private static final String ACCOUNT_CREATE = "account.create";
    private static final String ACCOUNT_CREATE_AND_LOGIN = "account.createAndLogin";
    /**
     * Shared by get, getByUserName, getByEmail and getByZid. They differ only in the argument key
     * they send (zids, username, email or zid) and in the handler that reads the reply; only the
     * zids form uses the list handler.
     */
    private static final String ACCOUNT_GET = "account.get";
    private static final String ACCOUNT_DELETE = "account.delete";
    private static final String ACCOUNT_LINK_USERNAME = "account.linkUsername";
    private static final String ACCOUNT_ADD_EMAIL = "account.addEmail";
    private static final String ACCOUNT_REMOVE_EMAIL = "account.removeEmail";
    private static final String ACCOUNT_FORGOT_PASSWORD = "account.forgotPassword";
    /**
     * Used by both changePassword overloads: the token form is sent with no session, and the
     * current-password form goes through the SNID session.
     */
    private static final String ACCOUNT_CHANGE_PASSWORD = "account.changePassword";
    private static final String ACCOUNT_IS_EMAIL_AVAILABLE = "account.isEmailAvailable";
    private static final String ACCOUNT_IS_USERNAME_AVAILABLE = "account.isUsernameAvailable";
    private static final String ACCOUNT_SEND_VERIFICATION_EMAIL = "account.sendVerificationEmail";
    private static final String ACCOUNT_VERIFY_EMAIL = "account.verifyEmail";
    /**
     * Answered by GWFHoistedAccountCreateAndLoginResponseHandler, the only handler that reads
     * master token fields and joins failure data into the error text.
     */
    private static final String ACCOUNT_GET_OR_MIGRATE_GWF_TOKEN = "account.getOrMigrateFromGWFAndLogin";
    private static final String ACCOUNT_GET_GWF_TOKEN = "account.getGWFToken";
    private static final String ACCOUNT_GET_OR_MIGRATE = "account.getOrMigrateAndLogin";
    private static final String ACCOUNT_CAN_MIGRATE_WITH_FB = "account.canMigrateWithFB";
    private static final String ACCOUNT_GET_OR_MIGRATE_WITH_FB = "account.getOrMigrateWithFB";
    /**
     * Answered by AccountExistsResponseHandler, which passes the reply's data string on without
     * interpreting it.
     */
    private static final String ACCOUNT_EXISTS = "account.exists";
    
    /**
     * All three player id methods are sent with the SNID session. The get method is answered with
     * the playerIds JSON text; assign and remove are answered with true.
     */
    private static final String PLAYER_ID_GET = "playerid.get";
    private static final String PLAYER_ID_ASSIGN = "playerid.assign";
    private static final String PLAYER_ID_REMOVE = "playerid.remove";
       
    /* Application Context */
    private final Context mContext;

    /**
     * Private, so the only instance comes from getSharedInstance. The context stored here is
     * whatever that method passes, which is the application context.
     */
    private MeldelixAccount(final Context context) {
        mContext = context;
    }

    /** Singleton */
    public synchronized static MeldelixAccount getSharedInstance(Context context) {
        
        // The first caller's context is used, and later calls ignore their argument. Calling
        // getApplicationContext means the singleton holds the process-wide context rather than an
        // Activity or Service that could be destroyed while the singleton lives on.
        if(mAccount == null) {
            mAccount = new MeldelixAccount(context.getApplicationContext());
        }
        
        // The same object is returned on every call, so the stored mContext is shared by every
        // request made through this class.
        return mAccount;
    }
        
    /**
     * execute public dapi call with snid for non-auth calls
     */
    private void executePublicDapiCall(SNID snid, String dapiMethod, JSONObject argumentList,
            ResponseListener<DAPIResponse> listener) {
        // This shorter DAPIRequest form is given none of the session values that executeDapiCall
        // adds (app id, snid, token, user). That is why the public calls work before any
        // UserSession exists for the snid.
        DAPIRequest dapiRequest = new DAPIRequest(UserSession.sDapiUrl,
                dapiMethod, argumentList.toString(), null, listener);
        Log.d(TAG, dapiMethod);
        // init is called with the stored application context before every send, so callers need no
        // separate setup step before their first request.
        ConnectionManager.INSTANCE.init(mContext);
        // The second argument is null in both helpers; the outcome reaches the caller through the
        // handler held by the DAPIRequest.
        ConnectionManager.INSTANCE.executeRequest(dapiRequest, null);
    }
    
    /**
     * Gets the user session for the snid and executes the
     * DAPI call using supplied session params
     * @param snid
     * @param dapiMethod
     * @param argumentList
     * @param listener
     * @throws InvalidParameterException 
     * @throws IllegalStateException
     */
    private void executeDapiCall(SNID snid, String dapiMethod, JSONObject argumentList,
            ResponseListener<DAPIResponse> listener) throws InvalidParameterException, IllegalStateException {
        
        // The session is looked up on every call, so a session added or replaced in
        // UserSessionManager between calls takes effect on the next request.
        UserSession session = UserSessionManager.getInstance(mContext).getSession(snid);
        // InvalidParameterException is unchecked, and the public methods catch only JSONException.
        // A missing session therefore throws straight out of the public method to its caller
        // instead of reaching the listener's onError.
        if (session == null) {
            throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);
        }

        Log.d(TAG, dapiMethod);
        // Token and user are read from the session now, and Java strings cannot change, so a later
        // change to the session does not alter a request already built.
        DAPIRequest dapiRequest = new DAPIRequest(UserSession.sDapiUrl,
                dapiMethod,
                argumentList.toString(),
                session.mAppId,
                snid,
                session.getDapiToken(),
                session.getDapiUser(),
                listener);
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(dapiRequest, null);
    }

    /**
     * Create a new account.
     * Returned AuthTokenInfo provides for auto-login of new user.
     * @param snid  SNID of service calling this method.
     * @param email User email address
     * @param password  User account password
     * @param username Unique username for the new user.
     * @param listener Callback with AuthTokenInfo result.
     */
    public void create(SNID snid, String email, String password, String username, 
            final SocialResponseListener<AuthTokenInfo> listener) {

        // Sends email, password and username as one JSON object with no session needed for the
        // snid. AccountCreateResponseHandler turns the reply into an AuthTokenInfo.
        JSONObject argList   = new JSONObject();
        try {
        argList.put("email", email);
        argList.put("password", password);
        argList.put("username", username);
        executePublicDapiCall(snid, ACCOUNT_CREATE, argList, new AccountCreateResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create account", e);
            // A JSONException while filling the argument object is reported with code 429 and the
            // exception text, and no request is sent. Every request method in this class handles
            // argument failures the same way.
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Create a new account and log in.
     * Returned AuthTokenInfo provides for auto-login of new user.
     * @param snid  SNID of service calling this method.
     * @param appId application ID
     * @param email User email address
     * @param password  User account password
     * @param username Unique username for the new user.
     * @param listener Callback with AuthTokenInfo result.
     */
    public void createAndLogin(SNID snid, String appId, String email, String password, String username, 
            final SocialResponseListener<AuthTokenInfo> listener) {
         // Sends the same fields as create plus appId, to account.createAndLogin. Its handler
         // reads the same five token fields as create's handler.
         JSONObject argList   = new JSONObject();
        try {
            argList.put("email", email);
            argList.put("password", password);
            argList.put("appId", appId);
            argList.put("username", username);
            executePublicDapiCall(snid, ACCOUNT_CREATE_AND_LOGIN, argList, new AccountCreateAndLoginResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create account", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Retrieve the account information for the specified account IDs.
     * 
     * @param snid  SNID of service calling this method.
     * @param zids  Account IDs.
     * @param listener  Callback with list of AuthAccountInfo results.
     */
    public void get(SNID snid, ArrayList<String> zids,
            final SocialResponseListener<ArrayList<AuthAccountInfo>> listener) {
        
        // The zids list becomes a JSON array under the key zids. The reply must be an array with
        // one object per account, which AccountInfoResponseListHandler parses.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("zids", new JSONArray(zids));
            executeDapiCall(snid, ACCOUNT_GET, argList, new AccountInfoResponseListHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Retrieve the account information for the specified account username.
     * 
     * @param snid  SNID of service calling this method.
     * @param userName  Username for an account.
     * @param listener  Callback with AuthAccountInfo result.
     */
    public void getByUserName(SNID snid, String userName,
            final SocialResponseListener<AuthAccountInfo> listener) {
        
        // Looks the account up by username. The single-object reply is parsed by
        // AccountInfoResponseHandler, the handler also used by getByEmail and getByZid.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("username", userName);
            executeDapiCall(snid, ACCOUNT_GET, argList, new AccountInfoResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Retrieve the account information for the specified account email. 
     * 
     * @param snid  SNID of service calling this method.
     * @param email  Email for an account.
     * @param listener  Callback with AuthAccountInfo result.
     */
    public void getByEmail(SNID snid, String email,
            final SocialResponseListener<AuthAccountInfo> listener) {
        
        // Same request as getByUserName, but keyed by email.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("email", email);
            executeDapiCall(snid, ACCOUNT_GET, argList, new AccountInfoResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Retrieve the account information for a specified account ID. 
     *
     * @param snid  SNID of service calling this method.
     * @param zid  ID for an account.
     * @param listener  Callback with AuthAccountInfo result.
     */
    public void getByZid(SNID snid, String zid,
            final SocialResponseListener<AuthAccountInfo> listener) {
        
        // Same request as getByUserName, but keyed by zid. The reply fills one AuthAccountInfo.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("zid", zid);
            executeDapiCall(snid, ACCOUNT_GET, argList, new AccountInfoResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Deletes the authenticated account. 
     *
     * @param snid  SNID of service calling this method.
     * @param password Current account password.
     * @param listener  Callback with Boolean result.
     * Note: Requires auth session token.
     */
    public void delete(SNID snid, String password,
            final SocialResponseListener<Boolean> listener) {
        
        // The password is the only argument. The account affected is the one whose session token
        // executeDapiCall attaches for the snid.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("password", password);
            executeDapiCall(snid, ACCOUNT_DELETE, argList, new BooleanResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to delete account", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Link a new username.
     *
     * @param snid  SNID of service calling this method.
     * @param username  Username to link
     * @param replace Replace the current username.
     * @param listener  Callback with Boolean result.
     * Note: Requires auth session token.
     */
    public void linkUsername(SNID snid, String username, Boolean replace,
            final SocialResponseListener<Boolean> listener) {
        
        // replace is sent as a JSON boolean next to the username. BooleanResponseHandler reports
        // the reply's boolean data.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("username", username);
            argList.put("replace", replace);
            executeDapiCall(snid, ACCOUNT_LINK_USERNAME, argList, new BooleanResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to link username", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Add an email.
     *
     * @param snid  SNID of service calling this method.
     * @param email  Email for an account.
     * @param primary Set the new email to be primary.
     * @param listener  Callback with String result.
     * Note: Requires auth session token.
     */
    public void addEmail(SNID snid, String email, Boolean primary,
            final SocialResponseListener<String> listener) {
        
        // Unlike most email calls here, the reply is read as a string through
        // StringResponseHandler.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("email", email);
            argList.put("primary", primary);
            executeDapiCall(snid, ACCOUNT_ADD_EMAIL, argList, new StringResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to set email", e);
            listener.onError(429, e.getMessage());
        }
    }
   
    /**
     * Remove the account level email address.
     *
     * @param snid  SNID of service calling this method.
     * @param email  Email for an account.
     * @param maintainVerification Allow the verification status of other account level email addresses to be maintained
     * @param listener  Callback with String result.
     * Note: Requires auth session token.
     */
    public void removeEmail(SNID snid, String email, Boolean maintainVerification,
            final SocialResponseListener<String> listener) {
        
        // Like addEmail, the reply comes back as a string. maintainVerification is sent as a JSON
        // boolean.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("email", email);
            argList.put("maintainVerification", maintainVerification);
            executeDapiCall(snid, ACCOUNT_REMOVE_EMAIL, argList, new StringResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to remove email", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Requests a password reset for the account.
     * @param snid  SNID of service calling this method.
     * @param appId  The application ID you are requesting the service for
     * @param email  Email for an account.
     * @param listener  Callback with Boolean result.
     */
    public void forgotPassword(SNID snid, String appId, String email,
            final SocialResponseListener<Boolean> listener) {

        // Sent through executePublicDapiCall, so it works with no session for the snid. Only email
        // and appId are sent.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("email", email);
            argList.put("appId", appId);
            executePublicDapiCall(snid, ACCOUNT_FORGOT_PASSWORD, argList, new BooleanResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable retrieve password", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Change the account password using a verification token.
     * The current password is not required for this method.
     *
     * @param snid  SNID of service calling this method.
     * @param email  The account email if known. Used for validation
     * @param newPassword The new account password.
     * @param token  Verification token for the account.
     * @param listener  Callback with Boolean result.
     */
    public void changePassword(SNID snid, String email, String newPassword, String token,
            final SocialResponseListener<Boolean> listener) {

        // This overload sends token, email and newPassword with no session. The overload below
        // sends password and newPassword through the snid session. Both target
        // account.changePassword.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("token", token);
            argList.put("email", email);
            argList.put("newPassword", newPassword);
            executePublicDapiCall(snid, ACCOUNT_CHANGE_PASSWORD, argList, new BooleanResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable change password", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Changes the password of the authenticated account.
     * The current password is required for this method.
     * 
     * @param snid  SNID of service calling this method.
     * @param newPassword The new account password.
     * @param currentPassword  Current password for the account.
     * @param listener  Callback with Boolean result.
     * Note: Requires auth session token.
     */
    public void changePassword(SNID snid, String newPassword, String currentPassword,
            final SocialResponseListener<Boolean> listener) {

        // The current password goes under the key password, beside newPassword. It needs a session
        // for the snid, or executeDapiCall throws.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("password", currentPassword);
            argList.put("newPassword", newPassword);
            executeDapiCall(snid, ACCOUNT_CHANGE_PASSWORD, argList, new BooleanResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to change password", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Checks availability of an email address.
     * @param snid  SNID of service calling this method.
     * @param email  Email for an account.
     * @param listener  Callback with Boolean result.
     */
    public void isEmailAvailable(SNID snid, String email,
            final SocialResponseListener<Boolean> listener) {

        // A fixed throws:false flag goes with every check, and the answer comes back as the
        // reply's boolean data.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("email", email);
            argList.put("throws", false);
            executePublicDapiCall(snid, ACCOUNT_IS_EMAIL_AVAILABLE, argList, new BooleanResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to check email", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Checks availability of a username.
     * @param snid  SNID of service calling this method.
     * @param username  Unique identifier for the user.
     * @param listener  Callback with Boolean result.
     */
    public void isUsernameAvailable(SNID snid, String username,
            final SocialResponseListener<Boolean> listener) {

        // Same shape as isEmailAvailable, keyed by username with the same throws:false flag.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("username", username);
            argList.put("throws", false);
            executePublicDapiCall(snid, ACCOUNT_IS_USERNAME_AVAILABLE, argList, new BooleanResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to check username", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Requests a verification email for the account email addresses.
     * @param snid  SNID of service calling this method.
     * @param appId application ID
     * @param email  The email to be verified; omitted from the request when null
     * @param listener  Callback with Boolean result.
     * Note: Requires auth session token.
     */
    public void sendVerificationEmail(SNID snid, String appId, String email,
            final SocialResponseListener<Boolean> listener) {

        // appId is always sent. The request goes through the snid session, so it acts for the
        // account whose token is attached.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("appId", appId);
            if (email != null) {
                argList.put("email", email);
            }
            executeDapiCall(snid, ACCOUNT_SEND_VERIFICATION_EMAIL, argList, new BooleanResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to send verification email", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Verifies account email addresses with token.
     * @param snid  SNID of service calling this method.
     * @param email The account email.
     * @param token Verification token for the account.
     * @param primary Set the verified email to be primary.
     * @param listener  Callback with Boolean result.
     */
    public void verifyEmail(SNID snid, String email, String token, Boolean primary,
            final SocialResponseListener<Boolean> listener) {

        // external is always sent as true, and primary is sent as given. No session is needed,
        // only the email and the token.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("email", email);
            argList.put("token", token);
            argList.put("primary", primary);
            argList.put("external", true);
            executePublicDapiCall(snid, ACCOUNT_VERIFY_EMAIL, argList, new BooleanResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable verify email", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Retrieve/Migrate an account using a third party token.
     * @param snid The SNID of the service this is for
     * @param appId The application ID
     * @param tokenName The token name
     * @param gwfToken The token provided by the third party
     * @param username Optional - username of account to migrate
     * @param email Conditional - email of account to migrate/create
     * @param password Conditional - password of account to create
     * @param listener SocialResponseListener upon error or completion
     */
    public void getOrMigrateFromGWFAndLogin(SNID snid, String appId, String tokenName,
            String gwfToken, String username, String email, String password,
            final SocialResponseListener<AuthTokenInfo> listener) {
        // gwfTokenName and gwfToken are always sent; username, email, password and appId are added
        // only when they are not null. For example, with only the token name and token given, the
        // object holds exactly those two keys.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("gwfTokenName", tokenName);
            argList.put("gwfToken", gwfToken);
            if (null != username) {
                argList.put("username", username);
            }
            if (null != email) {
                argList.put("email", email);
            }
            if (null != password) {
                argList.put("password", password);
            }
            if (null != appId) {
                argList.put("appId", appId);
            }
            executePublicDapiCall(snid, ACCOUNT_GET_OR_MIGRATE_GWF_TOKEN, argList, new GWFHoistedAccountCreateAndLoginResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to hoist gwf account", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Retrieves a gwf token.
     * 
     * @param snid The SNID of the service this is for
     * @param email Conditional - email of account to migrate/create
     * @param password Conditional - password of account to create
     * @param zpid The zpid for the gwf account
     * @param listener SocialResponseListener upon error or completion
     */
    public void getGwfToken(SNID snid, String email, String password, String zpid,
            final SocialResponseListener<GwfTokenInfo> listener) {
        // All three values are put without null checks. The reply is parsed into a GwfTokenInfo by
        // GetGwfTokenResponseHandler.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("email", email);
            argList.put("password", password);
            argList.put("zpid", zpid);
            executePublicDapiCall(snid, ACCOUNT_GET_GWF_TOKEN, argList, new GetGwfTokenResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get gwf account", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Retrieve an account or create one from an existing legacy account, and log in.
     * 
     * @param snid The SNID of the service this is for
     * @param appId application ID (optional)
     * @param email Conditional - email of account(s) to migrate/create
     * @param password Conditional - password of account(s) to create
     * @param newUsername Optional
     * @param newEmail Optional
     * @param newPassword Optional
     * @param listener SocialResponseListener upon error or completion
     */
    public void getOrMigrateAndLogin(SNID snid, String appId, String email, String password,
            String newUsername, String newEmail, String newPassword,
            final SocialResponseListener<AuthTokenInfo> listener) {
        // Each field is added only when it is not null, so a call with every argument null sends
        // an empty object. With only appId and email set, the object is {appId, email}.
        JSONObject argList   = new JSONObject();
        try {
            if (null != appId) {
                argList.put("appId", appId);
            }
            if (null != email) {
                argList.put("email", email);
            }
            if (null != password) {
                argList.put("password", password);
            }
            if (null != newUsername) {
                argList.put("newUsername", newUsername);
            }
            if (null != newEmail) {
                argList.put("newEmail", newEmail);
            }
            if (null != newPassword) {
                argList.put("newPassword", newPassword);
            }
            executePublicDapiCall(snid, ACCOUNT_GET_OR_MIGRATE, argList, new GetOrMigrateAccountAndLoginResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to log in to account", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Checks if a Facebook account can be migrated.
     *
     * @param appId Application ID
     * @param listener SocialResponseListener upon error or completion
     */
    public void canMigrateWithFB(String appId,
            final SocialResponseListener<AuthAccountInfo> listener) {
        // There is no SNID parameter: the request always uses the SNID.Facebook session, so
        // executeDapiCall throws if that session is missing. A null appId sends an empty argument
        // object.
        JSONObject argList   = new JSONObject();
        try {
            if (null != appId) {
                argList.put("appId", appId);
            }
            executeDapiCall(SNID.Facebook, ACCOUNT_CAN_MIGRATE_WITH_FB, argList, new CanMigrateWithFBResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to check FB account", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Retrieve an account or migrate a Facebook account.
     *
     * @param appId Application ID
     * @param newUsername A new username
     * @param newEmail A new email address
     * @param newPassword A new password
     * @param newBirthday (optional) birthday
     * @param listener SocialResponseListener upon error or completion
     */
    public void getOrMigrateWithFB(String appId,
            String newUsername, String newEmail, String newPassword, String newBirthday,
            final SocialResponseListener<AuthAccountInfo> listener) {
        // appId and the three new values are put without checks; only newBirthday is left out when
        // it is null. Like canMigrateWithFB, this call is bound to the SNID.Facebook session.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("appId", appId);
            argList.put("newUsername",  newUsername);
            argList.put("newEmail", newEmail);
            argList.put("newPassword", newPassword);
            if (null != newBirthday) {
                argList.put("newBirthday", newBirthday);
            }
            executeDapiCall(SNID.Facebook, ACCOUNT_GET_OR_MIGRATE_WITH_FB, argList, new GetOrMigrateWithFBAccountResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to log in to account", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Checks for an account with the provided email address.
     * 
     * @param snid SNID of service calling this method
     * @param email The account email.
     * @param listener SocialResponseListener upon error or completion
     */
    public void accountExists(SNID snid, String email,
            final SocialResponseListener<String> listener){

        // No session is needed. The reply's data string is handed back as is by
        // AccountExistsResponseHandler.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("email", email);
            executePublicDapiCall(snid, ACCOUNT_EXISTS, argList,new AccountExistsResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to check if account exists", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Retrieve player ids for the specified networkIds.
     * 
     * @param snid  SNID of service calling this method.
     * @param networkIds  List of network IDs
     * @param appIds List of application IDs
     * @param snids List of strings of networks
     * @param listener  Callback with String result.
     */
    public void getPlayerId(SNID snid, ArrayList<String> networkIds,
            ArrayList<String> appIds, ArrayList<String> snids,
            final SocialResponseListener<String> listener) {
        
        // Each list is optional and becomes a JSON array when present, and snids is sent under
        // validNetworkSnids. Passing all three as null sends an empty object.
        JSONObject argList   = new JSONObject();
        try {
            if (null != networkIds) {
                argList.put("networkIds", new JSONArray(networkIds));
            }
            if (null != appIds) {
                argList.put("appIds", new JSONArray(appIds));
            }
            if (null != snids) {
                argList.put("validNetworkSnids", new JSONArray(snids));
            }
            executeDapiCall(snid, PLAYER_ID_GET, argList, new PlayerIdGetResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Assigns a player id for a network ID.
     *
     * @param snid  SNID of service calling this method.
     * @param appId The app id the request is assigning a playerid for.
     * @param networkId The network id.
     * @param playerId The playerid to be assigned to the network id.
     * @param listener  Callback with Boolean result.
     */
    public void assignPlayerId(SNID snid, String appId, String networkId, String playerId,
            final SocialResponseListener<Boolean> listener) {

        // appId, networkId and playerId are always sent. The reply content is never read, because
        // PlayerIdBooleanResponseHandler reports true for any successful response.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("appId", appId);
            argList.put("networkId", networkId);
            argList.put("playerId", playerId);
            executeDapiCall(snid, PLAYER_ID_ASSIGN, argList, new PlayerIdBooleanResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Removes a player id
     *
     * @param snid  SNID of service calling this method.
     * @param appId The app id to which the playerid is currently linked.
     * @param playerId The playerid to be removed.
     * @param listener  Callback with Boolean result.
     */
    public void removePlayerId(SNID snid, String appId, String playerId,
            final SocialResponseListener<Boolean> listener) {

        // Sends only appId and playerId, through the snid session. Success is reported as true, as
        // for assignPlayerId.
        JSONObject argList   = new JSONObject();
        try {
            argList.put("appId", appId);
            argList.put("playerId", playerId);
            executeDapiCall(snid, PLAYER_ID_REMOVE, argList, new PlayerIdBooleanResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /*---------------- DAPI response handlers -------*/
    
    /**
     * DAPI response handler for a simple String response.
     */
    private class StringResponseHandler implements ResponseListener<DAPIResponse> {

        /**
         * The caller's callback, where every result and error for this one request ends up.
         */
        private final SocialResponseListener<String> mListener;
        /**
         * Code reported for every failure except errorId 600; each call in this class passes 403.
         */
        private final int mErrorCode;

        public StringResponseHandler(final SocialResponseListener<String> listener, final int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }

        /**
         * A response whose isSuccess is false is reported as onError with mErrorCode and the DAPI
         * call error text, so the caller sees the same code as for transport errors.
         */
        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse zyNetworkResponse) {
            if(zyNetworkResponse == null || !zyNetworkResponse.isSuccess()) {
                Log.e(TAG, "Dapi call request failed: "+zyNetworkResponse.getDapiCallError());
                mListener.onError(mErrorCode, zyNetworkResponse.getDapiCallError());
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: "+responseCode);
            Log.d(TAG, "onsuccess, content: "+zyNetworkResponse);

            String output = null;
            try {
                // getDataString reads the reply's data as a string and throws JSONException when
                // that is not possible.
                output = zyNetworkResponse.getDataString();
            } catch (JSONException e) {
                Log.e(TAG, "Cant get string value from response");
                return;
            }

            // The listener call is wrapped, so an exception from the caller's own
            // onRequestComplete becomes onError with mErrorCode and a fixed message instead of
            // propagating out of onSuccess.
            try {
                mListener.onRequestComplete(output);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onRequestComplete listener", e);
                mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
            }
        }

        /**
         * errorId 600 is forwarded unchanged, and any other id is replaced by mErrorCode while
         * errorMsg is kept. For example, errorId 500 with message m reaches the listener as (403,
         * m).
         */
        @Override
        public void onError(int errorId, String errorMsg, DAPIResponse zyNetworkResponse) {
            // When a response object came with the error, its call error text is added to the log
            // line.
            Log.e(TAG, "DAPI Error "+errorId+errorMsg+((zyNetworkResponse==null)?", content is null":zyNetworkResponse.getDapiCallError()));
            try {
                if (errorId == 600) {
                    mListener.onError(errorId, errorMsg);
                }
                else {
                    mListener.onError(mErrorCode, errorMsg);
                }
            } catch (Exception e) {
                // If the listener's onError itself throws, it is called once more with a fixed
                // message; a second throw propagates out of this method.
                Log.e(TAG, "Error notifying onError listener", e);
                mListener.onError(mErrorCode, "Error notifying onError listener");
            }
        }
    };
    
    /**
     * DAPI response handler for a simple boolean response.
     */
    private class BooleanResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<Boolean> mListener;
        private final int mErrorCode;

        public BooleanResponseHandler(final SocialResponseListener<Boolean> listener, final int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }

        /**
         * Same flow as StringResponseHandler.onSuccess, except that the data is read with
         * getDataBoolean and delivered as a boolean.
         */
        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse zyNetworkResponse) {
            if(zyNetworkResponse == null || !zyNetworkResponse.isSuccess()) {
                Log.e(TAG, "DAPI request failed: "+zyNetworkResponse.getDapiCallError());
                mListener.onError(mErrorCode, zyNetworkResponse.getDapiCallError());
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: "+responseCode);
            Log.d(TAG, "onsuccess, content: "+zyNetworkResponse);
            
            // The false starting value never reaches the listener: the method either overwrites it
            // or returns inside the catch.
            boolean output = false;
            try {
                output = zyNetworkResponse.getDataBoolean();
            } catch (JSONException e) {
                Log.e(TAG, "Cant get boolean value from response");
                return;
            }
            
            try {
                // A throwing listener is converted to onError with mErrorCode, as in
                // StringResponseHandler.
                mListener.onRequestComplete(output);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onRequestComplete listener", e);
                mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
            }
        }

        @Override
        public void onError(int errorId, String errorMsg, DAPIResponse zyNetworkResponse) {
            // Only the id and message are logged here, not the response's call error text.
            Log.e(TAG, "DAPI Error "+errorId+errorMsg);
            try {
                if (errorId == 600) {
                    mListener.onError(errorId, errorMsg);
                }
                else {
                    mListener.onError(mErrorCode, errorMsg);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
                mListener.onError(mErrorCode, "Error notifying onError listener");
            }
        }
    };
    
    /**
     * DAPI response handler for account.get.
     */
    private class AccountInfoResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<AuthAccountInfo> mListener;
        private final int mErrorCode;

        public AccountInfoResponseHandler(final SocialResponseListener<AuthAccountInfo> listener, final int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }

        /**
         * Builds one AuthAccountInfo from a data object. A failed call is reported with mErrorCode
         * and the call error text before any parsing starts.
         */
        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse zyNetworkResponse) {
            if(zyNetworkResponse == null || !zyNetworkResponse.isSuccess()) {
                Log.e(TAG, "Dapi call request failed: "+zyNetworkResponse.getDapiCallError());
                mListener.onError(mErrorCode, zyNetworkResponse.getDapiCallError());
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: "+responseCode);
            Log.d(TAG, "onsuccess, content: "+zyNetworkResponse);

            AuthAccountInfo info = null;
            try {
		// zid, username and gwfId use optString and verified uses optBoolean, so missing keys
		// become empty strings or false instead of throwing. Only getDataJSONObject and the emails
		// block can end the parse with a JSONException.
		JSONObject dataObject = zyNetworkResponse.getDataJSONObject();
                final String zid = dataObject.optString("zid");

		final String username = dataObject.optString("username");

		final String gwfId = dataObject.optString("gwfId");

		final boolean verified = dataObject.optBoolean("verified");
		String primaryEmailAddress = null;
                ArrayList<String> otherEmailAddresses = new ArrayList<String>();
		// emails is optional here. Without it, primaryEmailAddress stays null and
		// otherEmailAddresses stays empty.
		if (dataObject.has("emails")) {
                    // emails is an object keyed by address, and each value is an object that must
                    // hold a boolean primary. getBoolean throws JSONException if it is missing or
                    // not a boolean, which abandons the whole parse.
                    JSONObject emailObjects = dataObject.getJSONObject("emails");
                    Iterator<String> i = emailObjects.keys();
                    boolean foundPrimary = false;
                    while(i.hasNext()) {
                        final String key = i.next();
                        JSONObject value = emailObjects.getJSONObject(key);
                        final boolean isPrimary = value.getBoolean("primary");
                        // Each primary address overwrites the one before, so if several are
                        // primary the last in key order wins. Primary addresses are never added to
                        // the other list. For {a:{primary:false}, b:{primary:true}} the result is
                        // primary b, others [a].
                        if (isPrimary) {
                            primaryEmailAddress = key;
                            foundPrimary = true;
                        } else {
                            otherEmailAddresses.add(key);
                        }
                    }
                    // without a primary address, fall back to the first other one
                    if (!foundPrimary && otherEmailAddresses.size() > 0) {
                        // The chosen address is not removed from otherEmailAddresses, so for
                        // emails {a:{primary:false}} both the primary and the other list hold a.
                        primaryEmailAddress = otherEmailAddresses.get(0);
                    }
		}
                // The other addresses are set after construction, since the constructor takes only
                // the primary one.
                info = new AuthAccountInfo(zid, username, gwfId, verified, primaryEmailAddress);
                info.setOtherEmailAddresses(otherEmailAddresses);
            } catch (JSONException e) {
                Log.e(TAG, "Cant get data from response", e);
                return;
            }

            try {
                mListener.onRequestComplete(info);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onRequestComplete listener", e);
                mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
            }
        }

        /**
         * Unlike the other handlers, a non-600 error reports the response's call error text rather
         * than errorMsg. If no response came with the error, it reports the literal text
         * DAPIResponse is null.
         */
        @Override
        public void onError(int errorId, String errorMsg, DAPIResponse zyNetworkResponse) {
            try {
                if (errorId == 600) {
                    mListener.onError(errorId, errorMsg);
                }
                else {
                    String error = "DAPIResponse is null";
                    if (zyNetworkResponse != null) {
                        error = zyNetworkResponse.getDapiCallError();
                    }
                    Log.e(TAG, "DAPI Error "+errorId+errorMsg+error);
                    mListener.onError(mErrorCode, error);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
                mListener.onError(mErrorCode, "Error notifying onError listener");
            }
        }
    };

    /**
     * DAPI response handler for account.get with array request.
     */
    private class AccountInfoResponseListHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<ArrayList<AuthAccountInfo>> mListener;
        private final int mErrorCode;

        public AccountInfoResponseListHandler(final SocialResponseListener<ArrayList<AuthAccountInfo>> listener, final int errorCode) {

            mErrorCode = errorCode;
            mListener = listener;
        }

        /**
         * Turns an array reply into a list of AuthAccountInfo, one per array entry that parses.
         */
        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse zyNetworkResponse) {
            if(zyNetworkResponse == null || !zyNetworkResponse.isSuccess()) {
                Log.e(TAG, "Call failed: "+zyNetworkResponse.getDapiCallError());
                mListener.onError(mErrorCode, zyNetworkResponse.getDapiCallError());
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: "+responseCode);
            Log.d(TAG, "onsuccess, content: "+zyNetworkResponse);
            
            JSONArray list = null;
	    try {
                // If the reply's data is not an array, the listener gets mErrorCode and a fixed
                // message and nothing else happens.
                list = zyNetworkResponse.getDataJSONArray();
	    } catch (JSONException e) {
		Log.e(TAG, "Missing data element from DAPI response", e);
		mListener.onError(mErrorCode, "Missing data element from DAPI response");
		return;
	    }

            // The list is sized to the reply length, but entries that fail to parse are skipped,
            // so the result can be shorter than the zids asked for. Order follows the reply array.
            final ArrayList<AuthAccountInfo> accountInfoList = new ArrayList<AuthAccountInfo>(list.length());
            for (int index = 0; index < list.length(); index++) {
                try {
		    JSONObject dataObject = list.getJSONObject(index);
                    final String zid = dataObject.optString("zid");
                    final String username = dataObject.optString("username");
                    final String gwfId = dataObject.optString("gwfId");
                    final boolean verified = dataObject.optBoolean("verified");
                    String emailAddress = null;
            		// Here emails is required: an entry without it throws and is dropped, whereas
            		// the single-account handler treats emails as optional.
            		JSONObject emailObjects = dataObject.getJSONObject("emails");
            		Iterator<String> i = emailObjects.keys();
            		while(i.hasNext()) {
            		    final String key = i.next();
            		    JSONObject value = emailObjects.getJSONObject(key);
            		    final boolean isPrimary = value.getBoolean("primary");
            		    // The first primary in key order is taken and the loop stops. With no
            		    // primary the address stays null; there is no fallback address and no list
            		    // of other addresses.
            		    if (isPrimary) {
            			emailAddress = key;
            			break;
            		    }
            		}
            		
            		final AuthAccountInfo info = new AuthAccountInfo(zid, username, gwfId, verified, emailAddress);
        		accountInfoList.add(info);
		} catch (JSONException e) {
                    Log.e(TAG, "Missing fields in response from DAPI");
                }
            }

            // The list is delivered even when it is empty, for example when every entry failed to
            // parse.
            try {
                mListener.onRequestComplete(accountInfoList);
            } catch (Exception e) {
                // An exception from the listener is only logged; no onError follows in this
                // handler.
                Log.e(TAG, "Error notifying onRequestComplete listener", e);
            }
        }

        @Override
        public void onError(int errorId, String errorMsg, DAPIResponse zyNetworkResponse) {
            // Same id mapping as the other handlers: 600 passes through unchanged, and anything
            // else becomes mErrorCode with errorMsg.
            Log.e(TAG, "DAPI Error: "+errorMsg);
            try {
                if (errorId == 600) {
                    mListener.onError(errorId, errorMsg);
                }
                else {
                    mListener.onError(mErrorCode, errorMsg);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
        }
    };

    /**
     * DAPI response handler for account.createAndLogin.
     */
    private class AccountCreateAndLoginResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<AuthTokenInfo> mListener;
        private final int mErrorCode;

        public AccountCreateAndLoginResponseHandler(final SocialResponseListener<AuthTokenInfo> listener, final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        /**
         * Reads the token reply of account.createAndLogin. A failed call goes to mErrorCode with
         * the call error text.
         */
        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse zyNetworkResponse) {
            if(zyNetworkResponse == null || !zyNetworkResponse.isSuccess()) {
                Log.e(TAG, "Call failed: "+zyNetworkResponse.getDapiCallError());
                mListener.onError(mErrorCode, zyNetworkResponse.getDapiCallError());
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: "+responseCode);
            Log.d(TAG, "onsuccess, content: "+zyNetworkResponse);
            
            JSONObject dataObject = null;
            try {
                // data must be a JSON object; otherwise the listener gets mErrorCode and a fixed
                // message.
                dataObject = zyNetworkResponse.getDataJSONObject();
            } catch (JSONException e) {
		Log.e(TAG, "Missing data element from DAPI response");
		mListener.onError(mErrorCode, "Missing data element from DAPI response");
		return;
            }

            // Each field uses an opt getter, so missing values become false, 0 or an empty string
            // and are boxed for the five-value AuthTokenInfo constructor. For example, data
            // {zid:z, token:t} yields valid false, expires 0 and an empty gwfId.
            final Boolean valid = dataObject.optBoolean("valid");
            final Integer expires = dataObject.optInt("expires");
            final String zid = dataObject.optString("zid");
            final String gwfId = dataObject.optString("gwfId");
            final String token = dataObject.optString("token");
            
            final AuthTokenInfo info = new AuthTokenInfo(zid, gwfId, valid, expires, token);

            try {
                mListener.onRequestComplete(info);
            } catch (Exception e) {
                // An exception thrown by the listener is logged only; the caller gets no onError
                // for it.
                Log.e(TAG, "Error notifying onRequestComplete listener", e);
            }
        }

        @Override
        public void onError(int errorId, String errorMsg, DAPIResponse zyNetworkResponse) {
            Log.e(TAG, "DAPIError: "+errorMsg);
            try {
                if (errorId == 600) {
                    mListener.onError(errorId, errorMsg);
                }
                else {
                    mListener.onError(mErrorCode, errorMsg);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
        }
    };
    
    /**
     * DAPI response handler for account.create.
     */
    private class AccountCreateResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<AuthTokenInfo> mListener;
        private final int mErrorCode;

        public AccountCreateResponseHandler(final SocialResponseListener<AuthTokenInfo> listener, final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        /**
         * Parses exactly as AccountCreateAndLoginResponseHandler does: the five token fields from
         * data, with defaults for missing keys.
         */
        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse zyNetworkResponse) {
            if(zyNetworkResponse == null || !zyNetworkResponse.isSuccess()) {
                Log.e(TAG, "Call failed: "+zyNetworkResponse.getDapiCallError());
                mListener.onError(mErrorCode, zyNetworkResponse.getDapiCallError());
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: "+responseCode);
            Log.d(TAG, "onsuccess, content: "+zyNetworkResponse);
            
            JSONObject dataObject = null;
            try {
                dataObject = zyNetworkResponse.getDataJSONObject();
            } catch (JSONException e) {
		Log.e(TAG, "Missing data element from DAPI response");
		mListener.onError(mErrorCode, "Missing data element from DAPI response");
		return;
            }

            final Boolean valid = dataObject.optBoolean("valid");
            final Integer expires = dataObject.optInt("expires");
            final String zid = dataObject.optString("zid");
            final String gwfId = dataObject.optString("gwfId");
            final String token = dataObject.optString("token");
            
            final AuthTokenInfo info = new AuthTokenInfo(zid, gwfId, valid, expires, token);

            try {
                mListener.onRequestComplete(info);
            } catch (Exception e) {
                // As in the createAndLogin handler, a throwing listener is only logged.
                Log.e(TAG, "Error notifying listener", e);
            }
        }

        @Override
        public void onError(int errorId, String errorMsg, DAPIResponse zyNetworkResponse) {
            // Only a fixed marker is logged here; the id and message still reach the listener
            // through the mapping below.
            Log.e(TAG, "DAPIError ");
            try {
                if (errorId == 600) {
                    mListener.onError(errorId, errorMsg);
                }
                else {
                    mListener.onError(mErrorCode, errorMsg);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
        }
    };
    
    /**
     * DAPI response handler for accountExists.
     */
    private class AccountExistsResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<String> mListener;
        private final int mErrorCode;

        public AccountExistsResponseHandler(final SocialResponseListener<String> listener, final int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse zyNetworkResponse) {
            if(zyNetworkResponse == null || !zyNetworkResponse.isSuccess()) {
                Log.e(TAG, "DAPI request failed: "+zyNetworkResponse.getDapiCallError());
                mListener.onError(mErrorCode, zyNetworkResponse.getDapiCallError());
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: "+responseCode);
            Log.d(TAG, "onsuccess, content: "+zyNetworkResponse);
            
            // getData is called outside any try block, so it cannot throw a checked JSONException.
            // Its string goes to the caller unchanged.
            final String result = zyNetworkResponse.getData();
            
            try {
                // A throwing listener becomes onError with mErrorCode and a fixed message, as in
                // StringResponseHandler.
                mListener.onRequestComplete(result);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onRequestComplete listener", e);
                mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
            }
        }

        /**
         * errorId 600 is forwarded as is, and every other id becomes mErrorCode with errorMsg
         * kept.
         */
        @Override
        public void onError(int errorId, String errorMsg, DAPIResponse zyNetworkResponse) {
            Log.e(TAG, "DAPI Error "+errorId+errorMsg);
            try {
                if (errorId == 600) {
                    mListener.onError(errorId, errorMsg);
                }
                else {
                    mListener.onError(mErrorCode, errorMsg);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
                mListener.onError(mErrorCode, "Error notifying onError listener");
            }
        }
    };
    
    /**
     * DAPI response handler for canMigrateWithFB.
     */
    private class CanMigrateWithFBResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<AuthAccountInfo> mListener;
        private final int mErrorCode;

        public CanMigrateWithFBResponseHandler(final SocialResponseListener<AuthAccountInfo> listener, final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse zyNetworkResponse) {
            // A null response is reported with mErrorCode and a fixed message before the response
            // is used for anything.
            if(zyNetworkResponse == null) {
                Log.e(TAG, "Call failed, content is null");
                mListener.onError(mErrorCode, "Call failed, content is null");
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: "+responseCode);
            Log.d(TAG, "onsuccess, content: "+zyNetworkResponse);
            
            // A failed call is not mapped to mErrorCode. The error object of the first entry in
            // getCalls is sent as JSON text with code 405, which lets the caller tell a failure
            // reported by the service (405) from a transport or parse failure (403 or 600).
            if (!zyNetworkResponse.isSuccess()) {
                //need to extract error data from response now
                try{
                    JSONArray errorArray = zyNetworkResponse.getCalls();
                    // Only the first call's error is read. A missing calls array, an empty array
                    // or a missing error key falls back to mErrorCode with a fixed message.
                    JSONObject responseObject = errorArray.getJSONObject(0);
                    final JSONObject dataObject = responseObject.getJSONObject("error");
                    mListener.onError(405, dataObject.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "Missing error element from DAPI response");
                    mListener.onError(mErrorCode, "Missing data element from DAPI response");
                    return;
                }
                return;
            }
            
            
            JSONObject dataObject = null;
            try {
                dataObject = zyNetworkResponse.getDataJSONObject();
            } catch (JSONException e) {
		Log.e(TAG, "Missing data element from DAPI response");
		mListener.onError(mErrorCode, "Missing data element from DAPI response");
		return;
            }
            
            // Only username and email are read. The AuthAccountInfo is built with a null argument
            // and filled through setters, so fields such as zid keep whatever that constructor
            // gives them.
            final String username = dataObject.optString("username");
            final String emailAddress = dataObject.optString("email");
            
            final AuthAccountInfo info = new AuthAccountInfo(null);
            info.setUsername(username);
            info.setEmailAddress(emailAddress);

            try {
                mListener.onRequestComplete(info);
            } catch (Exception e) {
                // A throwing listener is only logged here.
                Log.e(TAG, "Error notifying onRequestComplete listener", e);
            }
        }

        @Override
        public void onError(int errorId, String errorMsg, DAPIResponse zyNetworkResponse) {
            Log.e(TAG, "DAPIError ");
            try {
                // 600 passes through unchanged, and any other id becomes mErrorCode.
                if (errorId == 600) {
                    mListener.onError(errorId, errorMsg);
                }
                else {
                    mListener.onError(mErrorCode, errorMsg);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
        }
    };
    
    /**
     * DAPI response handler for getOrMigrateWithFB.
     */
    private class GetOrMigrateWithFBAccountResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<AuthAccountInfo> mListener;
        private final int mErrorCode;

        public GetOrMigrateWithFBAccountResponseHandler(final SocialResponseListener<AuthAccountInfo> listener, final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        /**
         * Errors are handled as in CanMigrateWithFBResponseHandler: failures reported by the
         * service come back as 405 with the first call's error JSON, and parse problems as
         * mErrorCode.
         */
        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse zyNetworkResponse) {
            if(zyNetworkResponse == null) {
                Log.e(TAG, "Call failed, content is null");
                mListener.onError(mErrorCode, "Call failed, content is null");
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: "+responseCode);
            Log.d(TAG, "onsuccess, content: "+zyNetworkResponse);
            
            if (!zyNetworkResponse.isSuccess()) {
                //need to extract error data from response now
                try{
                    JSONArray errorArray = zyNetworkResponse.getCalls();
                    JSONObject responseObject = errorArray.getJSONObject(0);
                    JSONObject dataObject = responseObject.getJSONObject("error");
                    // Only the error object of the first call is forwarded; other entries in
                    // getCalls are not read.
                    mListener.onError(405, dataObject.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "Missing error element from DAPI response");
                    mListener.onError(mErrorCode, "Missing data element from DAPI response");
                    return;
                }
                return;
            }
            
            
            JSONObject dataObject = null;
            try {
                dataObject = zyNetworkResponse.getDataJSONObject();
            } catch (JSONException e) {
		Log.e(TAG, "Missing data element from DAPI response");
		mListener.onError(mErrorCode, "Missing data element from DAPI response");
		return;
            }
            
            // zid, email and username come from data. gwfId is passed as null, and verified is
            // always false whatever the reply holds.
            final String zid = dataObject.optString("zid");
            final String emailAddress = dataObject.optString("email");
            final String username = dataObject.optString("username");
            final boolean verified = false;
            
            final AuthAccountInfo info = new AuthAccountInfo(zid, username, null, verified, emailAddress);

            try {
                mListener.onRequestComplete(info);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onRequestComplete listener", e);
            }
        }

        @Override
        public void onError(int errorId, String errorMsg, DAPIResponse zyNetworkResponse) {
            Log.e(TAG, "DAPIError ");
            try {
                if (errorId == 600) {
                    mListener.onError(errorId, errorMsg);
                }
                else {
                    mListener.onError(mErrorCode, errorMsg);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
        }
    };
    
    /**
     * DAPI response handler for GetOrMigrateAccountAndLogin.
     */
    private class GetOrMigrateAccountAndLoginResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<AuthTokenInfo> mListener;
        private final int mErrorCode;

        public GetOrMigrateAccountAndLoginResponseHandler(final SocialResponseListener<AuthTokenInfo> listener, final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        /**
         * Combines the 405 failure path of the migration handlers with the five-field token
         * parsing of the account creation handlers.
         */
        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse zyNetworkResponse) {
            if(zyNetworkResponse == null) {
                Log.e(TAG, "Call failed, content is null");
                mListener.onError(mErrorCode, "Call failed, content is null");
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: "+responseCode);
            Log.d(TAG, "onsuccess, content: "+zyNetworkResponse);

            if (!zyNetworkResponse.isSuccess()) {
                //need to extract error data from response now
                try{
                    JSONArray errorArray = zyNetworkResponse.getCalls();
                    JSONObject responseObject = errorArray.getJSONObject(0);
                    JSONObject dataObject = responseObject.getJSONObject("error");
                    // The first call's error object goes to the caller as JSON text under code
                    // 405.
                    mListener.onError(405, dataObject.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "Missing error element from DAPI response");
                    mListener.onError(mErrorCode, "Missing data element from DAPI response");
                    return;
                }
                return;
            }
            
            
            JSONObject dataObject = null;
            try {
                dataObject = zyNetworkResponse.getDataJSONObject();
            } catch (JSONException e) {
		Log.e(TAG, "Missing data element from DAPI response");
		mListener.onError(mErrorCode, "Missing data element from DAPI response");
		return;
            }

            // The same five token fields as the creation handlers; missing keys become false, 0 or
            // an empty string.
            final Boolean valid = dataObject.optBoolean("valid");
            final Integer expires = dataObject.optInt("expires");
            final String zid = dataObject.optString("zid");
            final String gwfId = dataObject.optString("gwfId");
            final String token = dataObject.optString("token");
            
            final AuthTokenInfo info = new AuthTokenInfo(zid, gwfId, valid, expires, token);

            try {
                mListener.onRequestComplete(info);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onRequestComplete listener", e);
            }
        }

        @Override
        public void onError(int errorId, String errorMsg, DAPIResponse zyNetworkResponse) {
            // As in the other handlers, 600 passes through and anything else becomes mErrorCode
            // with errorMsg.
            Log.e(TAG, "DAPIError ");
            try {
                if (errorId == 600) {
                    mListener.onError(errorId, errorMsg);
                }
                else {
                    mListener.onError(mErrorCode, errorMsg);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
        }
    };
    
    /**
     * DAPI response handler for getGwfToken.
     */
    private class GetGwfTokenResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<GwfTokenInfo> mListener;
        private final int mErrorCode;

        public GetGwfTokenResponseHandler(final SocialResponseListener<GwfTokenInfo> listener, final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse zyNetworkResponse) {
            if(zyNetworkResponse == null) {
                Log.e(TAG, "Call failed, content is null");
                mListener.onError(mErrorCode, "Call failed, content is null");
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: "+responseCode);
            Log.d(TAG, "onsuccess, content: "+zyNetworkResponse);
            // Success and failure branch here instead of returning early. A failed call goes to
            // mErrorCode with the call error text; there is no 405 path as in the migration
            // handlers.
            if(zyNetworkResponse.isSuccess()) {
                JSONObject dataObject = null;
                try {
                    dataObject = zyNetworkResponse.getDataJSONObject();
                } catch (JSONException e) {
                    Log.e(TAG, "Missing data element from DAPI response");
                    mListener.onError(mErrorCode, "Missing data element from DAPI response");
                    return;
                }

                // Four fields are read with optString, so missing ones become empty strings. The
                // GwfTokenInfo constructor's second argument is passed as null.
                final String gwfToken = dataObject.optString("gwfToken");
                final String gwfTokenName = dataObject.optString("gwfTokenName");
                final String username = dataObject.optString("username");
                final String gwfId = dataObject.optString("gwfId");
                final GwfTokenInfo info = new GwfTokenInfo(gwfId, null, username, gwfToken, gwfTokenName);

                try {
                    mListener.onRequestComplete(info);
                } catch (Exception e) {
                    // A throwing listener is only logged here.
                    Log.e(TAG, "Error notifying onRequestComplete listener", e);
                }

            }
            else {
                mListener.onError(mErrorCode, zyNetworkResponse.getDapiCallError());
            }
            
        }

        @Override
        public void onError(int errorId, String errorMsg, DAPIResponse zyNetworkResponse) {
            Log.e(TAG, "DAPIError: "+errorMsg);
            try {
                if (errorId == 600) {
                    mListener.onError(errorId, errorMsg);
                }
                else {
                    mListener.onError(mErrorCode, errorMsg);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
        }
    };
    
    /**
     * DAPI response handler for account.getOrMigrateFromGWFAndLogin.
     */
    private class GWFHoistedAccountCreateAndLoginResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<AuthTokenInfo> mListener;
        private final int mErrorCode;

        public GWFHoistedAccountCreateAndLoginResponseHandler(final SocialResponseListener<AuthTokenInfo> listener, final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse zyNetworkResponse) {
            if(zyNetworkResponse == null) {
                Log.e(TAG, "Call failed, content is null");
                mListener.onError(mErrorCode, "Call failed, content is null");
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: "+responseCode);
            Log.d(TAG, "onsuccess, content: "+zyNetworkResponse);

            // On success, the reply fills the seven-value AuthTokenInfo. On failure, the call
            // error and its data are joined into one message.
            if (zyNetworkResponse.isSuccess()) {
                JSONObject dataObject = null;
                try {
                    dataObject = zyNetworkResponse.getDataJSONObject();
                } catch (JSONException e) {
                    Log.e(TAG, "Missing data element from DAPI response");
                    mListener.onError(mErrorCode, "Missing data element from DAPI response");
                    return;
                }

                // Seven fields feed the seven-argument AuthTokenInfo constructor; username is read
                // into userId and passed second. Missing numbers become 0 and missing booleans
                // false; for example, data without masterExpires gives masterExpires 0.
                final String masterToken = dataObject.optString("masterToken");
                final Integer masterExpires = dataObject.optInt("masterExpires");
                final String zid = dataObject.optString("zid");
                final String token = dataObject.optString("token");
                final Integer expires = dataObject.optInt("expires");
                final Boolean verified = dataObject.optBoolean("verified");
                final String userId = dataObject.optString("username");

                final AuthTokenInfo info = new AuthTokenInfo(zid, userId, verified, masterToken, masterExpires, token, expires);

                try {
                    mListener.onRequestComplete(info);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying onRequestComplete listener", e);
                }
            }
            else {
                // The failure path reads calls[0].error.data. A missing step at any level gives
                // mErrorCode and a fixed message instead.
                JSONObject dataObject = null;
                try {
                    JSONArray errorArray = zyNetworkResponse.getCalls();
                    JSONObject responseObject = errorArray.getJSONObject(0);
                    dataObject = responseObject.getJSONObject("error");
                    dataObject = dataObject.getJSONObject("data");
                } catch (JSONException e) {
                    Log.e(TAG, "Missing error element from DAPI response");
                    mListener.onError(mErrorCode, "Missing data element from DAPI response");
                    return;
                }
                // The listener receives mErrorCode and one string: the call error text, a #
                // separator, then the data object's JSON. For example, error text E with data
                // {"k":1} becomes E#{"k":1}.
                mListener.onError(mErrorCode, zyNetworkResponse.getDapiCallError()+"#"+dataObject.toString());
            }
        }

        @Override
        public void onError(int errorId, String errorMsg, DAPIResponse zyNetworkResponse) {
            // 600 is forwarded as is, and every other id is sent as mErrorCode with errorMsg.
            Log.e(TAG, "DAPIError: "+errorMsg);
            try {
                if (errorId == 600) {
                    mListener.onError(errorId, errorMsg);
                }
                else {
                    mListener.onError(mErrorCode, errorMsg);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
        }
    };
    
    /**
     * DAPI response handler for playerIdGet.
     */
    private class PlayerIdGetResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<String> mListener;
        private final int mErrorCode;

        public PlayerIdGetResponseHandler(final SocialResponseListener<String> listener, final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse zyNetworkResponse) {
            // A failed call is reported with mErrorCode and the call error text before the data
            // path is read.
            if(zyNetworkResponse == null || !zyNetworkResponse.isSuccess()) {
                Log.e(TAG, "Dapi call request failed: "+zyNetworkResponse.getDapiCallError());
                mListener.onError(mErrorCode, zyNetworkResponse.getDapiCallError());
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: "+responseCode);
            Log.d(TAG, "onsuccess, content: "+zyNetworkResponse);

            String output = null;
            try {
                // Path read: data.list[0].playerIds. The get getters throw JSONException for a
                // missing step, which is reported to the listener.
                final JSONObject playerIds = zyNetworkResponse.getDataJSONObject().getJSONArray("list").getJSONObject(0).getJSONObject("playerIds");
                // The caller gets the JSON text of the whole playerIds object rather than single
                // values, and has to parse it again to read individual ids.
                output = playerIds.toString();
            } catch (JSONException e) {
                Log.e(TAG, "Cant get string value from response");
                mListener.onError(mErrorCode, "Cant get string value from response");
                return;
            }

            try {
                // A throwing listener becomes onError with mErrorCode and a fixed message.
                mListener.onRequestComplete(output);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onRequestComplete listener", e);
                mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
            }
        }

        @Override
        public void onError(int errorId, String errorMsg, DAPIResponse zyNetworkResponse) {
            // The same id mapping as the other handlers: 600 passes through, and anything else
            // becomes mErrorCode.
            Log.e(TAG, "DAPIError: "+errorMsg);
            try {
                if (errorId == 600) {
                    mListener.onError(errorId, errorMsg);
                }
                else {
                    mListener.onError(mErrorCode, errorMsg);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
        }
    };
    
    /**
     * DAPI response handler for player id assign/remove; reports true on success.
     */
    private class PlayerIdBooleanResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<Boolean> mListener;
        private final int mErrorCode;

        public PlayerIdBooleanResponseHandler(final SocialResponseListener<Boolean> listener, final int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse zyNetworkResponse) {
            // A failed call goes to onError with mErrorCode and the call error text, so a failure
            // never reaches the caller as false.
            if(zyNetworkResponse == null || !zyNetworkResponse.isSuccess()) {
                Log.e(TAG, "DAPI request failed: "+zyNetworkResponse.getDapiCallError());
                mListener.onError(mErrorCode, zyNetworkResponse.getDapiCallError());
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: "+responseCode);
            Log.d(TAG, "onsuccess, content: "+zyNetworkResponse);
            
            try {
                // No data is read: any response with isSuccess true yields true, and every failure
                // goes through onError, so the listener never receives false.
                mListener.onRequestComplete(true);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onRequestComplete listener", e);
                mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
            }
        }

        @Override
        public void onError(int errorId, String errorMsg, DAPIResponse zyNetworkResponse) {
            // errorId 600 is forwarded as is, and every other id becomes mErrorCode; a listener
            // that throws is called once more with a fixed message.
            Log.e(TAG, "DAPI Error "+errorId+errorMsg);
            try {
                if (errorId == 600) {
                    mListener.onError(errorId, errorMsg);
                }
                else {
                    mListener.onError(mErrorCode, errorMsg);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
                mListener.onError(mErrorCode, "Error notifying onError listener");
            }
        }
    };
}
