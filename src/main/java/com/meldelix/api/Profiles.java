/*
 * Wraps three remote profile calls (get, set and flag) behind one shared instance. Each public
 * call builds a JSON argument object and passes it with a method name to executeDapiCall. That
 * method looks up the user session for the given network id and hands the request to the shared
 * connection manager. Replies come back asynchronously to one of two handler classes: the get
 * handler turns the data text into a map of zid to Profile held in GetProfileResponse, while the
 * update handler reduces it to a boolean. Profile converts to and from the service's JSON shape
 * using the keys in its ProfileField enum.
 */
package com.meldelix.api;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers obtain the instance through getSharedInstance, because the constructor is private.
 */
public class Profiles {
    private static final String TAG = Profiles.class.getSimpleName();

    /**
     * Method names sent with each request; get, set and flag map to them one to one.
     */
    private static final String GET_PROFILES = "profile.get";
    private static final String SET_PROFILES = "profile.set";
    private static final String FLAG_PROFILES = "profile.flag";

    /**
     * Argument keys of the request JSON; flag sends its field list under "data", while set sends
     * its updates under "fields".
     */
    private static final String PARAM_ZID = "zid";
    private static final String PARAM_ZIDS = "zids";
    private static final String PARAM_FIELDS = "fields";
    private static final String PARAM_DATA = "data";


    /**
     * Field keys requested by getAllFields: 13 entries, every ProfileField except Zid and
     * LocationName. Zid is absent because the reply is keyed by zid, and LocationName because
     * fromJSONObject never reads it.
     */
    private static final String[] ALL_FIELDS = {
            Profile.ProfileField.FirstName.getKey(),
            Profile.ProfileField.LastName.getKey(),
            Profile.ProfileField.Privacy.getKey(),
            Profile.ProfileField.LastUpdate.getKey(),
            Profile.ProfileField.Image.getKey(),
            Profile.ProfileField.ImageId.getKey(),
            Profile.ProfileField.Location.getKey(),
            Profile.ProfileField.Gender.getKey(),
            Profile.ProfileField.Birthday.getKey(),
            Profile.ProfileField.ImageLock.getKey(),
            Profile.ProfileField.TextLock.getKey(),
            Profile.ProfileField.UserName.getKey(),
            Profile.ProfileField.Phone.getKey()

    };

    /**
     * Lazily created single instance, guarded by the synchronized getter.
     */
    private static Profiles mProfiles;
    private final Context mContext;

    /**
     * Returns the one shared instance, creating it on the first call with the application context,
     * so the singleton keeps no activity alive; the context passed on later calls is ignored.
     */
    public static synchronized Profiles getSharedInstance(Context context) {
        if (mProfiles == null) {
            mProfiles = new Profiles(context.getApplicationContext());
        }
        return mProfiles;
    }

    private Profiles(Context context) {
        mContext = context;
    }

    /**
     * Adapts the raw network callback for profile.get into listener calls. mErrorCode is reported
     * on every failure except a JSON parse error, which uses 418.
     */
    private class GetProfilesResponseHandler implements ResponseListener<DAPIResponse> {
        private final SocialUtil.SocialResponseListener<GetProfileResponse> mListener;
        private final int mErrorCode;

