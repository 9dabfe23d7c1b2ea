/*
 * Turns a raw DAPI response into a typed result for an MSCResponseListener. Subclasses supply
 * parse, and onSuccess runs it only when the response reports success; otherwise the server
 * message is forwarded as an error. Failures that arrive through onError are passed on as the
 * error message. The method name is used only to build the log tag.
 */
package com.meldelix.sdk.msc.feeds;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;

import org.apache.http.Header;

public abstract class MSCDAPIResponseHandler<T> implements ResponseListener<DAPIResponse> {

    private final MSCResponseListener<T> mListener;
    private final String mMethodName;
    /**
     * Method name with the class name appended, e.g. method getFeed gives
     * getFeedMSCDAPIResponseHandler.
     */
    private final String HANDLER_TAG;

    public MSCDAPIResponseHandler(String methodName, MSCResponseListener<T> listener) {
        super();
        mMethodName = methodName;
        mListener = listener;
        HANDLER_TAG = mMethodName + "MSCDAPIResponseHandler";
    }

    @Override
    public void onSuccess(int responseCode, Header[] responseHeaders, DAPIResponse content) {
        // content is dereferenced before any check, so it must be non-null here.
        Log.v(HANDLER_TAG, content.getResponse().toString());
        if (content.isSuccess()) {
            try {
                T result = parse(content.getData());
                mListener.onSuccess(result);
            } catch (Throwable t) {
                Log.e(HANDLER_TAG, "Failed to parse result", t);
                mListener.onError(t.getMessage());
            }
        } else {
            mListener.onError(content.getMsg());
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage, DAPIResponse content) {
        // content may be null here.
        if (content != null) {
            Log.v(HANDLER_TAG, content.getResponse().toString());
        }
        if (mListener != null) {
            mListener.onError(errorMessage);
        }
    }

    /**
     * Parse the data string into the res type
     * 
     * @param data
     * @return res
     * @throws Exception
     */
    public abstract T parse(String data) throws Exception;
}
