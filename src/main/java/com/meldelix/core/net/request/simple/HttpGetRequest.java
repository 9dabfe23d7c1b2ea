/*
 * Builds a GET request that yields an HttpEntity. Once executed, it turns the outcome stored in
 * BaseRequest into one listener callback. The constructors differ only in whether headers and
 * query parameters are supplied, and onPostExecute reads the stored response and error state.
 */
package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;

import java.util.Map;

import org.apache.http.HttpEntity;

public class HttpGetRequest extends BaseRequest<HttpEntity> {

    private static final long serialVersionUID = 1895495333044456811L;

    public HttpGetRequest(final String url, final ResponseListener<HttpEntity> listener) {
        super(url, BaseRequest.Type.GET, null, listener);
    }

    public HttpGetRequest(final String url, final Map<String, String> headers, final ResponseListener<HttpEntity> listener) {
        super(url, BaseRequest.Type.GET, null, listener);
        // Headers are applied after the superclass constructor because they are not one of its
        // arguments.
        setHeaders(headers);
    }

    public HttpGetRequest(final String url, final Map<String, String> headers, final Map<String, String> params,
            final ResponseListener<HttpEntity> listener) {
        super(url, BaseRequest.Type.GET, params, listener);
        setHeaders(headers);
    }

    @Override
    public void onPostExecute() {
        // Without a listener the outcome is dropped. A recorded error wins even when a response
        // arrived. Any response without a recorded error, including a 404, goes to onSuccess with
        // its status code.
        if (hasListener()) {
            if (hasErrors()) {
                getListener().onError(getErrorCode(), getErrorMessage(),
                        getResponse() != null ? getResponse().getEntity() : null);
            } else if (getResponse() != null) {
                getListener().onSuccess(getResponse().getStatusLine().getStatusCode(), getResponse().getAllHeaders(),
                        getResponse().getEntity());
            } else {
                // No response and no recorded error: report a generic failure code
                getListener().onError(600, getErrorMessage(), null);
            }
        }
    }
}
