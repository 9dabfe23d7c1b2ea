/*
 * Builds JSON argument objects for a set of remote DAPI methods, sends them through
 * ConnectionManager, and turns the JSON replies into plain result objects that it hands to a
 * caller's SocialResponseListener. Each public request method first checks for a listener and
 * fills a JSONObject of arguments. It then passes that object to executeDapiCall, which
 * authenticates with the UserSession stored for a given SNID, or to executePublicDapiCall, which
 * sends only an app id. Each request is paired with one of the private response handler classes.
 * The handler wraps the caller's listener in SafeSocialResponseListener and parses the
 * DAPIResponse with the static parse helpers or the nested model classes' constructors and
 * fromJSON methods. It then reports either onRequestComplete or onError, using the error code
 * fixed when the handler was built. One instance, created lazily by getSharedInstance and holding
 * the application Context, serves all calls.
 */
package com.meldelix.api;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.ClientIdUtil;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds only the application Context. The constructor is private, so instances come
 * from getSharedInstance. The non-static inner model classes, such as MscGame, MscExperiment and
 * MscFriend, need an enclosing Msc instance to be created, and the inner response handlers supply
 * it implicitly when they build them.
 */
public class Msc {
    private static final String TAG = Msc.class.getSimpleName();
    /**
     * Lazily created shared instance; it is written and read only inside the synchronized
     * getSharedInstance.
     */
    private static Msc mMSC = null;
    /**
     * Application context, used for the session lookup, the client id lookup and
     * ConnectionManager.init before each request. Storing the application context rather than the
     * caller's context keeps the singleton from holding on to a short-lived screen.
     */
    private final Context mContext;

    /**
     * Remote method names. Each public request method sends exactly one of these as the DAPI
     * request method, and the reply shape its handler expects depends on which one.
     */
    private static final String GET_FRIENDS = "msc.getFriends";
    private static final String GET_GAMES = "sgs.getGameDefs";
    private static final String GET_USERGAMES_WITHSTATS = "msc.getUserGamesWithStats";
    private static final String GET_FACEBOOKFRIENDS = "msc.getFacebookFriends";
    private static final String GET_ZYNGAFRIENDS = "msc.getMeldelixFriends";
    private static final String FIRSTTIME_FACEBOOKCONNECT = "msc.firstTimeFacebookConnect";
    private static final String GET_FRIENDREQUESTS = "msc.getFriendRequests";
    private static final String GET_SUGGESTEDFRIENDS = "msc.getSuggestedFriends";
    private static final String GET_PROMO = "msc.getPromo";
    private static final String GET_EXPERIMENTS = "msc.getExperimentsForUser";

    /**
     * Argument keys for the JSONObject that becomes the request's argument string. The values are
     * sent with exactly these spellings, so renaming a value changes what goes over the wire.
     */
    private static final String PARAM_SNID = "snId";
    private static final String PARAM_SNUID = "snuId";
    private static final String PARAM_CALLER_GAMEID = "callerGameId";
    private static final String PARAM_CLIENTID = "clientId";
    private static final String PARAM_NUMRECS = "numRecs";
    private static final String PARAM_RETGAMEDEFS = "retGameDefs";
    private static final String PARAM_RETPLAYERPROFILE = "retPlayerProfile";
    private static final String PARAM_USENUMRECS = "useNumRecs";
    private static final String PARAM_ACTIVEGAMEFRIENDS = "activeGameFriends";
    private static final String PARAM_NEWGAMEFRIENDS = "newGameFriends";
    private static final String PARAM_FBID = "fbid";
    private static final String PARAM_GAMEID = "gameId";
    private static final String PARAM_ZID = "zid";
    private static final String PARAM_MYZID = "viewerZid";
    private static final String PARAM_OPPONENTZID = "targetZid";
    private static final String PARAM_EXPERIMENT_VERSION = "experimentVersion";

    /**
     * Key under which a JSONArray of wanted user fields is sent. The WITH_INFO_ constants below
     * serve two roles: they are the values that can go in that array, and they are the keys
     * MscUser, MscFriendRequest and MscSuggestedFriend read back from replies.
     */
    private static final String PARAM_WITH_INFO = "withInfo";
    public static final String WITH_INFO_ZID = "zid";
    public static final String WITH_INFO_USER_NAME = "username";
    public static final String WITH_INFO_FIRST_NAME = "firstName";
    public static final String WITH_INFO_LAST_NAME = "lastName";
    public static final String WITH_INFO_LOCATION = "location";
    public static final String WITH_INFO_GENDER = "gender";
    public static final String WITH_INFO_PRIVACY = "privacy";
    public static final String WITH_INFO_IMAGE = "image";
    public static final String WITH_INFO_IMAGE_ID = "imageId";
    public static final String WITH_INFO_LAST_UPDATE = "lastUpdate";
    public static final String WITH_INFO_BIRTHDAY = "birthday";
    public static final String WITH_INFO_IMAGE_LOCK = "imageLock";
    public static final String WITH_INFO_TEXT_LOCK = "textLock";

    /**
     * Private so that getSharedInstance is the only way to obtain an instance.
     */
    private Msc(Context context) {
        super();
        this.mContext = context;
    }

    /**
     * Returns the one shared instance, creating it on the first call from the argument's
     * application context; later calls ignore their context argument. Synchronized so that two
     * threads racing on the first call cannot both create an instance.
     */
    public static synchronized Msc getSharedInstance(Context context) {
        if (mMSC == null) {
            mMSC = new Msc(context.getApplicationContext());
        }
        return mMSC;
    }

