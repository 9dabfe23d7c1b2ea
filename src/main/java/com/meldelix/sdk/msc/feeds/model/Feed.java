package com.meldelix.sdk.msc.feeds.model;

import com.meldelix.core.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feed entry with a body, likes and comments, read from and written to JSON under short
 * single-character keys.
 */
public class Feed {

    private static final String KEY_BODY = "b";

    private static final String KEY_LIKE_ZIDS = "3";

    private static final String KEY_LIKE_COUNT = "9";

    private static final String KEY_COMMENT_COUNT = "7";

    private static final String KEY_COMMENTS = "0";

    private static final String TAG = Feed.class.getSimpleName();

    /** Feed body object */
    private FeedBody mBody;

    /** List of zids that have liked this feed */
    private List<String> mLikeZids;

    /** Like count for display */
    private int mLikeCount;

    /** Comment count for display */
    private int mCommentCount;

    /** Map of comments, keyed by comment key */
    private Map<String, FeedComment> mComments;

    /**
     * Default constructor
     */
    public Feed() {
        init();
    }

    /**
     * Simple constructor with just a body
     * 
     * @param body FeedBody
     */
    public Feed(FeedBody body) {
        // Leaves the like list and comment map null, unlike the default and JSON constructors.
        mBody = body;
    }

    /**
     * Constructor with required fields
     * 
     * @param body FeedBody object
     * @param likeZids List of users that have liked this feed
     * @param likeCount Amount of likes. Can be a value that doesn't match the count of the above list.
     * @param comments Map of comments
     * @param commentCount Amount of comments. Can be a value that doesn't match the count of the above map.
     */
    public Feed(FeedBody body, List<String> likeZids, int likeCount, Map<String, FeedComment> comments, int commentCount) {
        mBody = body;
        mLikeZids = likeZids;
        mLikeCount = likeCount;
        mCommentCount = commentCount;
        mComments = comments;
    }

    /**
     * Constructor for building a Feed from a JSONObject
     * 
     * @param json
     */
    public Feed(JSONObject json) {
        if (json != null) {
            JSONObject body = json.optJSONObject(KEY_BODY);
            if (body != null) {
                mBody = new FeedBody(body);
            } else {
                mBody = null;
            }

            JSONArray likeZidsJson = json.optJSONArray(KEY_LIKE_ZIDS);
            // A mutable list is built here, while init() uses an immutable empty list, so whether
            // adding to getLikeZids() works depends on the constructor used.
            mLikeZids = new ArrayList<String>();
            if (likeZidsJson != null) {
                for (int zc = 0; zc < likeZidsJson.length(); zc++) {
                    // optString returns "" rather than null for a missing element, so the null
                    // check never skips anything.
                    String likezid = likeZidsJson.optString(zc);
                    if (likezid != null) {
                        mLikeZids.add(likezid);
                    }
                }
            }

            mLikeCount = json.optInt(KEY_LIKE_COUNT, 0);
            mCommentCount = json.optInt(KEY_COMMENT_COUNT, 0);

            JSONObject zero = json.optJSONObject(KEY_COMMENTS);
            // Stays an immutable empty map when the comments object is missing or has no keys.
            mComments = Collections.emptyMap();
            if (zero != null) {
                JSONArray ckeys = zero.names();
                if (ckeys != null) {
                    int clength = ckeys.length();
                    if (clength > 0) {
                        mComments = new HashMap<String, FeedComment>(clength);
                        for (int ck = 0; ck < clength; ck++) {
                            String key = ckeys.optString(ck);
                            if (key != null) {
                                // Each comment is stored under its JSON key, and the value is read
                                // as a string.
                                mComments.put(key, new FeedComment(key, zero.optString(key)));
                            }
                        }
                    }
                }
            }
        } else {
            init();
        }
    }

    /**
     * Empty-state defaults; the collections are immutable, so callers must not add to them.
     */
    private void init() {
        mBody = null;
        mLikeZids = Collections.emptyList();
        mLikeCount = 0;
        mCommentCount = 0;
        mComments = Collections.emptyMap();
    }

    public FeedBody getBody() {
        return mBody;
    }

    public void setBody(FeedBody body) {
        this.mBody = body;
    }

    public List<String> getLikeZids() {
        return mLikeZids;
    }

    public void setLikeZids(List<String> likeZids) {
        mLikeZids = likeZids;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public void setLikeCount(int likeCount) {
        mLikeCount = likeCount;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public void setCommentCount(int commentCount) {
        mCommentCount = commentCount;
    }

    public Map<String, FeedComment> getComments() {
        return mComments;
    }

    public void setComments(Map<String, FeedComment> comments) {
        mComments = comments;
    }

    /**
     * Build a json object from this feed
     * 
     * @return json object
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (mBody != null) {
                json.putOpt(KEY_BODY, mBody.toJson());
            }
            // Zero or negative counts are left out, so reading the JSON back gives 0 for them.
            if (mLikeCount > 0) {
                json.putOpt(KEY_LIKE_COUNT, mLikeCount);
            }
            if (mCommentCount > 0) {
                json.putOpt(KEY_COMMENT_COUNT, mCommentCount);
            }
            // Comments are written under each FeedComment's own key, not the map key; if two share
            // a key, the later one overwrites the earlier.
            if (null != mComments && !mComments.isEmpty()) {
                JSONObject jsonComments = new JSONObject();
                for (FeedComment fc : mComments.values()) {
                    jsonComments.putOpt(fc.getKey(), fc.getComment());
                }
                json.putOpt(KEY_COMMENTS, jsonComments);
            }
            if (null != mLikeZids && !mLikeZids.isEmpty()) {
                JSONArray likeZidsArray = new JSONArray();
                for (String zid : mLikeZids) {
                    likeZidsArray.put(zid);
                }
                json.putOpt(KEY_LIKE_ZIDS, likeZidsArray);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unable to generate the Feed json", e);
        }
        // Every serialization, including those from toString(), logs the full JSON at debug level.
        Log.d(TAG, "Feed toJson(): " + json.toString());
        return json;
    }

    @Override
    public String toString() {
        return this.toJson().toString();
    }
}
