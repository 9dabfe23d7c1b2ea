// Stand-in for the Facebook Android SDK 3.x (com.facebook.model.GraphUser): a Graph API user.
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class here, whereas in the SDK GraphUser is an interface.
 */
public class GraphUser extends GraphObject {

    public GraphUser(JSONObject json) {
        super(json);
    }

    public String getId() {
        return (String) getProperty("id");
    }

    public String getName() {
        return (String) getProperty("name");
    }
}
