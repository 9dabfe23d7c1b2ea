/*
 * Holds a feed attachment read from JSON: a name, link, description, custom data string and a list
 * of media entries. Each media entry is its own small JSON-backed object. The JSON constructor
 * fills every field, and toJson writes them back under the same keys, nesting each media entry's
 * own toJson output in an array. The attachment has no setters. Its content is fixed by the JSON
 * it was built from, except for changes made to the list that getMedia returns, which is the
 * stored list itself.
 */
package com.meldelix.sdk.msc.feeds.model;

import com.meldelix.core.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedAttachment {

    private static final String KEY_HREF = "href";

    private static final String KEY_DESCRIPTION = "description";

    private static final String KEY_CUSTOM_DATA = "custom_data";

    private static final String KEY_MEDIA = "media";

    /**
     * Also used by FeedMedia for its log lines.
     */
    private static String TAG = FeedAttachment.class.getSimpleName();

    private static final String KEY_NAME = "name";

    private String mName;

    private String mHref;

    private String mDescription;

    private String mCustomData;

    private List<FeedMedia> mMedia;

    /**
     * For non-null json, missing string keys become "" rather than null and mMedia is always a
     * list. For null json every field stays null, so getMedia then returns null.
     */
    public FeedAttachment(JSONObject json) {
        if (json != null) {

            mName = json.optString(KEY_NAME, "");

            mHref = json.optString(KEY_HREF, "");

            mDescription = json.optString(KEY_DESCRIPTION, "");

            mCustomData = json.optString(KEY_CUSTOM_DATA, "");

            // Array elements that are not JSON objects are skipped, so the list can be shorter
            // than the array. A missing or non-array media key leaves an empty list.
            JSONArray ms = json.optJSONArray(KEY_MEDIA);
            mMedia = new ArrayList<FeedMedia>();
            if (ms != null) {
                for (int i = 0; i < ms.length(); i++) {
                    final JSONObject mediaJSON = ms.optJSONObject(i);
                    if (mediaJSON != null) {
                        FeedMedia media = new FeedMedia(mediaJSON);
                        mMedia.add(media);
                    }
                }
            }
        }
    }

    public String getName() {
        return mName;
    }

    public String getHref() {
        return mHref;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getCustomData() {
        return mCustomData;
    }

    public List<FeedMedia> getMedia() {
        return mMedia;
    }

    /**
     * Null fields are left out, but the empty strings filled in by the constructor are written. An
     * attachment parsed from non-null JSON therefore always emits all four string keys. The media
     * key appears only when the list has entries.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (mName != null) {
                json.putOpt(KEY_NAME, mName);
            }
            if (mHref != null) {
                json.putOpt(KEY_HREF, mHref);
            }
            if (mDescription != null) {
                json.putOpt(KEY_DESCRIPTION, mDescription);
            }
            if (mCustomData != null) {
                json.putOpt(KEY_CUSTOM_DATA, mCustomData);
            }
            if (mMedia != null && !mMedia.isEmpty()) {
                JSONArray mediaJSONArray = new JSONArray();
                for (FeedMedia fm : mMedia) {
                    mediaJSONArray.put(fm.toJson());
                }
                json.putOpt(KEY_MEDIA, mediaJSONArray);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unable to generate the FeedAttachment json", e);
        }
        // Logs the full JSON at debug level on every call, including each call made through
        // toString.
        Log.d(TAG, "FeedAttachment toJson(): " + json.toString());
        return json;
    }

    @Override
    public String toString() {
        return this.toJson().toString();
    }

    /**
     * Private inner class, constructed only from within FeedAttachment, yet exposed through the
     * public getMedia list.
     */
    private class FeedMedia {

        private static final String KEY_HREF = "href";

        private static final String KEY_SRC = "src";

        private static final String KEY_TYPE = "type";

        private String mType;

        private String mSrc;

        private String mHref;

        /**
         * As in the outer constructor, missing keys become "" for non-null json, and fields stay
         * null for null json.
         */
        public FeedMedia(JSONObject json) {
            if (json != null) {

                mType = json.optString(KEY_TYPE, "");

                mSrc = json.optString(KEY_SRC, "");

                mHref = json.optString(KEY_HREF, "");

            }
        }

        public String getType() {
            return mType;
        }

        public void setType(String type) {
            mType = type;
        }

        public String getSrc() {
            return mSrc;
        }

        public void setSrc(String src) {
            mSrc = src;
        }

        public String getHref() {
            return mHref;
        }

        public void setHref(String href) {
            mHref = href;
        }

        /**
         * Writes only non-null fields. A JSONException is logged under the outer class's tag, and
         * the partial object is returned.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                if (mType != null) {
                    json.putOpt(KEY_TYPE, mType);
                }
                if (mSrc != null) {
                    json.putOpt(KEY_SRC, mSrc);
                }
                if (mHref != null) {
                    json.putOpt(KEY_HREF, mHref);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Unable to generate the FeedMedia json", e);
            }
            Log.d(TAG, "FeedMedia toJson(): " + json.toString());
            return json;
        }

        @Override
        public String toString() {
            return this.toJson().toString();
        }
    }
}
