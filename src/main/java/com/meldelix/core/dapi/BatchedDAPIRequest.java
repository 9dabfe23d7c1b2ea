/*
 * Combines several DAPI requests into one HTTP request and, after it runs, splits the batched
 * response back into one response per call. The constructors fill the params map with the
 * credentials that encodePayload later reads back, and they set mType, which picks the encoding
 * branch. Member requests must be added with addRequest before the payload is encoded, because
 * their encoded calls form the JSON array that is sent. onPostExecute first drops each member's
 * tracking id through ConnectionManager, then hands every call result to the listener on its own.
 */
package com.meldelix.core.dapi;

import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatchedDAPIRequest extends DAPIRequest
{
    private static final String TAG = BatchedDAPIRequest.class.getSimpleName();
    private static final long serialVersionUID = 73748531731703561L;

    /**
     * Member requests in the order they were added, which is also the order of their calls in the
     * payload; it stays null until the first addRequest.
     */
    private List<DAPIRequest> mRequests;

    /**
     * Constructor for app authorized batch requests
     */
    public BatchedDAPIRequest(String url, String appId, SocialUtil.SNID snid, String secret, ResponseListener<DAPIResponse> listener)
    {
        this(url, listener);
        // These keys are read back by encodePayload in the APP_AUTH branch, so the names must
        // match there.
        getParams().put("secret", secret);
        getParams().put("ai", appId);
        getParams().put("sn", snid.toString());
        // APP_AUTH makes encodePayload sign the calls with the app id, network id and secret
        // rather than a session.
        mType = DAPIType.APP_AUTH;
    }

    /**
     * Constructor for user authorized batch request
     */
    public BatchedDAPIRequest(String url, String appId, SocialUtil.SNID snid, String session, String user, ResponseListener<DAPIResponse> listener)
    {
        this(url, listener);
        // Only "session" is read by encodePayload in the USER_AUTH branch; "user" is stored
        // alongside it.
        getParams().put("session", session);
        getParams().put("user", user);
        getParams().put("ai", appId);
        getParams().put("sn", snid.toString());
        mType = DAPIType.USER_AUTH;
    }

    /**
     * Shared setup for both public constructors; a null listener is simply not passed to
     * setListener.
     */
    private BatchedDAPIRequest(String url, ResponseListener<DAPIResponse> listener)
    {
        super(url);
        if (listener != null)
        {
            setListener(listener);
        }
    }

    /**
     * Lazily creates the list, then appends; adding the same request twice puts its call into the
     * payload twice.
     */
    public void addRequest(DAPIRequest request)
    {
        if (mRequests == null)
        {
            mRequests = new ArrayList<DAPIRequest>();
        }
        mRequests.add(request);
    }

    /**
     * Builds the JSON array from each member's getEncodedCall, then encodes it for the auth type.
     * It returns null when no request was added, when the type is neither auth kind, or when any
     * step throws, since the exception is logged and not rethrown.
     */
    @Override
    protected String encodePayload()
    {
        Log.d(TAG, "encoding payload in batched mode");
        String p = null;
        if (mRequests != null)
        {
            try
            {
                JSONArray calls = new JSONArray();
                for (DAPIRequest request : mRequests)
                {
                    calls.put(request.getEncodedCall());
                }
                // The branch decides which DAPIEncoder overload is used and which stored params
                // supply the credentials.
                switch (mType)
                {
                case USER_AUTH:
                    String session = getParams().get("session");
                    p = DAPIEncoder.encodePayload(session, calls);
                    break;
                case APP_AUTH:
                    String appId = getParams().get("ai");
                    String snId = getParams().get("sn");
                    String secret = getParams().get("secret");
                    p = DAPIEncoder.encodePayload(appId, snId, secret, calls);
                    break;
                default:
                    Log.e(TAG, "Unsupported request type");
                }
            } catch (Exception e)
            {
                Log.e(TAG, "Error encoding batched dapi payload", e);
            }
        }
        return p;
    }

    /**
     * Handles the three outcomes in order: a transport error, a response body carrying a top-level
     * error, and a calls array that is split per call.
     */
    @Override
    public void onPostExecute()
    {
        // Tracking ids are dropped for every member before any result is examined, so they are
        // removed even when the batch failed.
        for(DAPIRequest req : mRequests)
        {
            ConnectionManager.INSTANCE.dropRequestFromDB(req.getTrackingId());
        }

        // A request-level error gives one onError with no response object, not one per member
        // call.
        if (hasErrors() && hasListener())
        {
            this.getListener().onError(getErrorCode(), getErrorMessage(), null);
            Log.v(TAG, "response error " + getErrorMessage());
        }
        else if (hasListener())
        {
            String response = this.readResponse();
            Log.v(TAG, "batched response=" + response);

            DAPIResponse result = null;
            JSONArray calls = null;
            try
            {
                result = new DAPIResponse(response);

                // A top-level error ends handling here: the error's "message" is reported if
                // present, else an empty string, and no per-call results are sent.
                if (result.getError() != null)
                {
                    Log.d(TAG, "response had an error and no calls");
                    if (result.getError() != null && result.getError().has("message")) {
                        getListener().onError(getErrorCode(), result.getError().getString("message"), result);
                    } else {
                        getListener().onError(getErrorCode(), "", result);
                    }
                    return;
                }
                else
                {
                    calls = result.getCalls();
                }
            } catch (Exception e)
            {
                Log.d(TAG, "exception in response format: ", e);
                getListener().onError(getErrorCode(), e.toString(), null);
            }

            if (calls != null)
            {
                // there are calls
                try
                {
                    int length = calls.length();
                    // One response object is reused for every call; its "calls" field is
                    // overwritten each pass so each listener sees exactly one call. A call that
                    // failed goes to onError.
                    JSONObject responseObject = result.getResponse();
                    for (int i=0; i<length; i++)
                    {
                        try
                        {
                            // wrap one call at a time and send it back to the listener
                            JSONObject call = calls.getJSONObject(i);
                            JSONArray callsArray = new JSONArray();
                            // A null entry still yields a response, with an empty "calls" array.
                            if (call != null)
                            {
                                callsArray.put(call);
                            }
                            responseObject.put("calls", callsArray);
                            // The shared object is serialized and parsed again, so isSuccess and
                            // getDapiCallError on r look only at this single call.
                            DAPIResponse r = new DAPIResponse(responseObject.toString());
                            if (r.isSuccess()) {
                                getListener().onSuccess(getResponse().getStatusLine().getStatusCode(), getResponse().getAllHeaders(), r);
                            } else {
                                getListener().onError(getErrorCode(), r.getDapiCallError(), r);
                            }
                        } catch (Exception e)
                        {
                            // A failure on one call is reported and the loop goes on with the next
                            // call.
                            Log.d(TAG, "exception: ", e);
                            getListener().onError(getErrorCode(), e.toString(), result);
                        }
                    }
                } catch (Exception e)
                {
                    Log.d(TAG, "exception in response format: ", e);
                    getListener().onError(getErrorCode(), e.toString(), result);
                }
            }
            else
            {
                // A body with no error and no calls is passed to onError with the raw response
                // text as the message.
                Log.d(TAG, "response had no error and no calls");
                getListener().onError(getErrorCode(), response, result);
            }
        }
    }
}
