/*
 * Wraps one HTTP request made with HttpURLConnection. The constructor fixes the url, method,
 * params and a tracking id. execute sends the request and then either stores the reply as an
 * Apache BasicHttpResponse with a buffered body or records an error. Subclasses implement
 * onPostExecute and can read that state through getResponse, readResponse and hasErrors. The calls
 * must come in the order execute, onPostExecute, release, because release drops the connection.
 * Listener, reply and connection are transient, so a serialized request keeps only its url,
 * method, params, headers, flags, tracking id and error state.
 */
package com.meldelix.core.net.request;

import com.meldelix.core.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.EntityUtils;

/**
 * One HTTP request and its outcome. ConnectionManager runs {@link #execute()} on a worker thread and
 * then {@link #onPostExecute()} there too, while the reply body can still be read; the connection
 * is released afterwards. Status 400 and above and failures to connect are recorded as errors
 * (600 when there is no reply).
 */
public abstract class BaseRequest<T> implements Serializable {

    private static final long serialVersionUID = 4517716120349867216L;
    private static final String TAG = BaseRequest.class.getSimpleName();
    /**
     * Shared by all requests; each constructor takes the current value and adds one, so tracking
     * ids start at 1 and are distinct within a process.
     */
    private static final AtomicLong sNextTrackingId = new AtomicLong(1);

    public enum Type {
        GET, POST
    }

    private final String mUrl;
    private final Type mType;
    private final Map<String, String> mParams;
    private Map<String, String> mHeaders;
    private transient ResponseListener<T> mListener;
    private boolean mIsImmediate;
    private final long mTrackingId;

    /**
     * Error state is only ever set, through setError, and never cleared here; execute does not
     * reset it.
     */
    private boolean mHasErrors;
    private int mErrorCode;
    private String mErrorMessage;
    private boolean mCancelled;
    private transient HttpResponse mResponse;
    /**
     * Held between execute and release so the connection can be disconnected after onPostExecute
     * has read the reply.
     */
    private transient HttpURLConnection mConnection;

    protected BaseRequest(String url, Type type, Map<String, String> params, ResponseListener<T> listener) {
        mUrl = url;
        mType = type;
        // A null map becomes an empty one, so encodeParams and the isEmpty check in execute never
        // see null.
        mParams = params != null ? params : new HashMap<String, String>();
        mListener = listener;
        mTrackingId = sNextTrackingId.getAndIncrement();
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    public String getUrl() {
        return mUrl;
    }

    protected void setHeaders(Map<String, String> headers) {
        mHeaders = headers;
    }

    public void setIsImmediate(boolean immediate) {
        mIsImmediate = immediate;
    }

    public boolean isImmediate() {
        return mIsImmediate;
    }

    public void setListener(ResponseListener<T> listener) {
        mListener = listener;
    }

    protected boolean hasListener() {
        return mListener != null;
    }

    public ResponseListener<T> getListener() {
        return mListener;
    }

    public void setError(int code, String message) {
        mHasErrors = true;
        mErrorCode = code;
        mErrorMessage = message;
    }

    protected boolean hasErrors() {
        return mHasErrors;
    }

    protected int getErrorCode() {
        return mErrorCode;
    }

    protected String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * A cancelled request is not sent; its onPostExecute still runs and reports the error set.
     */
    public void cancel() {
        mCancelled = true;
    }

    public long getTrackingId() {
        return mTrackingId;
    }

    protected HttpResponse getResponse() {
        return mResponse;
    }

    /**
     * The reply body as text, or null when there is no reply.
     */
    protected String readResponse() {
        if (mResponse != null && mResponse.getEntity() != null) {
            try {
                // The entity was buffered in execute, so the body can be read here after the
                // connection is gone, and more than once.
                return EntityUtils.toString(mResponse.getEntity(), "UTF-8");
            } catch (IOException e) {
                Log.e(TAG, "Unable to read response", e);
            }
        }
        return null;
    }

    /**
     * Body of a POST request; the params, form encoded.
     */
    protected String getBody() {
        return encodeParams();
    }

    private String encodeParams() {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : mParams.entrySet()) {
                // Pairs with a null value are left out entirely; for {a=1, b=null, c=x y} the
                // result is a=1&c=x+y, in the map's iteration order.
                if (param.getValue() == null) {
                    continue;
                }
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    public abstract void onPostExecute();

    /**
     * Sends the request and keeps the reply (its body read here, so it stays readable after
     * release) or the error.
     */
    public void execute() {
        if (mCancelled) {
            // No connection is opened, so release has nothing to close and getResponse stays null.
            return;
        }
        try {
            String url = mUrl;
            if (mType == Type.GET && !mParams.isEmpty()) {
                // GET params go into the query string: url h/p?x=1 with {a=b} becomes h/p?x=1&a=b,
                // and url h/p becomes h/p?a=b.
                url += (url.contains("?") ? "&" : "?") + encodeParams();
            }
            // A malformed url throws MalformedURLException, which is an IOException, so it is
            // recorded as error 600 just like a failed connection.
            mConnection = (HttpURLConnection) new URL(url).openConnection();
            mConnection.setRequestMethod(mType.name());
            if (mHeaders != null) {
                for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                    mConnection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // POST params travel as a form-encoded body instead; the Content-Type set here
            // replaces any header of that name taken from mHeaders.
            if (mType == Type.POST) {
                byte[] body = getBody().getBytes("UTF-8");
                mConnection.setDoOutput(true);
                mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The length is counted in bytes after UTF-8 encoding, from the same array written
                // below, so the declared length and the body agree even for non-ASCII values.
                mConnection.setFixedLengthStreamingMode(body.length);
                OutputStream out = mConnection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = mConnection.getResponseCode();
            String reason = mConnection.getResponseMessage();
            BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, status, reason));
            for (Map.Entry<String, List<String>> header : mConnection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    for (String value : header.getValue()) {
                        response.addHeader(header.getKey(), value);
                    }
                }
            }
            // HttpURLConnection throws from getInputStream for status 400 and above, so the error
            // stream is read instead; it can be null when there is no body.
            InputStream in = status >= 400 ? mConnection.getErrorStream() : mConnection.getInputStream();
            if (in != null) {
                // BufferedHttpEntity reads the whole stream into memory at this point, which is
                // why the body outlives release; a content length of -1 means unknown.
                InputStreamEntity entity = new InputStreamEntity(in, mConnection.getContentLengthLong());
                entity.setContentType(mConnection.getContentType());
                response.setEntity(new BufferedHttpEntity(entity));
            }
            mResponse = response;
            if (status >= 400) {
                // The reply is kept as well, so onPostExecute can read an error body alongside the
                // code and reason.
                setError(status, reason);
            }
        } catch (IOException e) {
            Log.w(TAG, "Request to " + mUrl + " failed", e);
            // Any IOException raised before mResponse is set leaves it null; code 600 lies outside
            // the HTTP status codes, and the message is the exception's toString.
            setError(600, e.toString());
        }
    }

    /**
     * Closes the connection after onPostExecute.
     */
    public void release() {
        // The null check lets release run after a cancelled or failed execute, and clearing the
        // field makes a second call do nothing.
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }
}
