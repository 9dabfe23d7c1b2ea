// Stand-in for the Facebook Android SDK 3.x (com.facebook.Response): only the members the project calls.
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;

public class Response {

    private final Request request;
    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(Request request, GraphObject graphObject, FacebookRequestError error) {
        this.request = request;
        this.graphObject = graphObject;
        this.error = error;
    }

    public Request getRequest() {
        return request;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    public FacebookRequestError getError() {
        return error;
    }

    /** No list ever comes back: the stand-in answers list requests with an error. */
    public <T extends GraphObject> GraphObjectList<T> getGraphObjectListAs(Class<T> graphObjectClass) {
        // The SDK instead returns the response's object list, typed as graphObjectClass.
        return null;
    }

    @Override
    public String toString() {
        return "{Response: " + (graphObject == null ? null : graphObject.getInnerJSONObject()) + ", error: " + error + "}";
    }
}
