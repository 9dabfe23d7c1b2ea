// Stand-in for the Facebook Android SDK 3.x (com.facebook.model.GraphObjectList): a list of Graph API objects.
package com.facebook.model;

import java.util.ArrayList;

/**
 * A class over ArrayList here, whereas in the SDK it is an interface.
 */
public class GraphObjectList<T> extends ArrayList<T> {
}