        public GetProfilesResponseHandler(SocialUtil.SocialResponseListener<GetProfileResponse> listener, int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, DAPIResponse content) {
            // A reply counts as success only when content arrived and the service flagged it as
            // successful. A null content or a service failure goes to the else branch with the
            // service message, or the text "null" when content is null.
            if (content != null && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + content);
                String response = content.getData();
                // Empty or null data text is treated as a failure rather than as zero profiles.
                if (TextUtils.isEmpty(response)) {
                    Log.e(TAG, "Empty response");
                    mListener.onError(mErrorCode, "Get Profile request failed");
                    return;
                }

                JSONObject responseData = null;
                try {
                    // The data is expected to be a JSON object whose keys are zids and whose
                    // values are profile objects, e.g. {"123":{"firstName":"Ann"}}.
                    responseData = new JSONObject(content.getData());
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse JSON data", e);
                    // This path reports 418 instead of mErrorCode, with the parser message
                    // appended directly to the text.
                    mListener.onError(418,
                            "Failed to parse JSON data" + e.getMessage());
                    return;
                }

                GetProfileResponse responseResult = new GetProfileResponse();

                // Each entry is parsed on its own, and an entry whose value is not a JSON object
                // is logged and left out. The result can therefore hold fewer profiles than the
                // zids requested, and an empty object yields an empty result rather than an error.
                Iterator<String> keys = responseData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject profileJSON;
                    try {
                        profileJSON = responseData.getJSONObject(key);
                        // The profile's zid comes from the map key; fromJSONObject does not read a
                        // zid from the object.
                        responseResult.add(key, Profile.fromJSONObject(key, profileJSON));

                    } catch (JSONException e) {
                        Log.e(TAG, "Unable to parse out profile from JSON: " + key, e);
                    }
                }
                // Exceptions thrown by the listener here are caught and logged, so they do not
                // escape into the network callback.
                try {
                    mListener.onRequestComplete(responseResult);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener of the response", e);
                }
            } else {
                String msg = content != null ? content.getMsg() : null;
                Log.e(TAG, "DAPI Profiles call request failed: " + msg);
                mListener.onError(mErrorCode, "Profiles request failed: " + msg);
            }
        }

        @Override
        public void onError(int statusCode, String message, DAPIResponse content) {
            // Transport-level failures report the handler's fixed error code with the transport
            // message; statusCode and content are not passed on.
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            try {
                mListener.onError(mErrorCode, message);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of Profiles response", e);
            }
        }
    }

    /**
     * Same flow as GetProfilesResponseHandler, but the data text is reduced to a boolean for set
     * and flag calls.
     */
    private class UpdateProfilesResponseHandler implements ResponseListener<DAPIResponse> {
        private final SocialUtil.SocialResponseListener<Boolean> mListener;
        private final int mErrorCode;

        public UpdateProfilesResponseHandler(SocialUtil.SocialResponseListener<Boolean> listener, int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, DAPIResponse content) {
            if (content != null && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + content);
                String response = content.getData();
                // Empty data text is reported as an error here too, not as a false result.
                if (TextUtils.isEmpty(response)) {
                    Log.e(TAG, "Empty response");
                    mListener.onError(mErrorCode, "Update Profile request failed");
                    return;
                }

                boolean result = false;
                try {
                    // parseBoolean does not throw and gives true only for "true" in any letter
                    // case, so data such as "1" or "ok" reaches the listener as false.
                    result = Boolean.parseBoolean(response);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to retrieve result: " + response);
                }
                try {
                    mListener.onRequestComplete(result);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener of the response", e);
                }
            } else {
                String msg = content != null ? content.getMsg() : null;
                Log.e(TAG, "DAPI Profiles call update failed: " + msg);
                mListener.onError(mErrorCode, "Profiles update failed: " + msg);
            }
        }

        @Override
        public void onError(int statusCode, String message, DAPIResponse content) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            try {
                mListener.onError(mErrorCode, message);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of Profiles response", e);
            }
        }
    }

    /**
     * Shared send path for all three calls. The session for snid supplies the app id, token and
     * user. Without a session, an InvalidParameterException is thrown synchronously to the caller
     * before anything is sent, and the listener is never called.
     */
    private void executeDapiCall(SocialUtil.SNID snid,
                                 String method,
                                 JSONObject arglist,
                                 ResponseListener<DAPIResponse> apiCallback) throws InvalidParameterException, IllegalStateException {

        UserSession session = UserSessionManager.getInstance(mContext).getSession(snid);
        if (session == null) {
            throw new InvalidParameterException("User session is null. Not a valid snid: " + snid);
        }

        Log.d(TAG, arglist.toString());
        Log.d(TAG, method);
        // The argument object travels as its string form together with the session credentials and
        // the response handler.
        DAPIRequest request = new DAPIRequest(UserSession.sDapiUrl,
                method,
                arglist.toString(),
                session.mAppId, snid,
                session.getDapiToken(),
                session.getDapiUser(),
                apiCallback);

        // The connection manager is initialised with the stored application context on every call,
        // before the request is executed.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * Result of a get call, with profiles keyed by zid. As a non-static inner class, each instance
     * is bound to a Profiles instance. The backing HashMap keeps no key order, and a later add
     * with the same zid replaces the earlier profile.
     */
    public class GetProfileResponse {
        public Map<String, Profile> mProfile = new HashMap<String, Profile>();

        public void add(String zid, Profile profile) {
            mProfile.put(zid, profile);
        }

        public Profile get(String key) {
            return mProfile.get(key);
        }

        /**
         * Returns the map's live key view, so removing a key from it also removes that profile.
         */
        public Set<String> getKeys() {
            return mProfile.keySet();
        }

        @Override
        public String toString() {
            return mProfile.toString();
        }

    }

    /**
     * Retrieve profiles for a given list of people.  Pass in a list of zids to receive
     * listed profiles.  Optionally filter the fields by passing in a list of field names.
     */
    public void get(SocialUtil.SNID snid, JSONArray zids, JSONArray optFilterFields,
                    SocialUtil.SocialResponseListener<GetProfileResponse> listener) throws InvalidParameterException {
        // A null or empty zid list is rejected synchronously with an exception rather than a
        // listener error.
        if (zids == null || zids.length() == 0) {
            throw new InvalidParameterException("Need zids to retrieve profiles for");
        }

        JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZIDS, zids);

            // Without a filter no fields key is sent, so the field choice is left to the service.
            if (optFilterFields != null) {
                argList.put(PARAM_FIELDS, optFilterFields);
            }

            // Error code 429 is reported for every failure of this request except a JSON parse
            // error in the reply.
            executeDapiCall(snid, GET_PROFILES, argList, new GetProfilesResponseHandler(listener, 429));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create Get Profiles Request", e);
            listener.onError(429, e.getMessage());
        }
    }


    /**
     * Helper function to retrieve profiles with all the supported fields.
     */
    public void getAllFields(SocialUtil.SNID snid, JSONArray zids,
                             SocialUtil.SocialResponseListener<GetProfileResponse> listener) throws InvalidParameterException {
        // Copies the 13 ALL_FIELDS keys into a JSONArray. The zid check is left to get, so an
        // empty zid list still throws from there.
        JSONArray filterFields = new JSONArray();
        for (int i = 0; i < ALL_FIELDS.length; i++) {
            filterFields.put(ALL_FIELDS[i]);
        }

        get(snid, zids, filterFields, listener);
    }

    /**
     * Update a given profile.  The zid is only sent when it is non-empty.
     */
    public void set(SocialUtil.SNID snid, String zid, Profile profile, boolean includeNull,
                    SocialUtil.SocialResponseListener<Boolean> listener) throws InvalidParameterException {
        // A null profile throws, and a JSON conversion failure is rethrown as
        // InvalidParameterException, so callers see both as exceptions rather than listener
        // errors.
        if (profile == null) {
            throw new InvalidParameterException("Profile object is null");
        }
        try {
            // includeNull chooses between sending every supported field, blanked to "" when unset,
            // and sending only the fields that are set; see toJSONObject.
            JSONObject pro = Profile.toJSONObject(profile, includeNull);
            set(snid, zid, pro, listener);
        } catch (JSONException e) {
            throw new InvalidParameterException("Failed to convert profile object to json");
        }
    }

    /**
     * Update a given profile.  The zid is only sent when it is non-empty.
     *
     * @param fieldUpdates json objects containing field name value pairs to update
     */
    public void set(SocialUtil.SNID snid, String zid, JSONObject fieldUpdates,
                    SocialUtil.SocialResponseListener<Boolean> listener) {
        // If fieldUpdates is null, org.json's put removes the key, so the request goes out without
        // a fields entry.
        JSONObject argList = new JSONObject();
        try {
            // A null or empty zid is left out of the request; for example, zid "" sends only
            // {"fields":{...}}.
            if (zid != null && zid.length() > 0) {
                argList.put(PARAM_ZID, zid);
            }
            argList.put(PARAM_FIELDS, fieldUpdates);

            executeDapiCall(snid, SET_PROFILES, argList, new UpdateProfilesResponseHandler(listener, 429));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create Set Profiles Request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Allows to flag a user's profile
     */
    public void flag(SocialUtil.SNID snid, String zid, JSONArray lockFields,
                    SocialUtil.SocialResponseListener<Boolean> listener) {
        // Unlike set, the zid is put unconditionally. Because org.json drops a key whose value is
        // null, a null zid or a null lockFields is simply absent from the request.
        JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_DATA, lockFields);

            executeDapiCall(snid, FLAG_PROFILES, argList, new UpdateProfilesResponseHandler(listener, 429));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create Flag Profiles Request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Holds one user's profile values; the zid is fixed at construction, and the other values can
     * be changed afterwards.
     */
    public static class Profile {
        private final String mZid;
        private String mFirstName;
        private String mLastName;
        private UserPrivacy mPrivacy;
        private String mLastUpdate;
        private String mImage;
        private String mImageId;
        private String mLocation;
        private String mGender;
        private String mBirthday;
        private String mImageLock;
        private String mTextLock;
        private String mUserName;
        private String mPhone;
        public void setFirstName(String mFirstName) {
            this.mFirstName = mFirstName;
        }

        public void setLastName(String mLastName) {
            this.mLastName = mLastName;
        }

        public void setPrivacy(UserPrivacy mPrivacy) {
            this.mPrivacy = mPrivacy;
        }

        public void setLastUpdate(String mLastUpdate) {
            this.mLastUpdate = mLastUpdate;
        }

        public void setImage(String mImage) {
            this.mImage = mImage;
        }

        public void setImageId(String mImageId) {
            this.mImageId = mImageId;
        }

        public void setLocation(String mLocation) {
            this.mLocation = mLocation;
        }

        public void setGender(String mGender) {
            this.mGender = mGender;
        }

        public void setBirthday(String mBirthday) {
            this.mBirthday = mBirthday;
        }

        public void setImageLock(String mImageLock) {
            this.mImageLock = mImageLock;
        }

        public void setTextLock(String mTextLock) {
            this.mTextLock = mTextLock;
        }

        public void setUserName(String mUserName) {
            this.mUserName = mUserName;
        }

        /**
         * Filled only by the constructor or by setLocationName; fromJSONObject always leaves it
         * null.
         */
        private String mLocationName;

        /**
         * Maps each profile field to its JSON key; the UserName key is all lowercase, "username".
         */
        public enum ProfileField {
            Zid("zid"),
            FirstName("firstName"),
            LastName("lastName"),
            Privacy("privacy"),
            LastUpdate("lastUpdate"),
            Image("image"),
            ImageId("imageId"),
            Location("location"),
            LocationName("locationName"),
            Gender("gender"),
            Birthday("birthday"),
            ImageLock("imageLock"),
            TextLock("textLock"),
            UserName("username"),
            Phone ("phone");

            private String mKey = null;

            ProfileField(String key) {
                mKey = key;
            }

            public String getKey() {
                return mKey;
            }

            /**
             * Linear search by JSON key that returns null for an unknown or null key; e.g.
             * "username" gives UserName, but "userName" gives null.
             */
            public static ProfileField getProfileField(String value) {
                for (ProfileField field : ProfileField.values()) {
                    if (field.getKey().equals(value)) {
                        return field;
                    }
                }
                return null;
            }
        }


        /**
         * Arguments follow the ProfileField order, which is why fromJSONObject passes null in the
         * ninth slot for locationName.
         */
        public Profile(String zid,
                       String firstName,
                       String lastName,
                       UserPrivacy privacy,
                       String lastUpdate,
                       String image,
                       String imageId,
                       String location,
                       String locationName,
                       String gender,
                       String birthday,
                       String imageLock,
                       String textLock,
                       String username,
                       String phone) {
            mZid = zid;
            mFirstName = firstName;
            mLastName = lastName;
            mPrivacy = privacy;
            mLastUpdate = lastUpdate;
            mImage = image;
            mImageId = imageId;
            mLocation = location;
            mGender = gender;
            mBirthday = birthday;
            mImageLock = imageLock;
            mTextLock = textLock;
            mUserName = username;
            mPhone = phone;

            // The field starts as null, so a null locationName leaves it null either way.
            if (locationName != null) {
                mLocationName = locationName;
            }
        }

        /**
         * Each string field is read with null as the fallback, so missing keys become null. The
         * privacy value is read as a JSON object, null when absent, and handed to the UserPrivacy
         * constructor, so a privacy object is always created.
         */
        public static Profile fromJSONObject(String zid, JSONObject json) {
            UserPrivacy privacy = new UserPrivacy((JSONObject) json.opt(ProfileField.Privacy.getKey()));
            return new Profile(zid,
                    json.optString(ProfileField.FirstName.getKey(), null),
                    json.optString(ProfileField.LastName.getKey(), null),
                    privacy,
                    json.optString(ProfileField.LastUpdate.getKey(), null),
                    json.optString(ProfileField.Image.getKey(), null),
                    json.optString(ProfileField.ImageId.getKey(), null),
                    json.optString(ProfileField.Location.getKey(), null),
                    null,
                    json.optString(ProfileField.Gender.getKey(), null),
                    json.optString(ProfileField.Birthday.getKey(), null),
                    json.optString(ProfileField.ImageLock.getKey(), null),
                    json.optString(ProfileField.TextLock.getKey(), null),
                    json.optString(ProfileField.UserName.getKey(), null),
                    json.optString(ProfileField.Phone.getKey(), null)
                    );
        }

        /**
         * With includeNull true, all 12 keys are written and a null becomes ""; with false, only
         * non-null values are written. Phone, zid and location name are never written, and privacy
         * is written as its getValue() result. Example: a profile with only firstName "Ann" gives
         * {"firstName":"Ann"} when false, and twelve keys with eleven "" values when true.
         */
        public static JSONObject toJSONObject(Profile profile, boolean includeNull) throws JSONException {
            JSONObject json = new JSONObject();
            if (includeNull) {
                json.put(ProfileField.FirstName.getKey(), profile.getFirstName() != null ? profile.getFirstName() : "");
                json.put(ProfileField.LastName.getKey(), profile.getLastName() != null ? profile.getLastName() : "");
                json.put(ProfileField.Privacy.getKey(), profile.getPrivacy() != null ? profile.getPrivacy().getValue() : "");
                json.put(ProfileField.LastUpdate.getKey(), profile.getLastUpdate() != null ? profile.getLastUpdate() : "");
                json.put(ProfileField.Image.getKey(), profile.getImage() != null ? profile.getImage() : "");
                json.put(ProfileField.ImageId.getKey(), profile.getImageId() != null ? profile.getImageId() : "");
                json.put(ProfileField.Location.getKey(), profile.getLocation() != null ? profile.getLocation() : "");
                json.put(ProfileField.Gender.getKey(), profile.getGender() != null ? profile.getGender() : "");
                json.put(ProfileField.Birthday.getKey(), profile.getBirthday() != null ? profile.getBirthday() : "");
                json.put(ProfileField.ImageLock.getKey(), profile.getImageLock() != null ? profile.getImageLock() : "");
                json.put(ProfileField.TextLock.getKey(), profile.getTextLock() != null ? profile.getTextLock() : "");
                json.put(ProfileField.UserName.getKey(), profile.getUserName() != null ? profile.getUserName() : "");
            } else {
                if (profile.getFirstName() != null) {
                    json.put(ProfileField.FirstName.getKey(), profile.getFirstName());
                }
                if (profile.getLastName() != null) {
                    json.put(ProfileField.LastName.getKey(), profile.getLastName());
                }
                if (profile.getPrivacy() != null) {
                    json.put(ProfileField.Privacy.getKey(), profile.getPrivacy().getValue());
                }
                if (profile.getLastUpdate() != null) {
                    json.put(ProfileField.LastUpdate.getKey(), profile.getLastUpdate());
                }
                if (profile.getImage() != null) {
                    json.put(ProfileField.Image.getKey(), profile.getImage());
                }
                if (profile.getImageId() != null) {
                    json.put(ProfileField.ImageId.getKey(), profile.getImageId());
                }
                if (profile.getLocation() != null) {
                    json.put(ProfileField.Location.getKey(), profile.getLocation());
                }
                if (profile.getGender() != null) {
                    json.put(ProfileField.Gender.getKey(), profile.getGender());
                }
                if (profile.getBirthday() != null) {
                    json.put(ProfileField.Birthday.getKey(), profile.getBirthday());
                }
                if (profile.getImageLock() != null) {
                    json.put(ProfileField.ImageLock.getKey(), profile.getImageLock());
                }
                if (profile.getTextLock() != null) {
                    json.put(ProfileField.TextLock.getKey(), profile.getTextLock());
                }
                if (profile.getUserName() != null) {
                    json.put(ProfileField.UserName.getKey(), profile.getUserName());
                }
            }
            return json;
        }

        public String getZid() {
            return mZid;
        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getLastName() {
            return mLastName;
        }

        public String getUserName() {
            return mUserName;
        }

        public String getPhone() {
            return mPhone;
        }

        public void setPhone(String phone) {
            this.mPhone = phone;
        }

        public UserPrivacy getPrivacy() {
            return mPrivacy;
        }

        public String getLastUpdate() {
            return mLastUpdate;
        }

        public String getImage() {
            return mImage;
        }

        public String getImageId() {
            return mImageId;
        }

        public String getLocation() {
            return mLocation;
        }

        public String getGender() {
            return mGender;
        }

        public String getBirthday() {
            return mBirthday;
        }

        public String getImageLock() {
            return mImageLock;
        }

        public String getTextLock() {
            return mTextLock;
        }

        public String getLocationName() {
            return mLocationName;
        }

        /**
         * Resolves the "lat,long" location into a readable location name:
         * the city line for US addresses, otherwise the country name.
         */
        public void setLocationName(Context ctx) {

            if (mLocation != null) {
                // Precondition: mLocation must hold two comma-separated numbers such as
                // "37.77,-122.41". Text without a comma, or with non-numeric parts, makes the
                // split indexing or the parse throw, and that exception is not caught here.
                String latLong[] = getLocation().split(",");
                double latitude = Double.parseDouble(latLong[0]);
                double longitude = Double.parseDouble(latLong[1]);
                Geocoder gcd = new Geocoder(ctx);
                List<Address> addresses;
                try {
                    // Asks for at most one address; the lookup is synchronous, so the calling
                    // thread waits for it.
                    addresses = gcd.getFromLocation(latitude, longitude, 1);
                    // With no matching address, mLocationName keeps its previous value.
                    if (!addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        // Only an exact country name of "United States" takes the city-line
                        // branch. Every other country, including a null country name, stores the
                        // country name, which may itself be null.
                        if ("United States".equals(address.getCountryName())) {
                            String zipCode = address.getPostalCode();
                            String cityLine = address.getAddressLine(1);
                            // US branch keeps address line 1 with the postal code text removed, so
                            // "City, ST 94103" becomes "City, ST " with the trailing space kept;
                            // without a postal code the line is kept whole, and without a line 1
                            // mLocationName is left unchanged.
                            if (cityLine != null) {
                                mLocationName = zipCode == null ? cityLine : cityLine.replace(zipCode, "");
                            }
                        } else {
                            mLocationName = address.getCountryName();
                        }
                    } 
                } catch (IOException e) {
                    // On a lookup failure the stack trace is printed and mLocationName keeps its
                    // previous value.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public String toString() {
            // Lists the fields in a fixed order ending with username; the location name is not
            // included.
            StringBuffer out = new StringBuffer();
            out.append('{');
            out.append(ProfileField.Zid.getKey()).append('=').append(mZid).append(',');
            out.append(ProfileField.FirstName.getKey()).append('=').append(mFirstName).append(',');
            out.append(ProfileField.LastName.getKey()).append('=').append(mLastName).append(',');
            out.append(ProfileField.Privacy.getKey()).append('=').append(mPrivacy).append(',');
            out.append(ProfileField.LastUpdate.getKey()).append('=').append(mLastUpdate).append(',');
            out.append(ProfileField.Image.getKey()).append('=').append(mImage).append(',');
            out.append(ProfileField.ImageId.getKey()).append('=').append(mImageId).append(',');
            out.append(ProfileField.Location.getKey()).append('=').append(mLocation).append(',');
            out.append(ProfileField.Gender.getKey()).append('=').append(mGender).append(',');
            out.append(ProfileField.Birthday.getKey()).append('=').append(mBirthday).append(',');
            out.append(ProfileField.ImageLock.getKey()).append('=').append(mImageLock).append(',');
            out.append(ProfileField.TextLock.getKey()).append('=').append(mTextLock).append(',');
            out.append(ProfileField.Phone.getKey()).append('=').append(mPhone).append(',');
            out.append(ProfileField.UserName.getKey()).append('=').append(mUserName);
            out.append('}');
            return out.toString();
        }

    }

}
