/*
 * Builds the multipart request that attaches an image to a feed item that is already published,
 * and reads back the id the server returns. Either constructor fixes the user ids, the feed id and
 * the media path and type. The setters may then change the feed id or add the zdc flag, and
 * toJsonString writes all of this on top of the base class JSON.
 */
package com.meldelix.sdk.msc.feeds.requests;

import android.text.TextUtils;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.msc.feeds.enums.SGSMethods;
import com.meldelix.sdk.msc.feeds.model.FeedImage;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFeedAttachmentRequest extends MSCMultipartRequest<String> {
    private static final String TAG = AddFeedAttachmentRequest.class.getSimpleName();

    public static final String SGS_METHOD = SGSMethods.ADD_FEED_ATTACHMENT.method;

    private static final String KEY_FEED_ITEM = "fi";
    private static final String KEY_ZDC = "zdc";

    private String mFeedId;
    private Boolean mZdc;

    /**
     * The media path and type are copied from the image's name and type as they are, and only the
     * image itself is checked for null.
     */
    public AddFeedAttachmentRequest(String snid, String snuid, String feedId, FeedImage imageAttachment) {
        if (snid == null || snuid == null) {
            throw new IllegalArgumentException("Social network id or social network user id cannot be null");
        }
        if (TextUtils.isEmpty(feedId) || imageAttachment == null) {
            throw new IllegalArgumentException("Feed Id or image attachment cannot be null");
        }

        this.mSnid = snid;
        this.mSnuid = snuid;
        this.mFeedId = feedId;
        this.mMediaPath = imageAttachment.getName();
        this.mMediaType = imageAttachment.getType();
    }

    /**
     * Rejects null user ids, and a null or empty feed id, path or type, so a request built here
     * always carries all three values.
     */
    public AddFeedAttachmentRequest(String snid, String snuid, String feedId, String mediaPath, String mediaType) {
        if (snid == null || snuid == null) {
            throw new IllegalArgumentException("Social network id or social network user id cannot be null");
        }
        if (TextUtils.isEmpty(feedId) || TextUtils.isEmpty(mediaPath) || TextUtils.isEmpty(mediaType)) {
            throw new IllegalArgumentException("Feed ID, media path or media type cannot be null");
        }

        this.mSnid = snid;
        this.mSnuid = snuid;
        this.mFeedId = feedId;
        this.mMediaPath = mediaPath;
        this.mMediaType = mediaType;
    }

    @Override
    public String parseResponse(String responseData) {
        // Returns the "res" string of the reply. If the body is not JSON or has no string "res",
        // the error is logged and the empty string is returned, so callers should treat "" as a
        // failure.
        String feedId = "";

        try {
            JSONObject feedPublishResponse = new JSONObject(responseData);
            feedId = feedPublishResponse.getString("res");
            Log.d(TAG, "published feed id: " + feedId);
        } catch (JSONException e) {
            Log.e(TAG, "error parsing add feed attachment response: ", e);
        }

        return feedId;
    }

    @Override
    public String getSgsMethod() {
        return SGS_METHOD;
    }

    public void setFeedId(String id) {
        mFeedId = id;
    }

    /**
     * Null leaves the zdc key out of the request, and true or false is sent as given.
     */
    public void setZdc(Boolean zdc) {
        mZdc = zdc;
    }

    @Override
    public String toJsonString() throws JSONException {
        JSONObject jsonObj = super.toJson();

        // mFeedId is only null when setFeedId(null) was called after construction.
        if (mFeedId != null) {
            jsonObj.putOpt(KEY_FEED_ITEM, mFeedId);
        }

        if(mZdc != null) {
            jsonObj.putOpt(KEY_ZDC, mZdc);
        }

        // isEmpty counts both null and "" as empty, so "g" is sent only when the game id has text.
        if(!TextUtils.isEmpty(this.mGameId)){
            jsonObj.putOpt("g", this.mGameId);
        }
        
        Log.d(TAG, "AddFeedAttachmentRequest toJson(): " + jsonObj.toString());
        return jsonObj.toString();
    }
}
