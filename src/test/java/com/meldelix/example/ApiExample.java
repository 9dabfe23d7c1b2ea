/*
 * Runs the public Java API end to end, the way a game's own Java code would. It starts a
 * DapiServer through Example.startDapi, logs in anonymously, then makes one call each through
 * Friends, Profiles, Zids, Conversation and the feed client. Every call gets a Printed listener
 * that puts one line into the single-slot queue got. After each call, print waits for that line
 * and then prints the DAPI calls received since the previous print. The login runs first, so the
 * later calls find the session it stores.
 */
package com.meldelix.example;

import android.app.Activity;

import com.meldelix.api.Conversation;
import com.meldelix.api.Friends;
import com.meldelix.api.Profiles;
import com.meldelix.api.Zids;
import com.meldelix.core.anon.AnonymousAuth;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;
import com.meldelix.sdk.msc.feeds.MSCDapiClient;
import com.meldelix.sdk.msc.feeds.MSCResponseListener;
import com.meldelix.sdk.msc.feeds.model.GetFeedResponse;
import com.meldelix.sdk.msc.feeds.model.UserProfile;
import com.meldelix.sdk.msc.feeds.requests.GetFeedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import standin.DapiServer;

/**
 * The public Java API as a game's own Java code calls it: against the DAPI stand-in (answers file
 * -Danswers=FILE, in Example's format) it logs in anonymously, makes one call of each group and
 * prints what each listener gets, then the DAPI call the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiExample {

    /**
     * Holds at most one line: every call is followed by print, which removes the line before the
     * next call adds one; a second line arriving before then would make add throw
     * IllegalStateException.
     */
    private final BlockingQueue<String> got = new ArrayBlockingQueue<>(1);

    /** A listener that hands on what it gets, as "name result" or "name error ...". */
    class Printed<T> implements SocialResponseListener<T>, MSCResponseListener<T>, AnonymousAuth.AnonymousAuthListener {
        final String name;
        Printed(String name) { this.name = name; }
        public void onRequestComplete(T result) { got.add(name + " " + result); }
        /**
         * A GetFeedResponse is spelled out through feeds, listing its feeds and each profile as
         * JSON; any other result prints with its own string form.
         */
        public void onSuccess(T result) { got.add(name + " " + (result instanceof GetFeedResponse ? feeds((GetFeedResponse) result) : result)); }
        public void onSuccess(String zid) { got.add(name + " zid " + zid); }
        public void onError(int code, String message) { got.add(name + " error " + code + " " + message); }
        public void onError(String message) { got.add(name + " error " + message); }
    }

    private static String feeds(GetFeedResponse response) {
        return response.getFeeds() + " profiles " + response.getProfiles().stream().map(UserProfile::toJson).collect(Collectors.toList());
    }

    /**
     * Index of the first DAPI call not yet printed; it only grows, so each received call is
     * printed exactly once across all print calls.
     */
    private int printed;

    /** Prints what the listener got (5 s at most) and the DAPI calls the stand-in received since. */
    private void print(DapiServer dapi) throws InterruptedException {
        // Prints null when no listener answered within five seconds, and the run then goes on to
        // the next call.
        System.out.println("got    " + got.poll(5, TimeUnit.SECONDS));
        for (; printed < dapi.calls().size(); printed++) {
            System.out.println("dapi   " + dapi.calls().get(printed));
        }
    }

    @Test
    public void run() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final DapiServer dapi = Example.startDapi();
        new AnonymousAuth(activity, "app9").connect(new Printed<Void>("AnonymousAuth.connect"));
        print(dapi);
        Friends.getSharedInstance(activity).getList(SNID.Anonymous, new Printed<>("Friends.getList"));
        print(dapi);
        Profiles.getSharedInstance(activity).get(SNID.Anonymous, new JSONArray("[\"1002\",\"1003\"]"), null, new Printed<>("Profiles.get"));
        print(dapi);
        Zids.getSharedInstance(activity, "app9").map(SNID.Facebook, new JSONArray("[\"fb-2\",\"fb-3\"]"), new Printed<>("Zids.map"));
        print(dapi);
        final Conversation conversation = Conversation.getSharedInstance(activity);
        conversation.get(new JSONArray("[\"c1\",\"c2\"]"), null, false, new Printed<>("Conversation.get"));
        print(dapi);
        conversation.create(new JSONObject("{\"topic\":\"harvest\"}"), new Printed<>("Conversation.create"));
        print(dapi);
        // The feed client is given UserSession.sDapiUrl, which startDapi pointed at the local
        // server, and 24 before getFeed is called.
        MSCDapiClient.INSTANCE.init(activity, UserSession.sDapiUrl, 24);
        MSCDapiClient.INSTANCE.getFeed(new GetFeedRequest("24", "anon-1001"), new Printed<>("MSCDapiClient.getFeed"));
        print(dapi);
        dapi.stop();
    }
}
