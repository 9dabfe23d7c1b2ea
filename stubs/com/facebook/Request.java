// Stand-in for the Facebook Android SDK 3.x (com.facebook.Request): only the members the project calls.
// Nothing reaches the Graph API: "me" is answered from the signed-in session (its user id), and every other
// request completes with an error saying the stand-in does not reach Facebook.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters and HTTP method passed to the constructor are dropped; the SDK sends them with the
 * request.
 */
public class Request {

    private static final String ME = "me";

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, ME, null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                callback.onCompleted((GraphUser) response.getGraphObject(), response);
            }
        });
    }

    public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
        return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                final List<GraphUser> users = response.getGraphObjectListAs(GraphUser.class);
                callback.onCompleted(users, response);
            }
        });
    }

    public Session getSession() {
        return session;
    }

    /** Answers every request later on the main thread, as the SDK delivers its callbacks. */
    public static RequestAsyncTask executeBatchAsync(final Request... requests) {
        // The requests run here on the main thread, where the SDK runs a batch in the background.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Request request : requests) {
                    request.complete(request.execute());
                }
            }
        });
        // Gives null, where the SDK returns the RequestAsyncTask that runs the batch.
        return null;
    }

    Response execute() {
        if (session == null || !session.isOpened()) {
            return new Response(this, null, new FacebookRequestError(190, "Session is not open",
                    FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION));
        }
        if (ME.equals(graphPath)) {
            try {
                // Only the id is set, where the SDK returns the user's default fields as well.
                final JSONObject me = new JSONObject();
                me.put("id", session.getUserId());
                return new Response(this, new GraphUser(me), null);
            } catch (JSONException e) {
                throw new FacebookException(e.getMessage());
            }
        }
        return new Response(this, null, new FacebookRequestError(-1,
                "The Facebook stand-in does not reach the Graph API (" + graphPath + ")",
                FacebookRequestError.Category.OTHER));
    }

    void complete(Response response) {
        if (callback != null) {
            callback.onCompleted(response);
        }
    }

    static List<Response> executeAll(Request... requests) {
        final List<Response> responses = new ArrayList<Response>();
        for (Request request : requests) {
            responses.add(request.execute());
        }
        return responses;
    }
}
