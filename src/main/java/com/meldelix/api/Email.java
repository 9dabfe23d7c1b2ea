/*
 * Calls the DAPI email-contact actions (get, add, remove) and the send-email action on behalf of a
 * signed-in social network session. One lazily created instance keeps the application context.
 * Each public method checks its inputs and throws `InvalidParameterException` before any request
 * is made. It then builds a JSON argument object and hands it to `executeDapiCall`, which looks up
 * the `UserSession` for the snid and sends a `DAPIRequest` carrying that session's credentials
 * through `ConnectionManager`. Contact calls are answered by `EmailResponseHandler`, which parses
 * the data into an `EmailResponse` wrapping a `UserEmail`. `sendEmail` is answered by
 * `SendEmailResponseHandler`, which passes the raw data on. A failure while building the JSON
 * reaches the listener as 429, and a server-side failure as -1.
 */
package com.meldelix.api;

import android.content.Context;
import android.text.TextUtils;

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

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Email {
    private static final String TAG = Email.class.getSimpleName();

    // The one and only Email instance
    private static Email sEmail = null;

    private final Context mContext;

    // DAPI Parameters
    private static final String PARAM_MESSAGE_TYPE = "messageType";

    private static final String PARAM_MESSAGE_BODY = "messageBody";

    private static final String PARAM_RECEIVER = "receiver";

    private static final String PARAM_SENDER = "sender";

    /**
     * The four `PARAM_EMAIL_*` constants are DAPI action names passed to `executeDapiCall`, not
     * JSON keys.
     */
    private static final String PARAM_EMAIL_GET = "email.getContact";

    private static final String PARAM_EMAIL_ADD = "email.addContact";

    private static final String PARAM_EMAIL_REMOVE = "email.removeContact";

    private static final String PARAM_EMAIL_SEND = "email.send";

    private static final String PARAM_SNID = "snid";

    private static final String PARAM_ZID = "zid";

    private static final String PARAM_EMAIL = "email";

    /**
     * `userEmail` and `status` below are keys read from the response data, not sent.
     */
    private static final String PARAM_USER_EMAIL = "userEmail";

    private static final String PARAM_GAMEID = "game_id";

    private static final String PARAM_STATUS = "status";

    private static final String PARAM_VARS = "vars";

    /**
     * Because the method is synchronized, concurrent first calls create only one instance. The
     * context is only read when the instance is first created, and only its application context is
     * kept.
     */
    public static synchronized Email getSharedInstance(final Context context) {
        // Create a new instance if this is the first gets
        if (sEmail == null) {
            sEmail = new Email(context.getApplicationContext());
        }

        return sEmail;
    }

    private Email(final Context context) {
        mContext = context;
    }

    private void executeDapiCall(final SNID snid, final String action, final JSONObject argumentList,
            final ResponseListener<DAPIResponse> listener) throws InvalidParameterException, IllegalStateException {

        // With no session for `snid`, this throws `InvalidParameterException`, and none of the
        // public methods catch it, so it reaches their caller.
        final UserSession userSession = UserSessionManager.getInstance(mContext).getSession(snid);
        if (userSession == null) {
            throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);
        }

        Log.d(TAG, argumentList.toString());
        Log.d(TAG, action);
        // The request carries the session's app id, the snid, the DAPI token and the DAPI user.
        final DAPIRequest request = new DAPIRequest(UserSession.sDapiUrl, action,
                argumentList.toString(), userSession.mAppId, snid, userSession.getDapiToken(),
                userSession.getDapiUser(), listener);
        // `ConnectionManager` is initialised with the stored context before each request.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    public void addContact(final SNID snid, final String zid, final String gameId, final String email,
            final SocialResponseListener<EmailResponse> listener) throws InvalidParameterException {

        // A null or empty zid is rejected here, before the listener check.
        if ((zid == null) || (zid.length() < 1)) {
            throw new InvalidParameterException("Invalid zid");
        }

        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        } else {

            final JSONObject argList = new JSONObject();

            try {
                // `JSONObject.put` with a null value removes the key, so a null email or game id
                // is left out of the arguments.
                argList.put(PARAM_EMAIL, email);
                argList.put(PARAM_GAMEID, gameId);

                // Execute the DAPI request
                executeDapiCall(snid, PARAM_EMAIL_ADD, argList,
                        new EmailResponseHandler(listener, -1));
            } catch (final JSONException e) {
                Log.e(TAG, "Unable to create addContactRequest", e);

                // Callback to the client with the exception
                listener.onError(429, e.getMessage());
            }

        }
    }

    public void getContact(final SNID snid, final String zid, final SocialResponseListener<EmailResponse> listener)
            throws InvalidParameterException {

        // Only the listener is checked; `zid` is sent as given, and a null zid leaves the key out.
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        } else {

            final JSONObject argList = new JSONObject();

            try {
                argList.put(PARAM_ZID, zid);

                // Execute the DAPI request
                executeDapiCall(snid, PARAM_EMAIL_GET, argList,
                        new EmailResponseHandler(listener, -1));
            } catch (final JSONException e) {
                Log.e(TAG, "Unable to create getContactRequest", e);

                // Callback to the client with the exception
                listener.onError(429, e.getMessage());
            }

        }
    }

    /**
     * Only the email is sent; the contact is removed from the session that `snid` selects.
     */
    public void removeContact(final SNID snid, final String email,
            final SocialResponseListener<EmailResponse> listener) throws InvalidParameterException {

        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        } else {

            final JSONObject argList = new JSONObject();

            try {
                argList.put(PARAM_EMAIL, email);

                // Execute the DAPI request
                executeDapiCall(snid, PARAM_EMAIL_REMOVE, argList,
                        new EmailResponseHandler(listener, -1));
            } catch (final JSONException e) {
                Log.e(TAG, "Unable to create addContactRequest", e);

                // Callback to the client with the exception
                listener.onError(429, e.getMessage());
            }

        }
    }

    public void sendEmail(final SNID senderSnid, final String senderZid, final String messageType,
            final JSONObject messageBody, final String receiverSnid, final String receiverZid,
            final SocialResponseListener<String> listener) throws InvalidParameterException {

        // `TextUtils.isEmpty` rejects both null and "". The three string checks run before the
        // listener check, while `senderSnid` is not checked; a null `senderSnid` would throw
        // `NullPointerException` at `toString` below, and that exception is not caught.
        if (TextUtils.isEmpty(senderZid)) {
            throw new InvalidParameterException("Invalid sender zid");
        }

        if (TextUtils.isEmpty(receiverZid)) {
            throw new InvalidParameterException("Invalid receiver zid");
        }

        if (TextUtils.isEmpty(receiverSnid)) {
            throw new InvalidParameterException("Invalid receiver snid");
        }

        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        } else {
            try {
                final JSONObject receiverJSON = new JSONObject();
                receiverJSON.put(PARAM_ZID, receiverZid);
                receiverJSON.put(PARAM_SNID, receiverSnid);

                final JSONObject senderJSON = new JSONObject();
                senderJSON.put(PARAM_ZID, senderZid);
                // The sender's snid is an enum turned into its string form, while the receiver's
                // snid is already a string.
                senderJSON.put(PARAM_SNID, senderSnid.toString());

                final JSONObject messageBodyJSON = new JSONObject();
                // When `messageBody` is null, an empty `messageBody` object is still sent.
                // Otherwise the body is nested, for example `{"messageBody":{"vars":{...}}}`.
                if (messageBody != null) {
                    messageBodyJSON.put(PARAM_VARS, messageBody);
                }

                // The final arguments look like
                // `{"sender":{"zid":…,"snid":…},"receiver":{"zid":…,"snid":…},"messageBody":{…},"messageType":…}`.
                final JSONObject argList = new JSONObject();
                argList.put(PARAM_SENDER, senderJSON);
                argList.put(PARAM_RECEIVER, receiverJSON);
                argList.put(PARAM_MESSAGE_BODY, messageBodyJSON);
                argList.put(PARAM_MESSAGE_TYPE, messageType);

                // The sender's snid picks the session, so the request is sent with the sender's
                // credentials.
                executeDapiCall(senderSnid, PARAM_EMAIL_SEND, argList,
                        new SendEmailResponseHandler(listener, -1));
            } catch (final JSONException e) {
                Log.e(TAG, "Unable to create send email request", e);

                // Callback to the client with the exception
                listener.onError(429, e.getMessage());
            }

        }
    }

    /**
     * Holds one `UserEmail`, which `EmailResponseHandler` sets before passing the response on.
     * `toString` throws `NullPointerException` if no email has been set.
     */
    public class EmailResponse {

        public UserEmail mEmail = null;

        public void setUserEmail(final UserEmail email) {
            mEmail = email;
        }

        public UserEmail getUserEmail() {
            return mEmail;
        }

        @Override
        public String toString() {
            return mEmail.toString();
        }

    }

    /**
     * `EmailResponseHandler` stores the status as the string "true" or "false".
     */
    public class UserEmail {
        private final String mUserEmail;

        private final String mStatus;

        public UserEmail(final String userEmail, final String status) {
            mUserEmail = userEmail;
            mStatus = status;
        }

        public String getUserEmail() {
            return mUserEmail;
        }

        public String getStatus() {
            return mStatus;
        }

        @Override
        public String toString() {
            final StringBuffer out = new StringBuffer();

            // For example, the email x with status "true" gives "userEmail=x,status=true," with a
            // trailing comma.
            out.append("userEmail=").append(mUserEmail).append(',');
            out.append("status=").append(mStatus).append(',');

            return out.toString();
        }
    }

    /**
     * Handles the email contact DAPI response from the server
     */
    private class EmailResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<EmailResponse> mListener;

        private final int mErrorCode;

        public EmailResponseHandler(final SocialResponseListener<EmailResponse> listener, final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(final int statusCode, final Header[] headers, final DAPIResponse content) {
            if (content != null && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + content);

                JSONObject data;
                try {
                    // If the data element is not a JSON object, the listener gets `onError` and no
                    // `EmailResponse` is built.
                    data = content.getDataJSONObject();
                } catch (final JSONException e) {
                    Log.e(TAG, "Invalid data element from DAPI response");
                    mListener.onError(mErrorCode, "Email request failed");
                    return;
                }

                final EmailResponse responseResult = new EmailResponse();
                // A missing `userEmail` key gives null, and a missing `status` gives "false", from
                // `optBoolean`'s default.
                final UserEmail email = new UserEmail(data.optString(PARAM_USER_EMAIL, null),
                        Boolean.toString(data.optBoolean(PARAM_STATUS, false)));

                responseResult.setUserEmail(email);

                // An exception thrown by the listener is only logged; no `onError` follows, unlike
                // in the Coppa handler.
                try {
                    // Notify the listener of the results
                    mListener.onRequestComplete(responseResult);
                } catch (final Exception e) {
                    Log.e(TAG, "Error notifying listener of the response", e);
                }
            } else { // DAPI request failed
                // The server's message is only logged; the listener gets a fixed text with
                // `mErrorCode`.
                Log.e(TAG, "DAPI Email call request failed: " + (content != null ? content.getMsg() : null));
                // Callback error
                mListener.onError(mErrorCode, "Email request failed - content null or result is failure");
            }

        }

        @Override
        public void onError(final int statusCode, final String error, final DAPIResponse content) {
            // The status code and response are dropped; only the error string is forwarded, with
            // `mErrorCode` (-1 from every caller).
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            try {
                // Notify the listener of the Error
                mListener.onError(mErrorCode, error);
            } catch (final Exception e) {
                Log.e(TAG, "Error notifying listener of Neighbor response", e);
            }
        }
    }

    /**
     * Handles the send email DAPI response from the server
     */
    private class SendEmailResponseHandler implements ResponseListener<DAPIResponse> {

        /**
         * Passes the response data on to the listener as an unparsed String.
         */
        private final SocialResponseListener<String> mListener;

        private final int mErrorCode;

        public SendEmailResponseHandler(final SocialResponseListener<String> listener, final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(final int statusCode, final Header[] headers, final DAPIResponse content) {
            if (content != null && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + content);
                try {
                    // Notify the listener of the results
                    mListener.onRequestComplete(content.getData());
                } catch (final Exception e) {
                    Log.e(TAG, "Error notifying listener of the response", e);
                }
            } else { // DAPI request failed
                Log.e(TAG, "DAPI Send Email call request failed: " + (content != null ? content.getMsg() : null));
                // Callback error
                mListener.onError(mErrorCode, "Send Email request failed - content null or result is failure");
            }

        }

        @Override
        public void onError(final int statusCode, final String error, final DAPIResponse content) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            try {
                // Notify the listener of the Error
                mListener.onError(mErrorCode, error);
            } catch (final Exception e) {
                Log.e(TAG, "Error notifying listener of Neighbor response", e);
            }
        }
    }
}
