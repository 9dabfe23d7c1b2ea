// Stand-in for the Facebook Android SDK 3.x (com.facebook.model.GraphObject): a Graph API object over its JSON.
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class here, whereas in the SDK GraphObject is an interface.
 */
public class GraphObject {

    private final JSONObject json;

    public GraphObject(JSONObject json) {
        this.json = json;
    }

    public Object getProperty(String propertyName) {
        return json.opt(propertyName);
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }
}
