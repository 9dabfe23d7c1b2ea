/*
 * Holds one friend's identifiers, names, picture URL and an optional JSON object of extra
 * parameters, and converts to and from a compact JSON form. The JSONObject constructor reads the
 * "zid", "snUid", "name" and "params" keys, and toString writes the same four keys, skipping empty
 * strings and a null params object. A toString result parsed back into a JSONObject can therefore
 * rebuild the friend, but first name, last name, user name and picture URL are not carried.
 * hasPicture and hasTimeStamp look inside params, not at the fields.
 */
package com.meldelix.core.util;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Friend {

    private static final String TAG = "Friend";
    public static final String KEY_PICUTRE_URL = "pictureUrl";
    public static final String KEY_TIMESTAMP = "timestamp";

    public String mSNUID = null;
    public String mZid = null;
    public String mName = null;
    public String mFirstName;
    public String mLastName;
    public JSONObject mParams = null;
    public String mPictureUrl;
    public String mUserName;

    private static final String KEY_ZID = "zid";
    private static final String KEY_SNUID = "snUid";
    private static final String KEY_NAME = "name";
    private static final String KEY_PARAMS = "params";

    public Friend(String zid) {
        mZid = zid;
    }

    public Friend(String zid, String sNUID) {
        mZid = zid;
        mSNUID = sNUID;
    }

    public Friend(String zid, String SNUID, String userName, String firstName, String lastName, String pictureUrl, JSONObject params) {
        mZid = zid;
        mSNUID = SNUID;
        mUserName = userName;
        mFirstName = firstName;
        mLastName = lastName;
        mPictureUrl = pictureUrl;
        // The display name joins first and last with one space, so "Ann" and "Lee" give "Ann Lee".
        // Later calls to setFirstName or setLastName do not update it.
        mName = firstName + " " + lastName;
        mParams = params;
    }

    public Friend(String zid, String sNUID, String name, JSONObject params) {
        mZid = zid;
        mSNUID = sNUID;
        mName = name;
        mParams = params;
    }

    public Friend(JSONObject friend) {
        // A missing key gives an empty string rather than null. mParams stays null when "params"
        // is absent or is not an object.
        mZid = friend.optString(KEY_ZID);
        mSNUID = friend.optString(KEY_SNUID);
        mName = friend.optString(KEY_NAME);
        mParams = friend.optJSONObject(KEY_PARAMS);
    }

    public boolean hasPicture() {
        return hasParameter(KEY_PICUTRE_URL);
    }

    public boolean hasTimeStamp() {
        return hasParameter(KEY_TIMESTAMP);
    }

    public boolean hasParameter(String key) {
        boolean hasValue = false;
        try {
            if (mParams != null) {
                // getString throws for a missing key, which is logged and reported as false. It
                // turns a non-string value into text, so a numeric timestamp of 123 reads as "123"
                // and counts as present.
                if (!TextUtils.isEmpty(mParams.getString(key))) {
                    hasValue = true;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return hasValue;
    }

    public String getName() {
        return mName;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public void setPictureUrl(String picUrl) {
        mPictureUrl = picUrl;
    }

    @Override
    public String toString() {
        JSONObject jso = new JSONObject();
        String value = null;
        try {
            // Null and empty identifiers are left out, not written as empty strings, matching what
            // the JSONObject constructor reads back.
            if (!TextUtils.isEmpty(mZid))
                jso.put(KEY_ZID, mZid);
            if (!TextUtils.isEmpty(mSNUID))
                jso.put(KEY_SNUID, mSNUID);
            if (!TextUtils.isEmpty(mName))
                jso.put(KEY_NAME, mName);
            if (mParams != null)
                jso.put(KEY_PARAMS, mParams);

            value = jso.toString();
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // If a put throws, value is still null, so callers can receive null from this method.
        return value;
    }

}
