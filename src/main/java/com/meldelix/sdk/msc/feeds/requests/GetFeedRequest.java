/*
 * Builds the feed query request and turns the server's reply into a GetFeedResponse of user
 * profiles and feed items. Callers create it with both user ids and then use the setters to narrow
 * the query by game ids, feed ids, a start feed id, a time window, a limit and a prefetch count,
 * and to switch flags on. toJsonString adds only the options that were set to the base class JSON.
 * A request whose setters were never called sends only what the base class and a non-null game id
 * add.
 */
package com.meldelix.sdk.msc.feeds.requests;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.msc.feeds.enums.SGSMethods;
import com.meldelix.sdk.msc.feeds.model.Feed;
import com.meldelix.sdk.msc.feeds.model.GetFeedResponse;
import com.meldelix.sdk.msc.feeds.model.UserProfile;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFeedRequest extends MSCRequest<GetFeedResponse> {
    
    private static final String KEY_ATTACHMENT_PENDING = "ap";
    private static final String KEY_MERGE_PROFILES = "mp";
    private static final String KEY_SECRET_SAUCE = "ss";
    private static final String KEY_GAME_IDS = "gids";
    
    private static final String KEY_START_FEED_ID = "sfi";
    private static final String KEY_FEED_IDS = "fi";
    private static final String KEY_START_TIME = "s";
    private static final String KEY_END_TIME = "e";    
    private static final String KEY_LIMIT = "l";
    private static final String KEY_PREFETCH_COUNT = "pf";
    
    private static final String TAG = GetFeedRequest.class.getSimpleName();
    public static final String SGS_METHOD = SGSMethods.GET_FEED.method;

    /**
     * The Boolean flags stay null until their setter runs. Null leaves the key out of the request,
     * while a set flag is sent as true or false.
     */
    private String[] mGameIdsFilter;
    private Boolean mAttachmentPending;
    private Boolean mMergeProfiles;
    private Boolean mSecretSauce;

    private String[] mFeedIds;
    private String mStartFeedId;
    /**
     * The int options default to 0 and are sent only when greater than 0, so 0 or a negative value
     * means no bound.
     */
    private int mStartTime;
    private int mEndTime;
    private int mLimit;
    private int mPrefetchCount;

    public GetFeedRequest(String snid, String snuid) {
        if (snid == null || snuid == null) {
            throw new IllegalArgumentException("Social network id or social network user id cannot be null");
        }
        
        this.mSnid = snid;
        this.mSnuid = snuid;
    }

    public void setGameIds(String[] gameIds) {
        mGameIdsFilter = gameIds;
    }

    public void setStartFeedId(String id) {
        mStartFeedId = id;
    }
    
    public void setFeedIds(String[] ids) {
        mFeedIds = ids;
    }

    public void setStartTime(int time) {
        mStartTime = time;
    }

    public void setEndTime(int time) {
        mEndTime = time;
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

    public void setPrefetchCount(int count) {
        mPrefetchCount = count;
    }

    public void setMergeProfiles(boolean mergeProfiles) {
        this.mMergeProfiles = mergeProfiles;
    }

    public void setSecretSauce(boolean secretSauce) {
        this.mSecretSauce = secretSauce;
    }
    
    public void setAttachmentPending(boolean attachmentPending) {
        this.mAttachmentPending = attachmentPending;
    }

    @Override
    public String getSgsMethod() {
        return SGS_METHOD;
    }

    @Override
    public GetFeedResponse parseResponse(String responseData) {
        GetFeedResponse feedRes = new GetFeedResponse();

        // A single JSONException stops parsing and is only logged, so the result may be empty or
        // only partly filled. If "pfs" is missing, no feeds are read either; if the third feed is
        // malformed, the first two are kept.
        try {
            JSONObject getFeedResponse = new JSONObject(responseData);
            JSONObject profileData = getFeedResponse.getJSONObject("res").getJSONObject("pfs");
            
           Iterator<?> keys = profileData.keys();
           while( keys.hasNext() ){
               String currentProfileKey = (String)keys.next();
               JSONObject currentProfile = profileData.getJSONObject(currentProfileKey);
               
               UserProfile profileObject = new UserProfile(currentProfile);
               feedRes.addProfileData(profileObject);
               
               Log.d(TAG, "profile added: " +  currentProfile);
           }
           
           JSONArray feedData = getFeedResponse.getJSONObject("res").getJSONArray("fs");
           
           for(int i = 0; i < feedData.length(); i++ ){
               JSONObject currentFeed = feedData.getJSONObject(i);
               
               Feed feedObject = new Feed(currentFeed);
               feedRes.addFeedData(feedObject);
           }
           
        } catch (JSONException e) {
            Log.d(TAG," JSONException: " +  e);
        }
        
        return feedRes;
    }
    
    @Override
    public String toJsonString() throws JSONException {
        JSONObject jsonObj = super.toJson();

        if (mAttachmentPending != null) {
            jsonObj.putOpt(KEY_ATTACHMENT_PENDING, mAttachmentPending);
        }

        if (mMergeProfiles != null) {
            jsonObj.putOpt(KEY_MERGE_PROFILES, mMergeProfiles);
        }        

        if (mSecretSauce != null) {
            jsonObj.putOpt(KEY_SECRET_SAUCE, mSecretSauce);
        }
        
        // Only null is checked here, so an empty game id is still sent as "g".
        if (mGameId != null) {
            jsonObj.putOpt("g", mGameId);
        }
        
        if (mStartFeedId != null) {
            jsonObj.putOpt(KEY_START_FEED_ID, mStartFeedId);
        }

        // For example, setStartTime(1500) with the end time left at 0 sends "s":1500 and no "e".
        if (mStartTime > 0) {
            jsonObj.putOpt(KEY_START_TIME, mStartTime);
        }

        if (mEndTime > 0) {
            jsonObj.putOpt(KEY_END_TIME, mEndTime);
        }

        if (mLimit > 0) {
            jsonObj.putOpt(KEY_LIMIT, mLimit);
        }

        if (mPrefetchCount > 0) {
            jsonObj.putOpt(KEY_PREFETCH_COUNT, mPrefetchCount);
        }

        // Null or empty arrays are skipped. Otherwise the ids are copied in order, so {"a","b"}
        // becomes "fi":["a","b"].
        if (mFeedIds != null && mFeedIds.length > 0) {
            JSONArray feedIds = new JSONArray();
            for (String id : mFeedIds) {
                feedIds.put(id);
            }
            jsonObj.putOpt(KEY_FEED_IDS, feedIds);
        }

        if (mGameIdsFilter != null && mGameIdsFilter.length > 0) {
            JSONArray gameIds = new JSONArray();
            for (String id : mGameIdsFilter) {
                gameIds.put(id);
            }
            jsonObj.putOpt(KEY_GAME_IDS, gameIds);
        }

        Log.d(TAG, "GetFeedRequest toJson(): " + jsonObj.toString());
        return jsonObj.toString();
    }
}
