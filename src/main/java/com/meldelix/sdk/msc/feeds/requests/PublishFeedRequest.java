/*
 * Builds the request that publishes one feed item and returns the new feed id from the reply. The
 * feed and the user ids are required at construction. The attachment-pending, zdc and zpfm flags
 * are optional and stay out of the JSON until they are set. toJsonString nests the feed's own JSON
 * under "fd" and adds each set flag to the base class JSON.
 */
package com.meldelix.sdk.msc.feeds.requests;

import android.text.TextUtils;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.msc.feeds.enums.SGSMethods;
import com.meldelix.sdk.msc.feeds.model.Feed;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishFeedRequest extends MSCRequest<String> {
    private static final String TAG = PublishFeedRequest.class.getSimpleName();

    public static final String SGS_METHOD = SGSMethods.PUBLISH_FEED.method;

    private static final String KEY_FEED = "fd";
    private static final String KEY_ATTACHMENT_PENDING = "attachmentPending";
    private static final String KEY_ZDC = "zdc";
    private static final String KEY_ZPFM = "zpfm";

    private Feed mFeed;
    /**
     * Null means the flag is left out of the request; the boolean setters can only make it true or
     * false.
     */
    private Boolean mZdcCompatible = null;
    private Boolean mZpfm = null;
    private Boolean mAttachmentPending = null;

    public PublishFeedRequest(String snid, String snuid, Feed feed) {
        if (snid == null || snuid == null) {
            throw new IllegalArgumentException("Social network id or social network user id cannot be null");
        }
        if (feed == null) {
            throw new IllegalArgumentException("Feed item cannot be null");
        }

        this.mSnid = snid;
        this.mSnuid = snuid;
        this.mFeed = feed;
    }

    /**
     * attachmentPending may be null here, which leaves the key out just as the first constructor
     * does.
     */
    public PublishFeedRequest(String snid, String snuid, Feed feed, Boolean attachmentPending) {
        if (snid == null || snuid == null) {
            throw new IllegalArgumentException("Social network id or social network user id cannot be null");
        }
        if (feed == null) {
            throw new IllegalArgumentException("Feed item cannot be null");
        }

        this.mSnid = snid;
        this.mSnuid = snuid;
        this.mFeed = feed;
        this.mAttachmentPending = attachmentPending;
    }

    public void setZdcCompatible(boolean zdc){
        this.mZdcCompatible = zdc;
    }
    
    public void setZpfm(boolean zpfm){
        this.mZpfm = zpfm;
    }
    
    public void setAttachmentPending(boolean attachmentPending) {
        this.mAttachmentPending = attachmentPending;
    }

    @Override
    public String getSgsMethod() {
        return SGS_METHOD;
    }

    @Override
    public String parseResponse(String responseData) {
        // Returns the "res" string of the reply. On a parse error the error is logged and "" is
        // returned instead of an exception being thrown.
        String feedId = "";

        try {
            JSONObject feedPublishResponse = new JSONObject(responseData);
            feedId = feedPublishResponse.getString("res");
            Log.d(TAG, "published feed id: " + feedId);
        } catch (JSONException e) {
            Log.e(TAG, "error parsing publish feed response: ", e);
        }

        return feedId;
    }

    @Override
    public String toJsonString() throws JSONException {
        JSONObject jsonObj = super.toJson();

        // Both constructors reject a null feed and mFeed is never reassigned, so the feed is
        // always included.
        if (mFeed != null) {
            jsonObj.putOpt(KEY_FEED, mFeed.toJson());
        }

        // This request sends the flag under the full key "attachmentPending", not the short "ap"
        // that GetFeedRequest uses.
        if (mAttachmentPending != null) {
            jsonObj.putOpt(KEY_ATTACHMENT_PENDING, mAttachmentPending);
        }

        // The game id goes out as "g" only when it is neither null nor empty.
        if(!TextUtils.isEmpty(this.mGameId)){
            jsonObj.putOpt("g", this.mGameId);
        }

        if(mZdcCompatible != null){
            jsonObj.putOpt(KEY_ZDC, mZdcCompatible);
        }
        
        if(mZpfm != null) {
            jsonObj.putOpt(KEY_ZPFM, mZpfm);
        }
        
        
        Log.d(TAG, "FeedPublishRequest toJson(): " + jsonObj.toString());
        return jsonObj.toString();
    }
}