    /**
     * Sends an authenticated request. It looks up the UserSession stored for snid, builds a
     * DAPIRequest carrying the session's app id, DAPI token and DAPI user, and queues it. argList
     * is turned into a string at this point, so changes made to it afterwards do not reach the
     * request. A missing session throws InvalidParameterException before anything is sent. The
     * public callers catch only JSONException, so this runtime exception reaches their own
     * callers.
     */
    private void executeDapiCall(SNID snid, String requestMethod, JSONObject argList,
            ResponseListener<DAPIResponse> responseListener) throws InvalidParameterException,
            IllegalStateException {
        UserSession session = UserSessionManager.getInstance(this.mContext).getSession(snid);
        if (session == null) {
            throw new InvalidParameterException(
                                                "User session is null. No valid session found for snid: "
                                                        + snid);
        }
        // UserSession.sDapiUrl is a static field read at call time, so each request goes to
        // whatever URL is set when it is built.
        DAPIRequest request = new DAPIRequest(UserSession.sDapiUrl, requestMethod, argList
                .toString(), session.mAppId, snid, session.getDapiToken(), session.getDapiUser(),
                responseListener);
        // ConnectionManager is initialised with the stored context before every request, so a
        // request does not depend on anything else having initialised it first.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * Sends a request without any user session: only the method, the serialised arguments and the
     * caller's appId go into the DAPIRequest, so no session lookup can fail. getGames and
     * getGamesXPromo use this path.
     */
    private void executePublicDapiCall(String requestMethod, JSONObject argList,
            String appId, ResponseListener<DAPIResponse> responseListener)
            throws InvalidParameterException, IllegalStateException {
        DAPIRequest request = new DAPIRequest(UserSession.sDapiUrl, requestMethod,
                argList.toString(), appId, responseListener);
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * Requests the friends of a user.
     * 
     * @param snuid
     *            the user id on the given social network
     * @param numberOfRecordsRequested
     *            number of records to request from the server
     * @param retGameDefs
     *            if true, the server will return the game definitions also
     * @param retPlayerProfile
     *            if true, the server will return the user definitions also
     * 
     */
    public void getFriends(SNID mSnid, String snuid, int callerGameId,
            int numberOfRecordsRequested, boolean retGameDefs, boolean retPlayerProfile,
            boolean useNumrecs, SocialResponseListener<List<MscFriend>> listener)
            throws InvalidParameterException {
        // A listener is required because results arrive only asynchronously through it. Checking
        // first keeps a request from being sent with nowhere to report, and every public request
        // method begins with this same check.
        if (listener == null) {
            throw new InvalidParameterException(
                                                "Need a listener to callback with the response");
        }

        // All puts and the send happen inside the try, so a JSONException raised while building
        // arguments is reported through listener.onError with code 429 instead of being thrown.
        JSONObject argList = new JSONObject();
        try {
            // mSnid is stored as the enum object itself; org.json writes such values out using
            // their toString when the arguments are serialised.
            argList.put(PARAM_SNID, mSnid);
            argList.put(PARAM_SNUID, snuid);
            argList.put(PARAM_CALLER_GAMEID, callerGameId);
            // The client id comes from ClientIdUtil for the stored context, so callers cannot
            // choose it.
            argList.put(PARAM_CLIENTID, ClientIdUtil.getClientId(mContext));
            argList.put(PARAM_NUMRECS, numberOfRecordsRequested);
            argList.put(PARAM_RETGAMEDEFS, retGameDefs);
            argList.put(PARAM_RETPLAYERPROFILE, retPlayerProfile);
            argList.put(PARAM_USENUMRECS, useNumrecs);
            argList.put(PARAM_ACTIVEGAMEFRIENDS, useNumrecs);
            argList.put(PARAM_NEWGAMEFRIENDS, useNumrecs);

            // The handler is built with error code 411, which it reports for every failure once
            // the request has been sent. Code 429 below is used only when the arguments could not
            // be built.
            executeDapiCall(mSnid, GET_FRIENDS, argList,
                    new FriendListResponseHandler(listener, 411) {
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getFriendsRequest", e);
            // In these catch blocks the caller's listener is called directly, not through
            // SafeSocialResponseListener. An exception thrown by the listener therefore propagates
            // out of the request method.
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * This is a convenience call to getSuggestedFriends(zid, callerGameId, withInfo, listener)
     * that requests all withInfo fields
     * 
     * @param zid
     * @param callerGameId
     * @param listener
     * @throws InvalidParameterException
     */
    public void getSuggestedFriends(String zid, String callerGameId,
            SocialResponseListener<MscSuggestedFriends> listener) throws InvalidParameterException {
        // Builds a fresh array of all thirteen WITH_INFO_ fields on each call, so the server is
        // asked for every profile field.
        getSuggestedFriends(zid, callerGameId, getAllWithInfoJSONArray(), listener);
    }

    /**
     * Asks for suggested friends of zid for callerGameId. SuggestedListResponseHandler parses the
     * reply into an MscSuggestedFriends and reports a result with no friends as an error. A null
     * withInfo leaves the key out entirely rather than sending an empty array.
     */
    public void getSuggestedFriends(String zid, String callerGameId, JSONArray withInfo,
            SocialResponseListener<MscSuggestedFriends> listener) throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException(
                                                "Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_GAMEID, callerGameId);
            if (withInfo != null) {
                argList.put(PARAM_WITH_INFO, withInfo);
            }
            // Suggested friends always use the session for the MeldelixWFN network, whatever network
            // the user came from.
            executeDapiCall(SNID.MeldelixWFN, GET_SUGGESTEDFRIENDS, argList,
                    new SuggestedListResponseHandler(listener, 411) {
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getFriendsRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Requests the friends of the user identified by fbid for gameId, authenticated with the
     * SNID.Facebook session, so it throws InvalidParameterException when that session is absent.
     * The reply is an object keyed by user id; FacebookFriendListResponseHandler turns each value
     * into an MscUser through parseFacebookFriend.
     */
    public void getFacebookFriends(String fbid, String gameId,
            SocialResponseListener<List<MscUser>> listener) throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException(
                                                "Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_FBID, fbid);
            argList.put(PARAM_GAMEID, gameId);

            executeDapiCall(SNID.Facebook, GET_FACEBOOKFRIENDS, argList,
                    new FacebookFriendListResponseHandler(listener, 411) {
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getFriendsRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * This is a convenience call to getMeldelixFriends(zid, withInfo) call to avoid giving arrayList every time
     * 
     * @param zid
     * @param listener
     * @throws InvalidParameterException
     */
    public void getMeldelixFriends(String zid, SocialResponseListener<List<MscUser>> listener)
            throws InvalidParameterException {
        // Uses the same freshly built all-fields array as the suggested friends convenience call.
        getMeldelixFriends(zid, getAllWithInfoJSONArray(), listener);
    }

    /**
     * Here the network is sent twice: as the session selector and as the snId argument. The reply
     * is expected to be a JSON array of user objects. MeldelixFriendsResponseHandler treats data
     * that is not an array as an empty list rather than an error.
     */
    public void getMeldelixFriends(String zid, JSONArray withInfo,
            SocialResponseListener<List<MscUser>> listener) throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException(
                                                "Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, SocialUtil.SNID.MeldelixWFN);
            if (withInfo != null) {
                argList.put(PARAM_WITH_INFO, withInfo);
            }

            executeDapiCall(SNID.MeldelixWFN, GET_ZYNGAFRIENDS, argList,
                    new MeldelixFriendsResponseHandler(listener, 411) {});
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getFriendsRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Requests the friend requests of a user.
     * 
     * @param zid
     * @param withInfo
     * @param listener
     * @throws InvalidParameterException
     */
    public void getFriendRequests(String zid, JSONArray withInfo,
            SocialResponseListener<List<MscFriendRequest>> listener)
            throws InvalidParameterException {

        if (listener == null) {
            throw new InvalidParameterException(
                                                "Need a listener to callback with the response");
        }

        // Friend requests use the SNID.MeldelixWFN session. The reply is a JSON array parsed by
        // FriendRequestsResponseHandler, which reports an empty list as an error rather than
        // delivering it.
        JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            if (withInfo != null) {
                argList.put(PARAM_WITH_INFO, withInfo);
            }
            executeDapiCall(SNID.MeldelixWFN, GET_FRIENDREQUESTS, argList,
                    new FriendRequestsResponseHandler(listener, 411));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getFriendsRequest");
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * requests what games the user has played, and stats on those games
     * 
     * @param myZid
     *            the user to get stats for
     * @param opponentZid
     *            AKA otherZid, only return the games that these two players have played against each other
     * @param listener
     *            handler of the response, will receive a list of game stats per zid
     * @throws InvalidParameterException
     */
    public void getUserGamesWithStats(String myZid, String opponentZid,
            SocialResponseListener<List<MscGamesStats>> listener) throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException(
                                                "Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();
        try {
            // myZid is sent as viewerZid and opponentZid as targetZid. The reply is an object
            // keyed by zid whose values are objects keyed by game id; GameStatsResponseHandler
            // turns it into one MscGamesStats per zid.
            argList.put(PARAM_MYZID, myZid);
            argList.put(PARAM_OPPONENTZID, opponentZid);
            executeDapiCall(SNID.MeldelixWFN, GET_USERGAMES_WITHSTATS, argList,
                    new GameStatsResponseHandler(listener, 411) {});
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getFriendsRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * get information about all games
     * 
     * @param applicationId
     * @param listener
     * @throws InvalidParameterException
     */
    public void getGames(String applicationId, SocialResponseListener<List<MscGame>> listener)
            throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException(
                                                "Need a listener to callback with the response");
        }

        // No session is needed: the request carries only the client id and the applicationId
        // passed in. The reply's gdefs object is turned into MscGame entries. This handler uses
        // 429 for every failure, while the session-based friend calls use 411.
        JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_CLIENTID, ClientIdUtil.getClientId(this.mContext));
            executePublicDapiCall(GET_GAMES, argList, applicationId, new GamesListResponseHandler(
                    listener, 429) {});
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getFriendsRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Get cross-promotion data for games.
     */
    public void getGamesXPromo(String applicationId, String zid, String installTime,
            Map<String, MscGamesXpromoStatsItem> adsShown,
            SocialResponseListener<MscGamesXpromo> listener) throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException(
                                                "Need a listener to callback with the response");
        }
        // The whole argument object, including the adsShown map, is built inside the try, so a
        // JSONException from any put goes to the 429 branch.
        try {
            JSONObject argList = new JSONObject();
            argList.put(PARAM_CLIENTID, ClientIdUtil.getClientId(this.mContext));
            argList.put(PARAM_GAMEID, applicationId);
            // installTime is passed on as given, without parsing. zid is sent under a literal key
            // with the same spelling as PARAM_ZID.
            argList.put("installTime", installTime);
            argList.put("zid", zid);

            // adsShown becomes an object keyed by the map's keys, each value holding that entry's
            // total and today counts. A null map still sends an empty object, so the adsShown key
            // is always present. Example: a map entry "5" with total 3 and today 1 is sent as
            // {"5":{"total":3,"today":1}}.
            JSONObject shown = new JSONObject();
            if (adsShown != null) {
                for (Map.Entry<String, MscGamesXpromoStatsItem> item : adsShown.entrySet()) {
                    JSONObject statsItem = new JSONObject();
                    MscGamesXpromoStatsItem stats = item.getValue();
                    statsItem.put("total", stats.total);
                    statsItem.put("today", stats.today);
                    shown.put(item.getKey(), statsItem);
                }
            }
            argList.put("adsShown", shown);

            executePublicDapiCall(GET_PROMO, argList, applicationId,
                    new GamesXpromoResponseHandler(listener, 429) {});
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getGamesXPromo request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * @param appId
     *            app ID to use for the API request.
     * @param listener
     *            callback for the response
     * @throws InvalidParameterException
     */
    public void getExperimentsForUser(String appId,
            SocialResponseListener<List<MscExperiment>> listener) throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException(
                                                "Need a listener to callback with the response");
        }

        // Uses the SNID.Anonymous session, so it throws InvalidParameterException when that
        // session is absent. The error code is 429 rather than 411.
        JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_CLIENTID, ClientIdUtil.getClientId(this.mContext));
            // experimentVersion is sent as the string "2", not as a number.
            argList.put(PARAM_EXPERIMENT_VERSION, "2");
            executeDapiCall(SNID.Anonymous, GET_EXPERIMENTS, argList,
                    new ExperimentsResponseHandler(listener, 429) {});
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getFriendsRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Returns a new array on each call, so a caller may add or remove fields without affecting
     * later requests. The order follows the WITH_INFO_ constants as declared.
     */
    public JSONArray getAllWithInfoJSONArray() {
        JSONArray allWithInfo = new JSONArray().put(WITH_INFO_ZID).put(WITH_INFO_USER_NAME)
                .put(WITH_INFO_FIRST_NAME).put(WITH_INFO_LAST_NAME).put(WITH_INFO_LOCATION)
                .put(WITH_INFO_GENDER).put(WITH_INFO_PRIVACY).put(WITH_INFO_IMAGE)
                .put(WITH_INFO_IMAGE_ID).put(WITH_INFO_LAST_UPDATE).put(WITH_INFO_BIRTHDAY)
                .put(WITH_INFO_IMAGE_LOCK).put(WITH_INFO_TEXT_LOCK);
        return allWithInfo;
    }

    /**
     * Converts a JSONArray into a list of strings, returning null for a null array so callers can
     * tell a missing key from an empty array. Each element is read with optString and a null
     * fallback, so a number element such as 12 becomes "12".
     */
    public static List<String> toList(JSONArray arrayObject) {
        List<String> result;
        if (arrayObject == null) {
            result = null;
        } else {
            result = new ArrayList<>(arrayObject.length());
            for (int index = 0; index < arrayObject.length(); index++) {
                result.add(arrayObject.optString(index, null));
            }
        }
        return result;
    }

    /**
     * Accepts the games key in two shapes: an object keyed by game id, whose values may carry an
     * lpt last play time, or a plain array of game ids. Returns null when the key is missing or is
     * neither shape. Example: {"games":{"7":{"lpt":1500}}} yields one entry with game id 7 and
     * time 1500, while {"games":["7"]} yields game id 7 with time 0.
     */
    private static List<MscUserPlayTime> parseUserGames(String zid, JSONObject userObject) {
        List<MscUserPlayTime> outGames = null;

        JSONObject gamesList = userObject.optJSONObject("games");
        if (gamesList != null) {
            outGames = parseUserGamesObject(zid, gamesList);
        } else {
            JSONArray gamesArray = userObject.optJSONArray("games");
            if (gamesArray != null) {
                outGames = parseUserGamesArray(zid, gamesArray);
            }
        }
        return outGames;
    }

    /**
     * Walks the object's keys and skips entries whose value is not an object. A missing lpt
     * becomes 0. Every entry records the owning zid, so flattened lists can still be grouped by
     * user. The result order follows JSONObject key iteration, which need not match the order in
     * the reply text.
     */
    private static List<MscUserPlayTime> parseUserGamesObject(String zid, JSONObject gamesList) {
        List<MscUserPlayTime> games = new ArrayList<MscUserPlayTime>();
        Iterator<?> keys = gamesList.keys();
        while (keys.hasNext()) {
            String gameId = keys.next().toString();
            JSONObject game = gamesList.optJSONObject(gameId);
            if (game != null) {
                MscUserPlayTime gameData = new MscUserPlayTime();
                gameData.mZid = zid;
                gameData.mGameId = gameId;
                gameData.mLastPlayTime = game.optLong("lpt", 0);
                games.add(gameData);
            }
        }
        return games;
    }

    /**
     * Drops elements that are empty strings or cannot be read, using the TextUtils.isEmpty check.
     * Kept ids get a last play time of 0, because the array form carries no times.
     */
    private static List<MscUserPlayTime> parseUserGamesArray(String zid, JSONArray gamesArray) {
        List<MscUserPlayTime> games = new ArrayList<MscUserPlayTime>();
        for (int index = 0; index < gamesArray.length(); index++) {
            String game = gamesArray.optString(index);
            if (!TextUtils.isEmpty(game)) {
                MscUserPlayTime gameData = new MscUserPlayTime();
                gameData.mZid = zid;
                gameData.mGameId = game;
                gameData.mLastPlayTime = 0L;
                games.add(gameData);
            }
        }
        return games;
    }

    /**
     * Reads the mapping object, keyed by network id, into one flat record per network, each
     * keeping the owning zid plus the mapped zid and snuid. Returns null if mapping is absent, and
     * skips values that are not objects. A missing inner zid or snuid becomes an empty string,
     * because optString is called without a fallback.
     */
    private static List<MscUserSnidMapping> parseUserSnidMapping(String zid, JSONObject userObject) {
        List<MscUserSnidMapping> outMappings = null;
        JSONObject mapping = userObject.optJSONObject("mapping");
        if (mapping != null) {
            outMappings = new ArrayList<MscUserSnidMapping>();
            Iterator<?> snidIter = mapping.keys();
            while (snidIter.hasNext()) {
                String nextSnid = snidIter.next().toString();
                JSONObject snidData = mapping.optJSONObject(nextSnid);
                if (snidData != null) {
                    MscUserSnidMapping data = new MscUserSnidMapping();
                    data.mZid = zid;
                    data.mMappedSnid = nextSnid;
                    data.mMappedZid = snidData.optString("zid");
                    data.mMappedSnuid = snidData.optString("snuid");
                    outMappings.add(data);
                }
            }
        }
        return outMappings;
    }

    /**
     * Flattens playHistory into one record per game in gamePlayHistory and copies the user's
     * overall playCount into each record. Counts are stored as strings, with missing ones becoming
     * "0", while days is copied as text and is empty when missing. A playHistory without
     * gamePlayHistory gives an empty list; no playHistory gives null. Example: playCount 9 and
     * {"3":{"wins":2}} give one record with total "9", game 3, wins "2", losses "0".
     */
    private static List<MscUserPlayHistory> parseUserPlayHistory(String zid, JSONObject userObject) {
        List<MscUserPlayHistory> outPlayHistory = null;
        JSONObject playHistory = userObject.optJSONObject("playHistory");
        if (playHistory != null) {
            outPlayHistory = new ArrayList<MscUserPlayHistory>();
            String playCountUserTotal = String.valueOf(playHistory.optInt("playCount", 0));
            JSONObject gamePlayHistory = playHistory.optJSONObject("gamePlayHistory");
            if (gamePlayHistory != null) {
                Iterator<?> gamesIter = gamePlayHistory.keys();
                while (gamesIter.hasNext()) {
                    String gameId = (String) gamesIter.next();
                    JSONObject gameData = gamePlayHistory.optJSONObject(gameId);
                    if (gameData != null) {
                        MscUserPlayHistory data = new MscUserPlayHistory();
                        data.mZid = zid;
                        data.mPlayCountUserTotal = playCountUserTotal;
                        data.mGameId = gameId;
                        data.mWins = String.valueOf(gameData.optInt("wins", 0));
                        data.mLosses = String.valueOf(gameData.optInt("losses", 0));
                        data.mDraws = String.valueOf(gameData.optInt("draws", 0));
                        data.mDays = gameData.optString("days");
                        data.mTotal = String.valueOf(gameData.optInt("total", 0));
                        outPlayHistory.add(data);
                    }
                }
            }
        }
        return outPlayHistory;
    }

    /*************************************** Response Handlers ***************************************/

    private static class SafeSocialResponseListener<T> implements SocialResponseListener<T> {

        /**
         * The caller's listener, which may be null; when it is, every callback is dropped. All
         * response handlers deliver results through this wrapper, so an exception thrown by caller
         * code is logged instead of escaping the handler's callback.
         */
        private SocialResponseListener<T> mListener;

        SafeSocialResponseListener(SocialResponseListener<T> listener) {
            super();
            this.mListener = listener;
        }

        @Override
        public void onRequestComplete(T response) {
            // Only Exception is caught; an Error thrown by the listener still propagates.
            try {
                if (mListener != null) {
                    mListener.onRequestComplete(response);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onRequestComplete listener", e);
            }
        }

        @Override
        public void onError(int status, String error) {
            try {
                if (mListener != null) {
                    mListener.onError(status, error);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
        }

    }

    /**
     * Turns the experiments reply, an object mapping experiment name to variant, into
     * MscExperiment entries. As a non-static inner class it can construct MscExperiment, which
     * also needs an enclosing Msc instance.
     */
    private class ExperimentsResponseHandler implements
            ResponseListener<DAPIResponse> {

        private final int mErrorCode;
        /**
         * mErrorCode is fixed at construction and replaces the transport status in failures. The
         * listener field always holds the SafeSocialResponseListener wrapper, never the raw caller
         * listener.
         */
        private final SocialResponseListener<List<MscExperiment>> mListener;

        public ExperimentsResponseHandler(SocialResponseListener<List<MscExperiment>> listener,
                int errorCode) {
            mErrorCode = errorCode;
            mListener = new SafeSocialResponseListener<List<MscExperiment>>(listener);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, DAPIResponse response) {
            // Success requires both a non-null response and isSuccess(); anything else is reported
            // with mErrorCode and a fixed message.
            if (null != response && response.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + response);

                JSONObject responseObject;
                try {
                    responseObject = response.getDataJSONObject();
                    ArrayList<MscExperiment> result = new ArrayList<MscExperiment>();

                    // A null data object still completes with an empty list rather than an error.
                    // A JSONException while reading the data or any value fails the whole reply
                    // with mErrorCode, and no partial list is delivered.
                    if (responseObject != null) {
                        Iterator<?> iter = responseObject.keys();
                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            String value = responseObject.getString(key);
                            result.add(new MscExperiment(key, value));
                        }
                    }

                    mListener.onRequestComplete(result);
                } catch (JSONException e) {
                    Log.e(TAG, "Missing data element from DAPI response");
                    mListener.onError(mErrorCode, "Friends request failed");
                }
            } else {
                Log.e(TAG, "DAPI Experiments  call request failed: "
                        + (response == null ? null : response.getMsg()));
                mListener.onError(mErrorCode,
                        "Experiments call failed - content null or result is failure");
            }

        }

        /**
         * Unlike the other handlers, this one passes status 600 through unchanged and maps every
         * other status to mErrorCode. The try adds a second guard on top of the wrapper's own
         * catch.
         */
        @Override
        public void onError(int statusCode, String msg, DAPIResponse errResponse) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            try {
                // status 600 is passed through to the caller unchanged
                if (statusCode == 600) {
                    mListener.onError(statusCode, msg);
                } else {
                    mListener.onError(mErrorCode, msg);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of getFriend response", e);
            }
        }
    }

    /**
     * Name and variant pair for one experiment, built from one key of the experiments reply. It is
     * non-static, so only code holding an Msc instance can create one.
     */
    public class MscExperiment {
        public String experimentName;
        public String variant;

        public MscExperiment(String key, String value) {
            this.experimentName = key;
            this.variant = value;
        }
    }

    /**
     * Parses the promo reply into an MscGamesXpromo. version and waitTime are required integers.
     * games is an object keyed by game id whose values supply asset, install and play URL fields.
     */
    private class GamesXpromoResponseHandler implements ResponseListener<DAPIResponse> {
        private final int mErrorCode;
        private final SocialResponseListener<MscGamesXpromo> mListener;

        public GamesXpromoResponseHandler(SocialResponseListener<MscGamesXpromo> listener,
                int errorCode) {
            this.mErrorCode = errorCode;
            this.mListener = new SafeSocialResponseListener<>(listener);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                DAPIResponse response) {
            // out is created before the success check but is delivered only on the success path.
            MscGamesXpromo out = new MscGamesXpromo();

            if (null != response && response.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + response);

                JSONObject gamesData;
                try {
                    JSONObject responseObject = response.getDataJSONObject();

                    // getInt throws when version or waitTime is missing, which fails the whole
                    // reply through the outer catch.
                    out.version = responseObject.getInt("version");
                    out.waitTime = responseObject.getInt("waitTime");
                    try {
                        gamesData = responseObject.getJSONObject("games");
                    } catch (JSONException e) {
                        // we get empty JSONArray here instead of empty JSONObject
                        Log.d(TAG, "Got empty JSONArray instead of empty JSONObject. No games xPromo to display anyway (GamesXpromo)");
                        // When "games" is not an object, it is treated as an empty games object.
                        gamesData = new JSONObject();
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "Missing data element from DAPI response (GamesXpromo)", e);
                    mListener.onError(mErrorCode, "GamesXpromo request failed");
                    return;
                }

                // games is always non-null in a delivered result; it is empty when the reply had
                // no games.
                out.games = new HashMap<String, MscGamesXpromoItem>();
                if (gamesData.length() > 0) {
                    Iterator<String> gameIds = gamesData.keys();

                    while (gameIds.hasNext()) {
                        // Every field of a game is required. One malformed game, for example one
                        // missing install_url, reports an error for the whole reply and discards
                        // the games already parsed.
                        try {
                            String gameID = gameIds.next();
                            JSONObject game = gamesData.getJSONObject(gameID);
                            MscGamesXpromoItem outItem = new MscGamesXpromoItem();
                            outItem.assetSquare = game.getString("asset_square");
                            outItem.assetFull = game.getString("asset_full");
                            outItem.installUrl = game.getString("install_url");
                            // play_url must be an array. Each element is read with getString, and
                            // the list keeps the array's order.
                            JSONArray playUrls = game.getJSONArray("play_url");
                            outItem.playUrl = new ArrayList<String>(playUrls.length());

                            for (int index = 0; index < playUrls.length(); index++) {
                                outItem.playUrl.add(playUrls.getString(index));
                            }

                            out.games.put(gameID, outItem);
                        } catch (Exception e) {
                            Log.e(TAG, "Error building dapi response", e);
                            mListener.onError(mErrorCode, "GamesXpromo request failed");
                            return;
                        }
                    }
                }

                mListener.onRequestComplete(out);
            } else {
                // The failure message includes the server message, or the text null when there is
                // no response, plus statusCode.
                String errMessage;
                errMessage = "DAPI GamesXpromo call request failed: " +
                        (response == null ? null : response.getMsg()) +
                        ", responseCode=" + statusCode;
                Log.e(TAG, errMessage);
                mListener.onError(mErrorCode, errMessage);
            }
        }

        /**
         * Transport failures keep the transport's message but replace its status with mErrorCode.
         */
        @Override
        public void onError(int statusCode, String msg, DAPIResponse errResponse) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            mListener.onError(mErrorCode, msg);
        }
    }

    /**
     * Result of the promo call. version and waitTime are copied from the reply as given, and games
     * maps each game id to its MscGamesXpromoItem.
     */
    public class MscGamesXpromo {
        public int version;
        public int waitTime;
        public Map<String, MscGamesXpromoItem> games;
    }

    public class MscGamesXpromoItem {
        public String assetSquare;
        public String assetFull;
        public String installUrl;
        public List<String> playUrl;
    }

    /**
     * Per-ad display counts the caller supplies to getGamesXPromo. It is static, so callers can
     * create it without an Msc instance, unlike the reply types above.
     */
    public static class MscGamesXpromoStatsItem {
        public int total;
        public int today;

        public MscGamesXpromoStatsItem(int total, int today) {
            this.total = total;
            this.today = today;
        }
    }

    /**
     * Turns the gdefs object of the game definitions reply into a list of MscGame, one per key.
     */
    private class GamesListResponseHandler implements ResponseListener<DAPIResponse> {
        private final int mErrorCode;
        private final SocialResponseListener<List<MscGame>> mListener;

        public GamesListResponseHandler(SocialResponseListener<List<MscGame>> listener,
                int errorCode) {
            this.mErrorCode = errorCode;
            this.mListener = new SafeSocialResponseListener<List<MscGame>>(listener);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                DAPIResponse response) {
            // result stays null when gdefs has no keys, so a successful call with no games
            // delivers null rather than an empty list.
            ArrayList<MscGame> result = null;

            if (null != response && response.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + response);

                JSONObject gameDefs = null;
                try {
                    JSONObject responseObject = response.getDataJSONObject();
                    if (responseObject != null) {
                        // getJSONObject throws when gdefs is absent, and that is reported as a
                        // request failure.
                        gameDefs = responseObject.getJSONObject("gdefs");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Missing data element from DAPI response");
                    mListener.onError(mErrorCode, "GamesList request failed");
                    return;
                }

                Iterator<String> gameIds = gameDefs.keys();
                int length = gameDefs.length();

                if (length > 0) {
                    result = new ArrayList<MscGame>(length);
                    while (gameIds.hasNext()) {
                        try {
                            // MscGame parses the key with Integer.valueOf and a present rating
                            // with Float.valueOf. A non-numeric key or rating throws there, is
                            // caught below, and fails the whole list.
                            String gameID = gameIds.next();
                            JSONObject g = gameDefs.getJSONObject(gameID);
                            result.add(new MscGame(gameID, g));
                        } catch (Exception e) {
                            Log.e(TAG, "Error building dapi response", e);
                            mListener.onError(mErrorCode, "GamesList request failed");
                            return;
                        }
                    }
                }

                mListener.onRequestComplete(result);
            } else {
                Log.e(TAG, "DAPI GamesList call request failed: "
                        + (response == null ? null : response.getMsg()));
                mListener.onError(mErrorCode,
                        "GamesList request failed - content null or result is failure");

            }
        }

        @Override
        public void onError(int statusCode, String msg, DAPIResponse errResponse) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            mListener.onError(mErrorCode, msg);
        }
    }

    /**
     * One game definition, read from the compact keys below. gameID comes from the enclosing gdefs
     * key, so that key must be an integer string.
     */
    public class MscGame {
        /* Constants for the keys of fields in JSONObject */
        private static final String KEY_CLIENTID = "ci";
        private static final String KEY_NAME = "name";
        private static final String KEY_DESC = "desc";
        private static final String KEY_SHORTNAME = "sname";
        private static final String KEY_SHORTDESC = "sdesc";
        private static final String KEY_ANDROIDVERSION = "iosv";
        private static final String KEY_STOREURL = "isurl";
        private static final String KEY_PLAYURL = "purl";
        private static final String KEY_STATUS = "sts";
        private static final String KEY_MDT = "mdt";
        private static final String KEY_LOCALE = "lo";
        private static final String KEY_ICONURL = "iconurl";
        private static final String KEY_LONGDESC = "longdesc";
        private static final String KEY_RATING = "rat";

        public String clientID;
        public Integer gameID; // taken from the key of the game definition
        public String name;
        public String desc;
        public String short_name;
        public String short_desc;
        public String android_version;
        public String store_url;
        public String play_url;
        public String status;
        public String mdt;
        public String locale;
        public String icon_url;
        public String long_desc;
        public Float rating;

        public MscGame(String gid, JSONObject gameDetails) {
            this.gameID = Integer.valueOf(gid);
            // Text fields use optString without a fallback, so missing keys become empty strings
            // rather than null; only gameID and rating are derived differently. Example: a gid of
            // "12" gives gameID 12, while a gid of "abc" throws NumberFormatException before any
            // field is read.
            this.clientID = gameDetails.optString(KEY_CLIENTID);
            this.name = gameDetails.optString(KEY_NAME);
            this.desc = gameDetails.optString(KEY_DESC);
            this.short_desc = gameDetails.optString(KEY_SHORTDESC);
            this.android_version = gameDetails.optString(KEY_ANDROIDVERSION);
            this.store_url = gameDetails.optString(KEY_STOREURL);
            this.play_url = gameDetails.optString(KEY_PLAYURL);
            this.status = gameDetails.optString(KEY_STATUS);
            this.mdt = gameDetails.optString(KEY_MDT);
            this.locale = gameDetails.optString(KEY_LOCALE);
            this.icon_url = gameDetails.optString(KEY_ICONURL);
            this.short_name = gameDetails.optString(KEY_SHORTNAME);
            this.long_desc = gameDetails.optString(KEY_LONGDESC);
            // A rating that is there must parse as a float; a missing rating is left null.
            this.rating = gameDetails.has(KEY_RATING) ? Float.valueOf(gameDetails.optString(KEY_RATING)) : null;
        }
    }

    /**
     * Per-game play counts held as ints and used by MscSuggestedFriend. MscUserPlayHistory holds
     * the same kind of counts as strings.
     */
    public static class MscGamePlayHistory {
        public String mGameId;
        public int mTotal;
        public int mLosses;
        public int mDraws;
        public int mDays;
        public int mWins;

        public MscGamePlayHistory(String gid, int total, int losses, int draws, int days, int wins) {
            this.mGameId = gid;
            this.mTotal = total;
            this.mLosses = losses;
            this.mDraws = draws;
            this.mDays = days;
            this.mWins = wins;
        }

        /**
         * Missing counts default to 0. The values must be passed in the constructor's order
         * (total, losses, draws, days, wins); since all are ints, swapping two would compile and
         * silently mix the counts.
         */
        public static MscGamePlayHistory fromJSON(String gid, JSONObject gameData) {
            return new MscGamePlayHistory(gid,
                    gameData.optInt("total", 0),
                    gameData.optInt("losses", 0),
                    gameData.optInt("draws", 0),
                    gameData.optInt("days", 0),
                    gameData.optInt("wins", 0));
        }

        @Override
        public String toString() {
            // Produces text for logging, for example
            // {mGameId=3,mTotal=5,mLosses=1,mDraws=0,mDays=2,mWins=4}.
            StringBuilder out = new StringBuilder();
            out.append('{');
            out.append("mGameId=").append(this.mGameId).append(',');
            out.append("mTotal=").append(this.mTotal).append(',');
            out.append("mLosses=").append(this.mLosses).append(',');
            out.append("mDraws=").append(this.mDraws).append(',');
            out.append("mDays=").append(this.mDays).append(',');
            out.append("mWins=").append(this.mWins);
            out.append('}');
            return out.toString();
        }
    }

    /**
     * One pending friend request from the friend requests call. It holds the sender's profile
     * fields, games and network mappings, using the same flat play-time and mapping records as
     * MscUser.
     */
    public static class MscFriendRequest {
        public String mZid;
        public String mUserName;
        public String mFirstName;
        public String mLastName;
        public String mImage;
        public String mLocation;
        public List<MscUserSnidMapping> mMapping;
        public List<MscUserPlayTime> mGames;

        /**
         * Private no-argument constructor, used by fromJSON, which fills the fields directly.
         */
        private MscFriendRequest() {
            super();
        }

        public MscFriendRequest(String zid, String username, String firstName, String lastName,
                String image, String location, List<MscUserPlayTime> games,
                List<MscUserSnidMapping> mapping) {
            mZid = zid;
            mUserName = username;
            mFirstName = firstName;
            mLastName = lastName;
            mImage = image;
            mLocation = location;
            mMapping = mapping;
            mGames = games;
        }

        public static MscFriendRequest fromJSON(JSONObject json) {
            MscFriendRequest out = new MscFriendRequest();
            // Missing profile fields stay null because of the null fallbacks. games and mapping
            // come from the shared parseUserGames and parseUserSnidMapping helpers keyed to the
            // parsed zid, so they are null when their keys are absent.
            out.mZid = json.optString(WITH_INFO_ZID, null);
            out.mUserName = json.optString(WITH_INFO_USER_NAME, null);
            out.mFirstName = json.optString(WITH_INFO_FIRST_NAME, null);
            out.mLastName = json.optString(WITH_INFO_LAST_NAME, null);
            out.mImage = json.optString(WITH_INFO_IMAGE, null);
            out.mLocation = json.optString(WITH_INFO_LOCATION, null);
            out.mGames = parseUserGames(out.mZid, json);
            out.mMapping = parseUserSnidMapping(out.mZid, json);
            return out;
        }

        @Override
        public String toString() {
            // Nested lists print through their own toString. MscUserPlayTime and
            // MscUserSnidMapping define none, so their entries appear as default object text.
            StringBuilder out = new StringBuilder();
            out.append('{');
            out.append("mZid").append('=').append(this.mZid).append(',');
            out.append("mUserName").append('=').append(this.mUserName).append(',');
            out.append("mFirstName").append('=').append(this.mFirstName).append(',');
            out.append("mLastName").append('=').append(this.mLastName).append(',');
            out.append("mImage").append('=').append(this.mImage).append(',');
            out.append("mLocation").append('=').append(this.mLocation).append(',');
            out.append("mGames").append('=').append(this.mGames).append(',');
            out.append("mMapping").append('=').append(this.mMapping);
            out.append('}');
            return out.toString();
        }
    }

    /**
     * Suggested friend identified by the reply's user id, with network mappings and per-game
     * history held in maps keyed by network id and game id.
     */
    public static class MscSuggestedFriend {
        public String mUserId;
        public String mSnid;
        public String mZid;
        public String mUserName;
        public List<String> mGames;
        public Map<String, MscSNMapping> mMapping;
        public int mPlayCount;
        public Map<String, MscGamePlayHistory> mGamePlayHistory;

        public MscSuggestedFriend(String userId, String snid, String zid, String username, List<String> games,
                Map<String, MscSNMapping> mapping, int playCount, Map<String, MscGamePlayHistory> gamePlayHistory) {
            this.mUserId = userId;
            this.mSnid = snid;
            this.mZid = zid;
            this.mUserName = username;
            this.mGames = games;
            this.mMapping = mapping;
            this.mPlayCount = playCount;
            this.mGamePlayHistory = gamePlayHistory;
        }

        public static MscSuggestedFriend fromJSON(String userId, JSONObject json) {
            // The json passed in must contain a mapping object and a playHistory object holding
            // gamePlayHistory, because all three are read without null checks.
            Map<String, MscSNMapping> outMappingSN = new HashMap<String, MscSNMapping>();
            JSONObject mapping = json.optJSONObject("mapping");
            Iterator<?> snids = mapping.keys();
            while (snids.hasNext()) {
                String snid = (String) snids.next();
                JSONObject snMap = mapping.optJSONObject(snid);
                // Each mapping entry becomes an MscSNMapping, with null for a missing zid or
                // snuid; each entry must itself be an object.
                outMappingSN.put(snid, new MscSNMapping(snMap.optString(WITH_INFO_ZID, null), snMap
                        .optString("snuid", null)));
            }
            Map<String, MscGamePlayHistory> outGamePlayHistory = new HashMap<String, MscGamePlayHistory>();
            JSONObject playHistory = json.optJSONObject("playHistory");
            JSONObject gamePlayHistory = playHistory.optJSONObject("gamePlayHistory");
            Iterator<?> gamePlayHistories = gamePlayHistory.keys();
            while (gamePlayHistories.hasNext()) {
                String gameId = (String) gamePlayHistories.next();
                outGamePlayHistory.put(gameId, MscGamePlayHistory.fromJSON(gameId, gamePlayHistory
                        .optJSONObject(gameId)));
            }

            // playCount defaults to 0. outGames is null when the games array is absent, as toList
            // returns null for a null array.
            int outPlayCount = playHistory.optInt("playCount", 0);
            String outUserName = json.optString(WITH_INFO_USER_NAME, null);
            String outSnid = json.optString("snId", null);
            String outZid = json.optString(WITH_INFO_ZID, null);
            List<String> outGames = toList(json.optJSONArray("games"));

            return new MscSuggestedFriend(userId, outSnid, outZid, outUserName, outGames, outMappingSN,
                    outPlayCount, outGamePlayHistory);
        }

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder();
            out.append('{');
            out.append("mUserId").append('=').append(this.mUserId).append(',');
            out.append("mZid").append('=').append(this.mZid).append(',');
            out.append("mSnid").append('=').append(this.mSnid).append(',');
            out.append("mUserName").append('=').append(this.mUserName).append(',');
            out.append("mGames").append('=').append(this.mGames).append(',');
            out.append("mMapping").append('=').append(this.mMapping).append(',');
            out.append("mPlayCount").append('=').append(this.mPlayCount).append(',');
            out.append("mGamePlayHistory").append('=').append(this.mGamePlayHistory);
            out.append('}');
            return out.toString();
        }
    }

    /**
     * Keeps the server's preferred order of user ids separately from a map of user id to MscUser.
     * Callers can list friends in that order by looking each id up in the map.
     */
    public static class MscSuggestedFriends {
        public List<String> mUserIdOrdering = null;
        public Map<String, MscUser> mFriendsMap = null;

        public MscSuggestedFriends(List<String> ordering, Map<String, MscUser> friendsMap) {
            this.mUserIdOrdering = ordering;
            this.mFriendsMap = friendsMap;
        }

        /**
         * Checks only the friends map, so an ordering with no friends still counts as empty.
         * SuggestedListResponseHandler reports an empty result as an error.
         */
        public boolean isEmpty() {
            return mFriendsMap == null || mFriendsMap.isEmpty();
        }

        public static MscSuggestedFriends fromJSON(JSONObject json) {
            // Each friend is parsed according to its snId text. The SNID.Facebook,
            // SNID.GamesWithFriends and SNID.MeldelixWFN names select parseFacebookFriend,
            // parseGWFUser and parseMeldelixUser. A friend with any other or missing snId is left
            // out of the map but may still appear in the ordering. The friends object must be
            // present, since its length is read without a null check.
            JSONArray orderJSONArray = json.optJSONArray("order");
            List<String> orderingList = toList(orderJSONArray);
            JSONObject friendsJSONObject = json.optJSONObject("friends");
            HashMap<String, MscUser> friendsMap = new HashMap<String, MscUser>(friendsJSONObject.length());
            Iterator<?> userIds = friendsJSONObject.keys();
            while (userIds.hasNext()) {
                String userId = (String) userIds.next();
                JSONObject userJSONObject = friendsJSONObject.optJSONObject(userId);
                final String friendSnid = userJSONObject.optString("snId", null);
                if (SNID.Facebook.toString().equals(friendSnid)) {
                    friendsMap.put(userId, MscUser.parseFacebookFriend(userJSONObject));
                } else if (SNID.GamesWithFriends.toString().equals(friendSnid)) {
                    friendsMap.put(userId, MscUser.parseGWFUser(userJSONObject));
                } else if (SNID.MeldelixWFN.toString().equals(friendSnid)) {
                    friendsMap.put(userId, MscUser.parseMeldelixUser(userJSONObject));
                }
            }
            return new MscSuggestedFriends(orderingList, friendsMap);
        }

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder();
            out.append('{');
            out.append("mUserIdOrdering").append('=').append(this.mUserIdOrdering).append(',');
            out.append("mFriendsMap").append('=').append(this.mFriendsMap).append(',');
            out.append('}');
            return out.toString();
        }
    }

    /**
     * The zid and snuid a user has on one mapped network. The network id is the map key the
     * mapping is stored under, not a field here.
     */
    public static class MscSNMapping {
        public String mZid;
        public String mSnuid;

        public MscSNMapping(String zid, String snuid) {
            super();
            this.mZid = zid;
            this.mSnuid = snuid;
        }

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder();
            out.append('{');
            out.append("mZid").append('=').append(this.mZid).append(',');
            out.append("mSnuid").append('=').append(this.mSnuid);
            out.append('}');
            return out.toString();
        }
    }

    /**
     * Stats of one zid across games, keyed by game id. mGameStats is null when the zid's object
     * has no games.
     */
    public class MscGamesStats {
        public String mZid;
        public HashMap<String, GameStat> mGameStats;

        public MscGamesStats(String zid, JSONObject gameStats) {
            this.mZid = zid;
            // Parsing stops at the first game whose value is not an object: the games already
            // added are kept and the rest are dropped. The error is only logged, so the partly
            // filled object is still returned to the handler.
            Iterator<String> gameIds = gameStats.keys();
            int length = gameStats.length();

            if (length > 0) {
                mGameStats = new HashMap<String, GameStat>();

                while (gameIds.hasNext()) {
                    try {
                        String gameID = gameIds.next();
                        JSONObject singleGameStat = gameStats.getJSONObject(gameID);
                        mGameStats.put(gameID, new GameStat(gameID, singleGameStat));
                    } catch (Exception e) {
                        Log.e(TAG, "Error building dapi response", e);
                        return;
                    }
                }
            }
        }

        /**
         * Rebuilds the reply shape with one GameStat JSON per game id. Any JSONException makes the
         * whole result null.
         */
        public JSONObject toJSON() {
            JSONObject ret = new JSONObject();
            try {
                for (String gameID : mGameStats.keySet()) {
                    JSONObject gameStatsJSON = mGameStats.get(gameID).toJSON();
                    ret.put(gameID, gameStatsJSON);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error constructing JSON");
                ret = null;
            }
            return ret;
        }

        @Override
        public String toString() {
            JSONObject gamesStats = this.toJSON();
            return gamesStats.toString();
        }

        /**
         * One game's stats: last_ts sits at the top level and the counts under a nested stats
         * object, the same shape toJSON writes back.
         */
        public class GameStat {
            private static final String KEY_LAST_TS = "last_ts";
            private static final String KEY_STATS = "stats";
            private static final String KEY_NUMGAMES = "numGames";
            private static final String KEY_LOSSES = "losses";
            private static final String KEY_DRAWS = "draws";
            private static final String KEY_NUMDAYS = "numDays";
            private static final String KEY_WINS = "wins";

            public String mGameID;
            public String mLastTS;
            public int mLosses;
            public int mNumGames;
            public int mDraws;
            public int mNumDays;
            public int mWins;

            /**
             * Fields are filled in order, and a JSONException stops at the first missing key.
             * Earlier fields keep their values; later ones stay 0 or null. Example: if draws is
             * missing, mLosses and mNumGames are set but mDraws, mNumDays and mWins remain 0.
             */
            public GameStat(String gameID, JSONObject stat) {
                this.mGameID = gameID;
                try {
                    this.mLastTS = stat.getString(KEY_LAST_TS);
                    JSONObject scoreStats = stat.getJSONObject(KEY_STATS);
                    this.mLosses = scoreStats.getInt(KEY_LOSSES);
                    this.mNumGames = scoreStats.getInt(KEY_NUMGAMES);
                    this.mDraws = scoreStats.getInt(KEY_DRAWS);
                    this.mNumDays = scoreStats.getInt(KEY_NUMDAYS);
                    this.mWins = scoreStats.getInt(KEY_WINS);
                } catch (JSONException e) {
                    Log.e(TAG, "Missing Game element from DAPI JSON response");
                }
            }

            public JSONObject toJSON() {
                // Writes the same nested shape the constructor reads. Parsing the output back with
                // GameStat gives equal values only when mLastTS is non-null, because put with a
                // null value leaves the key out.
                JSONObject ret = new JSONObject();
                try {
                    ret.put(KEY_LAST_TS, this.mLastTS);
                    JSONObject scoreStats = new JSONObject();

                    scoreStats.put(KEY_NUMGAMES, this.mNumGames);
                    scoreStats.put(KEY_LOSSES, this.mLosses);
                    scoreStats.put(KEY_DRAWS, this.mDraws);
                    scoreStats.put(KEY_NUMDAYS, this.mNumDays);
                    scoreStats.put(KEY_WINS, this.mWins);

                    ret.put(KEY_STATS, scoreStats);
                } catch (JSONException e) {
                    Log.e(TAG, "Error constructing JSON");
                    ret = null;
                }
                return ret;
            }

            @Override
            public String toString() {
                JSONObject gameStat = this.toJSON();
                return gameStat.toString();
            }
        }
    }

    /**
     * Friend record from the getFriends reply, read from camelCase keys such as snUid and snId.
     * Unlike MscUser, it keeps mappings in a map keyed by network id and games as plain id
     * strings.
     */
    public class MscFriend {

        /**
         * Shadows the outer TAG, so log lines from this class carry their own tag.
         */
        private static final String TAG = "MscFriend";
        private static final String KEY_USERID = "userId";
        private static final String KEY_ZID = "zid";
        private static final String KEY_SNUID = "snUid";
        private static final String KEY_SNID = "snId";
        private static final String KEY_GAMES = "games";
        private static final String KEY_MAPPING = "mapping";
        private static final String KEY_USERNAME = "userName";
        private static final String KEY_FIRSTNAME = "firstName";
        private static final String KEY_LASTNAME = "lastName";
        private static final String KEY_GENDER = "gender";
        public static final String KEY_PIC_URL = "pic";
        public static final String KEY_PICSQUARE_URL = "picSquare";

        public String mZid = null;
        public String mSNUID;
        public SNID mSNID;
        public String mFirstName;
        public String mLastName;
        public String mGender;
        public String mPicUrl;
        public String mPicSquareUrl;
        public String mUserName;
        /**
         * Package-private, unlike the other fields; callers outside the package test it through
         * doesPlay.
         */
        ArrayList<String> mGames = null;
        public HashMap<String, MscSNMapping> mMappings;

        /**
         * Builds a record with only the zid set; every other field stays null.
         */
        public MscFriend(String zid) {
            mZid = zid;
        }

        /**
         * Creates a friend object using JSON returned from the server
         * 
         * @param serializedFriend
         *            JSONObject with the friend information
         */
        public MscFriend(JSONObject serializedFriend) {

            // Text fields use optString without a fallback, so missing keys become empty strings.
            // The snId text is turned into an SNID by SNID.getSNID.
            this.mZid = serializedFriend.optString(KEY_ZID);
            this.mSNUID = serializedFriend.optString(KEY_SNUID);
            this.mSNID = SocialUtil.SNID.getSNID(serializedFriend.optString(KEY_SNID));
            this.mFirstName = serializedFriend.optString(KEY_FIRSTNAME);
            this.mLastName = serializedFriend.optString(KEY_LASTNAME);
            this.mGender = serializedFriend.optString(KEY_GENDER);
            this.mPicUrl = serializedFriend.optString(KEY_PIC_URL);
            this.mPicSquareUrl = serializedFriend.optString(KEY_PICSQUARE_URL);
            this.mUserName = serializedFriend.optString(KEY_USERNAME);

            // mGames is set before anything that can throw, so it is non-null after this
            // constructor and empty when games is missing. Each element is stored via toString, so
            // a numeric id 5 is stored as "5".
            try {
                JSONArray gameData = serializedFriend.optJSONArray(KEY_GAMES);
                this.mGames = new ArrayList<String>();
                if (gameData != null) {
                    int len = gameData.length();
                    for (int i = 0; i < len; i++) {
                        this.mGames.add(gameData.get(i).toString());
                    }
                }
                // mMappings stays null when mapping is absent or empty. If an entry is not an
                // object, getJSONObject throws, which ends mapping parsing with a log line and
                // keeps the mappings added so far.
                JSONObject mscSNMapJSON = serializedFriend.optJSONObject(KEY_MAPPING);
                if (mscSNMapJSON != null) {
                    Iterator<String> snKeys = mscSNMapJSON.keys();
                    int length = mscSNMapJSON.length();

                    if (length > 0) {
                        mMappings = new HashMap<String, MscSNMapping>();
                        while (snKeys.hasNext()) {
                            String snid = snKeys.next();
                            JSONObject snMap = mscSNMapJSON.getJSONObject(snid);
                            if (snMap != null) {
                                // Mapping entries are read with lower-case snuid, unlike the
                                // top-level snUid key.
                                MscSNMapping mscSNMap = new MscSNMapping(snMap.optString(KEY_ZID),
                                        snMap.optString("snuid"));
                                mMappings.put(snid, mscSNMap);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Missing Game element from DAPI JSON response");
            }
        }

        /**
         * Always reports that the user has a picture.
         */
        public boolean hasPicture() {
            return true;
        }

        /**
         * Used to indicate whether this user plays a specific games
         * 
         * @param gameID
         *            the game to check for
         * @return true if the friend plays the specified games
         */
        public boolean doesPlay(String gameID) {
            // Matching is exact string equality against the stored ids, so gameID must be the same
            // text, for example "5" and not "05". A null or empty game list gives false.
            boolean plays = false;

            if (this.mGames != null) {
                if (!this.mGames.isEmpty()) {
                    plays = this.mGames.contains(gameID);
                }
            }

            return plays;
        }

        /**
         * Writes only non-empty fields, so the empty strings the JSON constructor stores for
         * missing keys are left out. Pictures, user name and mappings are not written. games is
         * written as the list's toString text, such as "[1, 2]", rather than as a JSON array.
         */
        public JSONObject toJSON() {
            JSONObject ret = null;
            try {
                ret = new JSONObject();
                if (!TextUtils.isEmpty(mZid)) {
                    ret.put("zid", mZid);
                }
                if (!TextUtils.isEmpty(mSNUID)) {
                    ret.put("snUid", mSNUID);
                }
                if (!TextUtils.isEmpty(mFirstName)) {
                    ret.put("firstName", mFirstName);
                }
                if (!TextUtils.isEmpty(mLastName)) {
                    ret.put("lastName", mLastName);
                }
                if (!TextUtils.isEmpty(mGender)) {
                    ret.put("gender", mGender);
                }
                if (mSNID != null) {
                    ret.put("snId", this.mSNID);
                }
                if (mGames != null && !mGames.isEmpty()) {
                    ret.put("games", mGames.toString());
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
                ret = null;
            }

            return ret;
        }

        @Override
        public String toString() {
            // Returns null, not a string, when toJSON fails.
            String ret = null;
            JSONObject friend = this.toJSON();

            if (friend != null) {
                ret = friend.toString();
            }

            return ret;
        }
    }

    /**
     * User record shared by the Facebook friends, Meldelix friends and suggested friends replies.
     * Which fields are filled depends on the parse method used; fields a method does not set stay
     * null.
     */
    public static class MscUser {
        public String mZid;
        public String mSnid;
        public String mSnuid;
        public String mFirstName;
        public String mLastName;
        public String mLocation;
        public String mGender;
        public String mPrivacy;
        public String mImage;
        public String mImageId;
        public String mLastUpdate;
        public String mBirthday;
        public String mImageLock;
        public String mTextLock;
        public String mUserName;
        public List<MscUserPlayTime> mGames;
        public String mImageSquare;
        public List<MscUserSnidMapping> mMapping;
        public List<MscUserPlayHistory> mPlayHistory;

        /**
         * Fills only zid, snId, user name, games, mappings and play history. The network user id
         * is read from userId rather than snUid.
         */
        public static MscUser parseGWFUser(JSONObject userObject) {
            MscUser out = new MscUser();

            out.mZid = userObject.optString(WITH_INFO_ZID, null);
            out.mSnid = userObject.optString("snId", null);
            out.mSnuid = userObject.optString("userId", null);
            out.mUserName = userObject.optString(WITH_INFO_USER_NAME, null);
            out.mGames = parseUserGames(out.mZid, userObject);
            out.mMapping = parseUserSnidMapping(out.mZid, userObject);
            out.mPlayHistory = parseUserPlayHistory(out.mZid, userObject);

            return out;
        }

        /**
         * Fixes the network to SNID.MeldelixWFN whatever the object says, and sets snuid and the
         * square image to null. Every WITH_INFO_ profile field is read with a null fallback, so
         * fields not requested through withInfo stay null.
         */
        public static MscUser parseMeldelixUser(JSONObject userObject) {
            MscUser out = new MscUser();

            out.mZid = userObject.optString(WITH_INFO_ZID, null);
            out.mSnid = SNID.MeldelixWFN.toString();
            out.mSnuid = null;
            out.mUserName = userObject.optString(WITH_INFO_USER_NAME, null);
            out.mFirstName = userObject.optString(WITH_INFO_FIRST_NAME, null);
            out.mLastName = userObject.optString(WITH_INFO_LAST_NAME, null);
            out.mLocation = userObject.optString(WITH_INFO_LOCATION, null);
            out.mGender = userObject.optString(WITH_INFO_GENDER, null);
            out.mPrivacy = userObject.optString(WITH_INFO_PRIVACY, null);
            out.mImage = userObject.optString(WITH_INFO_IMAGE, null);
            out.mImageId = userObject.optString(WITH_INFO_IMAGE_ID, null);
            out.mImageSquare = null;
            out.mLastUpdate = userObject.optString(WITH_INFO_LAST_UPDATE, null);
            out.mBirthday = userObject.optString(WITH_INFO_BIRTHDAY, null);
            out.mImageLock = userObject.optString(WITH_INFO_IMAGE_LOCK, null);
            out.mTextLock = userObject.optString(WITH_INFO_TEXT_LOCK, null);
            out.mGames = parseUserGames(out.mZid, userObject);
            out.mMapping = parseUserSnidMapping(out.mZid, userObject);
            out.mPlayHistory = parseUserPlayHistory(out.mZid, userObject);

            return out;
        }

        /**
         * Pictures come from pic and picSquare rather than the WITH_INFO_ image keys, and the
         * network user id comes from snUid.
         */
        public static MscUser parseFacebookFriend(JSONObject userObject) {
            MscUser out = new MscUser();

            out.mZid = userObject.optString(WITH_INFO_ZID, null);
            out.mSnid = userObject.optString("snId", null);
            out.mSnuid = userObject.optString("snUid", null);
            out.mFirstName = userObject.optString(WITH_INFO_FIRST_NAME, null);
            out.mLastName = userObject.optString(WITH_INFO_LAST_NAME, null);
            out.mImage = userObject.optString("pic", null);
            out.mImageSquare = userObject.optString("picSquare", null);
            out.mGender = userObject.optString(WITH_INFO_GENDER, null);
            out.mGames = parseUserGames(out.mZid, userObject);
            out.mMapping = parseUserSnidMapping(out.mZid, userObject);
            out.mPlayHistory = parseUserPlayHistory(out.mZid, userObject);

            return out;
        }
    }

    /**
     * Play counts for one user and game, stored as strings by parseUserPlayHistory.
     * mPlayCountUserTotal repeats the user's overall count in each of that user's records.
     */
    public static class MscUserPlayHistory {
        public String mZid;
        public String mPlayCountUserTotal;
        public String mGameId;
        public String mWins;
        public String mLosses;
        public String mDraws;
        public String mDays;
        public String mTotal;
    }

    /**
     * One network mapping of a user, flattened together with the owning zid so that lists from
     * several users can be merged.
     */
    public static class MscUserSnidMapping {
        public String mZid;
        public String mMappedSnid;
        public String mMappedZid;
        public String mMappedSnuid;
    }

    /**
     * mLastPlayTime is a boxed Long, set to 0 rather than null when the reply gives no time.
     */
    public static class MscUserPlayTime {
        public String mZid;
        public String mGameId;
        public Long mLastPlayTime;
    }

    /**
     * Turns the stats reply, an object keyed by zid, into one MscGamesStats per zid.
     */
    private class GameStatsResponseHandler implements ResponseListener<DAPIResponse> {

        private final int mErrorCode;
        private final SocialResponseListener<List<MscGamesStats>> mListener;

        public GameStatsResponseHandler(
                SocialResponseListener<List<MscGamesStats>> listener,
                int errorCode) {
            this.mErrorCode = errorCode;
            this.mListener = new SafeSocialResponseListener<List<MscGamesStats>>(listener);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, DAPIResponse response) {
            // result stays null when the reply object has no keys, so an empty reply completes
            // with null rather than an empty list.
            ArrayList<MscGamesStats> result = null;
            if (null != response && response.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + response);

                JSONObject responseObject;
                try {
                    responseObject = response.getDataJSONObject();
                } catch (JSONException e) {
                    Log.e(TAG, "Missing data element from DAPI response");
                    mListener.onError(mErrorCode, "Friends request failed");
                    return;
                }
                Iterator<String> zids = responseObject.keys();
                int length = responseObject.length();

                if (length > 0) {
                    result = new ArrayList<MscGamesStats>(length);

                    // A zid whose value is not an object fails the whole reply. A bad game inside
                    // a zid does not, because MscGamesStats only logs it.
                    while (zids.hasNext()) {
                        try {
                            String zid = zids.next();
                            JSONObject gameStat = responseObject.getJSONObject(zid);
                            result.add(new MscGamesStats(zid, gameStat));
                        } catch (Exception e) {
                            Log.e(TAG, "Error building dapi response", e);
                            mListener.onError(mErrorCode, "Friends request failed");
                            return;
                        }
                    }
                }

                mListener.onRequestComplete(result);
            } else {
                Log.e(TAG, "DAPI Friends  call request failed: "
                        + (response == null ? null : response.getMsg()));
                mListener.onError(mErrorCode,
                        "Friends request failed - content null or result is failure");
            }
        }

        @Override
        public void onError(int statusCode, String msg, DAPIResponse errResponse) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            mListener.onError(mErrorCode, msg);
        }
    }

    /**
     * Parses the raw data text as a JSON array of friend request objects.
     */
    private class FriendRequestsResponseHandler implements ResponseListener<DAPIResponse> {
        private final int mErrorCode;

        private final SocialResponseListener<List<MscFriendRequest>> mListener;

        public FriendRequestsResponseHandler(SocialResponseListener<List<MscFriendRequest>> listener,
                int errorCode) {
            mErrorCode = errorCode;
            mListener = new SafeSocialResponseListener<List<MscFriendRequest>>(listener);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, DAPIResponse response) {

            if (null != response && response.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + response);
                JSONArray responseObject;
                try {
                    // The getData() text is parsed directly as an array; text that is not an array
                    // fails the request with mErrorCode.
                    responseObject = new JSONArray(response.getData());
                } catch (JSONException e) {
                    Log.e(TAG, "Missing data element from DAPI response");
                    mListener.onError(mErrorCode, "Friend Requests request failed");
                    return;
                }
                List<MscFriendRequest> friendRequests = new ArrayList<MscFriendRequest>();
                // Elements that are not objects are skipped without any log line.
                for (int index = 0; index < responseObject.length(); index++) {
                    JSONObject userObject = responseObject.optJSONObject(index);
                    if (userObject != null) {
                        friendRequests.add(MscFriendRequest.fromJSON(userObject));
                    }
                }
                // An empty list, whether the array was empty or held no objects, is reported as an
                // error with mErrorCode, so callers never receive an empty list from this call.
                if (!friendRequests.isEmpty()) {
                    mListener.onRequestComplete(friendRequests);
                } else {
                    mListener.onError(mErrorCode, "Failed to parse friend requests.");
                }
            } else {
                Log.e(TAG, "DAPI Friend Requests call request failed: "
                        + (response == null ? null : response.getMsg()));
                mListener.onError(mErrorCode,
                        "Friend Requests request failed - content null or result is failure");
            }

        }

        @Override
        public void onError(int statusCode, String msg, DAPIResponse errResponse) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            mListener.onError(mErrorCode, msg);
        }

    }

    /**
     * Parses the raw data text as a JSON object and passes it to MscSuggestedFriends.fromJSON.
     */
    private class SuggestedListResponseHandler implements ResponseListener<DAPIResponse> {
        private final int mErrorCode;

        private final SocialResponseListener<MscSuggestedFriends> mListener;

        public SuggestedListResponseHandler(SocialResponseListener<MscSuggestedFriends> listener,
                int errorCode) {
            this.mErrorCode = errorCode;
            this.mListener = new SafeSocialResponseListener<MscSuggestedFriends>(listener);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, DAPIResponse response) {

            if (null != response && response.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + response);
                JSONObject responseObject;
                try {
                    responseObject = new JSONObject(response.getData());
                } catch (JSONException e) {
                    Log.e(TAG, "Missing data element from DAPI response");
                    mListener.onError(mErrorCode, "Suggested friends request failed");
                    return;
                }
                // A result whose friends map is empty, for example because no friend had a
                // recognised snId, is reported as an error instead of being delivered.
                MscSuggestedFriends suggestedFriends = MscSuggestedFriends.fromJSON(responseObject);
                if (!suggestedFriends.isEmpty()) {
                    mListener.onRequestComplete(suggestedFriends);
                } else {
                    mListener.onError(mErrorCode, "Failed to parse suggested friends.");
                }
            } else {
                Log.e(TAG, "DAPI Suggested Friends call request failed: "
                        + (response == null ? null : response.getMsg()));
                mListener.onError(mErrorCode,
                        "Suggested friends request failed - content null or result is failure");
            }

        }

        @Override
        public void onError(int statusCode, String msg, DAPIResponse errResponse) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            mListener.onError(mErrorCode, msg);
        }

    }

    /**
     * Parses the raw data text as a JSON array of user objects, each read through
     * parseMeldelixUser.
     */
    private class MeldelixFriendsResponseHandler implements ResponseListener<DAPIResponse> {
        private final int mErrorCode;
        private final SocialResponseListener<List<MscUser>> mListener;

        public MeldelixFriendsResponseHandler(SocialResponseListener<List<MscUser>> listener,
                int errorCode) {
            this.mErrorCode = errorCode;
            this.mListener = new SafeSocialResponseListener<List<MscUser>>(listener);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                DAPIResponse response) {

            if (null != response && response.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + response);
                List<MscUser> result = new ArrayList<MscUser>();

                JSONArray responseArray;
                try {
                    responseArray = new JSONArray(response.getData());
                } catch (JSONException e) {
                    // data that is not an array is reported as an empty result
                    mListener.onRequestComplete(result);
                    return;
                }
                // Both branches deliver result: an empty array gives an empty list, never an
                // error, and elements that are not objects are skipped.
                if (responseArray.length() > 0) {
                    for (int index = 0; index < responseArray.length(); index++) {
                        JSONObject object = responseArray.optJSONObject(index);
                        if (object != null) {
                            result.add(MscUser.parseMeldelixUser(object));
                        }
                    }
                    mListener.onRequestComplete(result);
                } else {
                    mListener.onRequestComplete(result);
                }
            } else {
                Log.e(TAG, "DAPI Meldelix Friends call request failed: "
                        + (response == null ? null : response.getMsg()));
                mListener.onError(mErrorCode,
                        "Meldelix friends request failed - content null or result is failure");
            }
        }

        /**
         * Replaces the transport status with mErrorCode, with no special case for status 600.
         */
        @Override
        public void onError(int statusCode, String msg, DAPIResponse errResponse) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            try {
                mListener.onError(mErrorCode, msg);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of getMeldelixFriend response", e);
            }
        }

    }

    /**
     * Parses the data object keyed by user id. Each value goes through parseFacebookFriend, and
     * the keys themselves are not kept.
     */
    private class FacebookFriendListResponseHandler implements ResponseListener<DAPIResponse> {
        private final int mErrorCode;
        private final SocialResponseListener<List<MscUser>> mListener;

        public FacebookFriendListResponseHandler(SocialResponseListener<List<MscUser>> listener,
                int errorCode) {
            this.mErrorCode = errorCode;
            this.mListener = new SafeSocialResponseListener<List<MscUser>>(listener);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, DAPIResponse response) {

            if (null != response && response.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + response);

                JSONObject responseObject;
                try {
                    responseObject = response.getDataJSONObject();
                } catch (JSONException e) {
                    Log.e(TAG, "Missing data element from DAPI response");
                    mListener.onError(mErrorCode, "Friends request failed");
                    return;
                }
                // Unlike FriendListResponseHandler, an empty reply completes with an empty list
                // rather than null.
                List<MscUser> result = new ArrayList<MscUser>();

                Iterator<String> userIds = responseObject.keys();
                int length = responseObject.length();

                // One value that is not an object fails the whole reply and discards the users
                // already parsed.
                if (length > 0) {
                    while (userIds.hasNext()) {
                        try {
                            String userId = userIds.next();
                            JSONObject userObject = responseObject.getJSONObject(userId);
                            result.add(MscUser.parseFacebookFriend(userObject));
                        } catch (Exception e) {
                            Log.e(TAG, "Error building dapi response", e);
                            mListener.onError(mErrorCode, "Friends request failed");
                            return;
                        }
                    }
                }

                mListener.onRequestComplete(result);
            } else {
                Log.e(TAG, "DAPI Friends  call request failed: "
                        + (response == null ? null : response.getMsg()));
                mListener.onError(mErrorCode,
                        "Friends request failed - content null or result is failure");
            }
        }

        @Override
        public void onError(int statusCode, String msg, DAPIResponse errResponse) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            mListener.onError(mErrorCode, msg);
        }

    }

    /**
     * Turns the getFriends data object, keyed by user id, into MscFriend records built by the JSON
     * constructor.
     */
    private class FriendListResponseHandler implements ResponseListener<DAPIResponse> {
        private final int mErrorCode;
        private final SocialResponseListener<List<MscFriend>> mListener;

        public FriendListResponseHandler(SocialResponseListener<List<MscFriend>> listener,
                int errorCode) {
            this.mErrorCode = errorCode;
            this.mListener = new SafeSocialResponseListener<List<MscFriend>>(listener);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, DAPIResponse response) {
            // Null is delivered on success when the object has no keys.
            ArrayList<MscFriend> result = null;

            if (null != response && response.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + response);

                JSONObject responseObject;
                try {
                    responseObject = response.getDataJSONObject();
                } catch (JSONException e) {
                    Log.e(TAG, "Missing data element from DAPI response");
                    mListener.onError(mErrorCode, "Friends request failed");
                    return;
                }

                Iterator<String> userIds = responseObject.keys();
                int length = responseObject.length();

                if (length > 0) {
                    result = new ArrayList<MscFriend>(length);
                    while (userIds.hasNext()) {
                        try {
                            // MscFriend's constructor catches its own JSON errors, so only a value
                            // that is not an object reaches the catch below and fails the whole
                            // list.
                            JSONObject userObject = responseObject.getJSONObject(userIds.next());
                            result.add(new MscFriend(userObject));
                        } catch (Exception e) {
                            Log.e(TAG, "Error building dapi response", e);
                            mListener.onError(mErrorCode, "Friends request failed");
                            return;
                        }
                    }
                }

                mListener.onRequestComplete(result);
            } else {
                Log.e(TAG, "DAPI Friends  call request failed: "
                        + (response == null ? null : response.getMsg()));
                mListener.onError(mErrorCode,
                        "Friends request failed - content null or result is failure");

            }
        }

        @Override
        public void onError(int statusCode, String msg, DAPIResponse errResponse) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            // Transport failures report mErrorCode with the transport's message, whatever the
            // original status was.
            mListener.onError(mErrorCode, msg);
        }

    }

}
