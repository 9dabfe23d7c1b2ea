/*
 * Gives games a static entry point to one shared instance that keeps social-network sessions and
 * forwards login, friend lists, request and feed dialogs, neighbor actions, zid lookups and game
 * server calls to helper components. A game calls initialize first, connectToSN before any call
 * that needs a session, and authorizeCallback from onActivityResult so the Facebook login can
 * finish. Most public static methods check their arguments, then that the instance exists, then
 * hand off to a private Impl method on it. The Impl methods share the session manager, the friend
 * cache and the Facebook wrapper, and most guard each call into the game's listener so an
 * exception there is only logged.
 */
package com.meldelix.sdk.misocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.meldelix.api.ExternalSn;
import com.meldelix.api.Neighbors;
import com.meldelix.api.Zids;
import com.meldelix.core.anon.AnonymousAuth;
import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;
import com.meldelix.sdk.snwrappers.FacebookWrapper;
import com.meldelix.sdk.snwrappers.FacebookWrapper.FaceBookTokenUpdateListener;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The API into miSocial SDK that games should use for its social integrations. MiSocial takes care
 * of storing and maintaining the different social network sessions and also handles device to social
 * network communication for many of the features.
 */
public class MiSocial {
  static final String DAPI_SESSION_KEY_HASH = "hash";
  static final String DAPI_SESSION_KEY_HASH_EXPIRES = "hash_expiry";
  static final String DAPI_SESSION_KEY_SNUID = "key_snuid";
  static final String DAPI_SESSION_KEY_ZID = "key_zid";
  
  private static final String TAG = "MiSocial";
  /**
   * Set once by initialize and never cleared in this class; every static method reaches the shared
   * state through it, most of them only after checkInitialized has confirmed it exists.
   */
  private static MiSocial sMiSocialInstance = null;
  
  /**
   * Page size used by the friend-list overloads that take no limit or offset; those fetch up to 50
   * entries starting at offset 0.
   */
  public static final int DEFAULT_FRIENDS_LIMIT = 50;
  
  /**
   * Bundle key read and then removed by sendRequestToFriendsImpl; when true the suggested-friends
   * dialog is shown instead of the plain request dialog.
   */
  public final static String USE_SUGGESTED_FRIENDS = "useSuggestedFriends";
  /**
   * Holds the application context rather than the caller's, so the long-lived singleton does not
   * keep an Activity reachable.
   */
  private final Context mContext;
  private final String mZLiveAppId;
  private final UserSessionManager mSessionManager;
  private final Cache mCache;
  private final Neighbors mNeighbors;
  private final ExternalSn mExternalSn;
  /**
   * Field names requested by every friend-list call; filled once in the constructor and shared by
   * the full, app-using and non-app-using list calls.
   */
  private final JSONArray mResponseFields;
  /**
   * Null until the first Facebook connect, then replaced on each connect; disconnect,
   * authorizeCallback and the dialog methods all test it before use.
   */
  private FacebookWrapper mFBWrapper;
  /**
   * Rebuilt on every Facebook connect and registered with the wrapper only after a zid has been
   * obtained, so later token refreshes reach the stored Facebook session.
   */
  private FaceBookTokenUpdateListener mFbTokenUpdateListner;

  /**
   * One game DAPI client per network, created lazily by getGameDAPIClientBySNID under the class
   * lock and kept for the life of the instance.
   */
  private Map<SNID, DAPIClient> gameDAPIClients;
  
  /**
   * Private so that only initialize creates the instance; it fetches the shared helper instances,
   * prepares the response fields and starts with an empty DAPI client map.
   */
  private MiSocial(Context ctx, String zLiveAppId) throws InvalidParameterException {
    mContext = ctx.getApplicationContext();
    mZLiveAppId = zLiveAppId;

    // init the neighbors instance
    mNeighbors = Neighbors.getSharedInstance(mContext);
    // init external sn/friends instance
    mExternalSn = ExternalSn.getSharedInstance(mContext);

    // set the response fields for the friends list.
    mResponseFields = new JSONArray();
    // Nine field names, in this order, go out with every friend-list request; adding one here
    // widens all three list calls at once.
    mResponseFields.put("zid");
    mResponseFields.put("snUid");
    mResponseFields.put("name");
    mResponseFields.put("firstName");
    mResponseFields.put("lastName");
    mResponseFields.put("pic");
    mResponseFields.put("picSquare");
    mResponseFields.put("sex");
    mResponseFields.put("appUser");
    
    mSessionManager = UserSessionManager.getInstance(mContext);
    mCache = Cache.getSharedInstance(mContext);
    
    gameDAPIClients = new HashMap<SNID, DAPIClient>();
  }
  
  /**
   * Initialize miSocial - this has to be done at the start of the game loading. Typically, can be
   * on OnCreate of the game activity. Inits the different components.
   */
  static public synchronized void initialize(Context ctx, String zLiveAppId)
      throws InvalidParameterException {
    // Both argument checks run before the existing-instance test, so a null context or empty id
    // throws even when the instance has already been built.
    if (ctx == null) {
      throw new InvalidParameterException("Context is required for registering game with MiSocial");
    }
    if (TextUtils.isEmpty(zLiveAppId)) {
      throw new InvalidParameterException("ZLiveAppId is required for registering game with MiSocial");
    }
    // Only the first successful call builds the instance; later calls keep it, so a different
    // zLiveAppId passed then has no effect.
    if (sMiSocialInstance == null) {
      sMiSocialInstance = new MiSocial(ctx, zLiveAppId);
    }
  }
  
  /**
   * returns the instance of miSocial to interact with
   */
  static public synchronized MiSocial getInstance() throws InvalidParameterException {
    // Unlike checkInitialized, this reports a missing instance with InvalidParameterException
    // rather than IllegalStateException.
    if (sMiSocialInstance == null) {
      throw new InvalidParameterException("miSocial isn't initialized");
    }
    return sMiSocialInstance;
  }
  
  /**
   * Trigger the login flow for connecting to the social network sn provided by snid and with
   * identifier appId.
   * 
   * @throws InvalidParameterException
   */
  static public void connectToSN(final Activity activity, final SNID snid, final String appId,
      final SocialResponseListener<String> listener) throws InvalidParameterException {
    // These three checks throw on the caller's thread before anything is posted; snid is not
    // checked here, so an unknown network is only rejected inside connectToSNImpl.
    if (activity == null) {
      throw new InvalidParameterException("activity can't be null");
    }
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    if (TextUtils.isEmpty(appId)) {
      throw new InvalidParameterException("Need a valid appId for connecting to sn");
    }
    checkInitialized();
    // runOnUiThread runs the Runnable at once when already on the UI thread and otherwise posts
    // it, so login may start after this method has returned; results come back only through the
    // listener.
    activity.runOnUiThread(new Runnable() {
      
      @Override
      public void run() {
        sMiSocialInstance.connectToSNImpl(activity, snid, appId, listener);
      }
    });
  }
  
  private void connectToSNImpl(final Activity activity, final SNID snid, final String appId,
      final SocialResponseListener<String> listener)
      throws InvalidParameterException {
    // A null snid throws NullPointerException at this switch, since a switch on an enum reads its
    // ordinal.
    switch (snid) {
      case Facebook:
        // The token listener must exist before the login result arrives so it can be registered
        // once the zid is known; it is recreated here on every Facebook connect.
        initializeFacebookTokenUpdater();
        // The wrapper is fetched for the given Facebook app id and stored in the field that
        // authorizeCallback, disconnect and the dialog methods read.
        mFBWrapper = FacebookWrapper.getInstance(mContext, appId);
        mFBWrapper.login(activity, new SocialResponseListener<Integer>() {
          
          @Override
          public void onRequestComplete(Integer response) {
            try {
              // Login success only yields a Facebook user id; it is mapped to a zid through
              // getZidOnSN before any session is stored, so a failed mapping stores no new
              // session.
              getZidOnSN(snid, mFBWrapper.getUserId(), new SocialResponseListener<String>() {
                @Override
                public void onRequestComplete(String zid) {
                  // A null or empty zid from a mapping that did return is treated like a mapping
                  // error and reported as 405.
                  if (TextUtils.isEmpty(zid)) {
                    listener.onError(405,
                        "MiSocial Login to SN failed to get the zid");
                  } else {
                    // An existing Facebook session is kept unchanged; only when none exists is one
                    // built from the wrapper's user id, access token and expiry, so reconnecting
                    // does not rewrite a restored session's token at this point.
                    FacebookUserSession fbSession = (FacebookUserSession) mSessionManager.getSession(SNID.Facebook);
                    if (fbSession == null) {
                      fbSession = new FacebookUserSession(zid, mZLiveAppId, mFBWrapper.getUserId(),
                          mFBWrapper.getAccessToken(), mFBWrapper.getAccessTokenExpTime());
                      mSessionManager.addSession(snid, fbSession);
                    }
                    // Registered only after the session is ensured, so the first onTokenUpdated
                    // call finds a session to update.
                    mFBWrapper.addTokenUpdateListener(mFbTokenUpdateListner);
                    
                    // Guarded so that an exception thrown by the game's callback is logged instead
                    // of propagating back into the mapping and wrapper code.
                    try {
                      listener.onRequestComplete(zid);
                    } catch (Exception e) {
                      com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
                    }
                  }
                }
                
                @Override
                public void onError(int status, String error) {
                  // The mapping's own status and message are dropped here; the game sees 405 with
                  // a fixed message whatever the mapping reported.
                  try {
                    listener.onError(405,
                        "MiSocial Login to SN failed to get the zid");
                  } catch (Exception e) {
                    com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
                  }
                }
              });
            } catch (Exception e) {
              // Catches anything getZidOnSN throws synchronously, such as the
              // IllegalStateException from checkInitialized, and reports it as 405.
              com.meldelix.core.util.Log.e(TAG, e.getMessage(), e);
              listener
                  .onError(405,
                      "MiSocial Login to SN failed to get zid");
            }
          }
          
          @Override
          public void onError(int status, String error) {
            // invalid session: log out and retry the connect
            if (status == 406) {
              // Status 406 from login triggers a logout, which deletes the stored session,
              // followed by a fresh connectToSN with the same arguments; the game's listener hears
              // only the outcome of that second attempt or the logout error.
              MiSocial.disconnectFromSN(snid, new SocialResponseListener<Integer>() {
                @Override
                public void onRequestComplete(Integer response) {
                  // Goes back through the public method, so the argument checks run again and the
                  // new login is posted to the UI thread like the first.
                  MiSocial.connectToSN(activity, snid, appId, listener);
                }
                
                @Override
                public void onError(int status, String error) {
                  try {
                    listener.onError(status, error);
                  } catch (Exception e) {
                    com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
                  }
                }
              });
            } else {
              try {
                // Any login failure other than 406 passes its status and message through
                // unchanged.
                listener.onError(status, error);
              } catch (Exception e) {
                com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
              }
            }
          }
        });
        
        break;
      case Anonymous:
        // Anonymous login stores no session in this class; the zid comes straight from
        // AnonymousAuth, built for the given app id.
        AnonymousAuth anonAuth = new AnonymousAuth(mContext, appId);
        anonAuth.connect(new AnonymousAuth.AnonymousAuthListener() {
          @Override
          public void onSuccess(String zid) {
              listener.onRequestComplete(zid);
          }
          
          @Override
          public void onError(int errorCode, String errorMessage) {
            listener.onError(errorCode, errorMessage);
          }
        });
        break;
      default:
        // Any other network fails here; because this runs inside the Runnable from connectToSN,
        // the exception is raised there rather than reported to the listener.
        com.meldelix.core.util.Log.e(TAG, "Unknown SN");
        throw new InvalidParameterException("Unknown SN id " + snid);
    }
  }
  
  /**
   * Method to be called from Activity.onActivityResult() - needed to finish the login flow.
   * MiSocial forwards the result to the Facebook wrapper if there is one.
   */
  public static void authorizeCallback(int requestCode, int resultCode, Intent data)
      throws IllegalStateException {
    // Throws IllegalStateException before initialize; afterwards it does nothing until a Facebook
    // connect has created the wrapper.
    checkInitialized();
    sMiSocialInstance.authorizeCallbackImpl(requestCode, resultCode, data);
  }
  
  private void authorizeCallbackImpl(int requestCode, int resultCode, Intent data) {
    if (mFBWrapper != null) {
      mFBWrapper.authorizeCallback(requestCode, resultCode, data);
    }
  }
  
  public static void disconnectFromSN(final SNID snid,
      final SocialResponseListener<Integer> listener) throws InvalidParameterException {
    // Only the listener is checked up front; the network is checked in disconnectFromSNImpl, which
    // runs on the caller's thread, unlike connect.
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    checkInitialized();
    sMiSocialInstance.disconnectFromSNImpl(snid, listener);
  }
  
  private void disconnectFromSNImpl(final SNID snid,
      final SocialResponseListener<Integer> listener) throws InvalidParameterException {
    switch (snid) {
      case Facebook:
        // A disconnect before any Facebook connect throws to the caller instead of calling the
        // listener.
        if(mFBWrapper == null) {
          com.meldelix.core.util.Log.e(TAG, "Not connected to fb");
          throw new InvalidParameterException(
              "Not connected to Fb - cannot disconnect if not connected");
        }
        mFBWrapper.logout(new SocialResponseListener<Integer>() {
          
          @Override
          public void onRequestComplete(Integer response) {
            // The stored session is removed only after logout succeeds; a failed logout keeps it,
            // so calls gated on hasSession still go ahead.
            mSessionManager.deleteSession(snid);
            try {
              listener.onRequestComplete(response);
            } catch (Exception e) {
              com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
            }
          }
          
          @Override
          public void onError(int status, String error) {
            try {
              listener.onError(status, error);
            } catch (Exception e) {
              com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
            }
          }
        });
        break;
      // Only Facebook can be disconnected; Anonymous and any other network throw here.
      default:
        com.meldelix.core.util.Log.e(TAG, "Unknown SN");
        throw new InvalidParameterException("Unknown SN id " + snid);
    }
    
  }
  
  /**
   * Get the friends of the user on the sn
   */
  public static void getFriendsOnSN(final SNID snid,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    // Equivalent to the paged overload with limit 50 and offset 0.
    getFriendsOnSN(snid, DEFAULT_FRIENDS_LIMIT, 0, listener);
  }
  
  /**
   * Fetch friends on a social network asynchronously.
   * @param snid the social network id
   * @param limit the maximum number of friends to return
   * @param offset the index offset for pagination.
   * @param listener the callback methods to receive the results
   * @throws InvalidParameterException if the parameters passed to the function are invalid
   */
  public static void getFriendsOnSN(final SNID snid, final int limit, final int offset,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    checkInitialized();
    // Check for session first
    if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
      // A missing session is reported through the listener as 411 on the caller's thread, not
      // thrown; limit and offset are passed on without range checks.
      listener.onError(411,
          "User not connected to sn - call connect to SN with snid " + snid);
    } else {
      sMiSocialInstance.getFriendsOnSNImpl(snid, limit, offset, listener);
    }
  }
  
  private void getFriendsOnSNImpl(final SNID snid, final int limit, final int offset,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    // Fetches a page through ExternalSn with the shared response fields; on success the page is
    // written to the friend cache for snid before the game's listener runs.
    mExternalSn.getFriendList(snid, mResponseFields, limit, offset,
        new SocialResponseListener<ArrayList<Friend>>() {
          @Override
          public void onRequestComplete(ArrayList<Friend> response) {
            // store the friends locally.
            mCache.storeFriendData(snid, response);
            // return the friends
            try {
              listener.onRequestComplete(response);
            } catch (Exception e) {
              com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
            }
          }
          
          @Override
          public void onError(int status, String error) {
            try {
              // Status and message from ExternalSn pass through unchanged for the full friend
              // list.
              listener.onError(status, error);
            } catch (Exception e) {
              com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
            }
          }
          
        });
  }
  
  /**
   * get friends list of the user who are also using the app
   */
  public static void getAppUsingFriendsOnSN(final SNID snid,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    // Equivalent to the paged overload with limit 50 and offset 0.
    getAppUsingFriendsOnSN(snid, DEFAULT_FRIENDS_LIMIT, 0, listener);
  }
  
  /**
   * get friends list of the user who are also using the app
   */
  public static void getAppUsingFriendsOnSN(final SNID snid, final int limit, final int offset,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    checkInitialized();
    // Check for session first
    if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
      // Same session gate as the full friend list: no session gives 411 through the listener
      // instead of an exception.
      listener.onError(411,
          "User not connected to sn - call connect to SN with snid " + snid);
    } else {
      sMiSocialInstance.getAppUsingFriendsOnSNImpl(snid, limit, offset, listener);
    }
  }
  
  private void getAppUsingFriendsOnSNImpl(final SNID snid, final int limit, final int offset,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    // Same flow as the full list but through the app-using list call; the page is stored with the
    // same storeFriendData call before it is returned.
    mExternalSn.getAppUsingFriendList(snid, mResponseFields, limit, offset,
        new SocialResponseListener<ArrayList<Friend>>() {
          @Override
          public void onRequestComplete(ArrayList<Friend> response) {
            mCache.storeFriendData(snid, response);
            // return the friends
            try {
              listener.onRequestComplete(response);
            } catch (Exception e) {
              com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
            }
          }
          
          @Override
          public void onError(int status, String error) {
            try {
              // Here the service's status and message are replaced by 411 and a fixed text, so by
              // status alone this failure looks like a missing session.
              listener.onError(411,
                  "SNAPI/RTU get friends call failed");
            } catch (Exception e) {
              com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
            }
          }
          
        });
  }
  
  /**
   * get friends list of the user who are not using the app
   */
  public static void getNonAppUsingFriendsOnSN(final SNID snid,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    // Equivalent to the paged overload with limit 50 and offset 0.
    getNonAppUsingFriendsOnSN(snid, DEFAULT_FRIENDS_LIMIT, 0, listener);
  }
  
  /**
   * get friends list of the user who are not using the app
   */
  public static void getNonAppUsingFriendsOnSN(final SNID snid, final int limit, final int offset,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    checkInitialized();
    // Check for session first
    if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
      // No session gives 411 through the listener, as in the other list calls.
      listener.onError(411,
          "User not connected to sn - call connect to SN with snid " + snid);
    } else {
      sMiSocialInstance.getNonAppUsingFriendsOnSNImpl(snid, limit, offset, listener);
    }
  }
  
  private void getNonAppUsingFriendsOnSNImpl(final SNID snid, final int limit, final int offset,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    // Same flow as the full list through the non-app-using list call, caching the page before
    // returning it.
    mExternalSn.getNonAppUsingFriendList(snid, mResponseFields, limit, offset,
        new SocialResponseListener<ArrayList<Friend>>() {
          @Override
          public void onRequestComplete(ArrayList<Friend> response) {
            // stored cached friends data
            mCache.storeFriendData(snid, response);
            // return the friends
            try {
              listener.onRequestComplete(response);
            } catch (Exception e) {
              com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
            }
          }
          
          @Override
          public void onError(int status, String error) {
            try {
              // As with the app-using list, any service failure is reported as 411 with a fixed
              // message.
              listener.onError(411,
                  "SNAPI/RTU get friends call failed");
            } catch (Exception e) {
              com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
            }
          }
          
        });
  }
  
  /**
   * Present the request dialog to the given friends, identified by their zids
   */
  public static void sendRequestToFriends(final Activity activity, final SNID snid,
      final JSONArray friendSnZids, final String message, final String description,
      final Bundle optionalArgs,
      final SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener)
      throws InvalidParameterException {
    // Every argument check throws on the caller's thread; a JSONArray with zero entries counts as
    // missing, and so does an empty message or description.
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    if (activity == null) {
      throw new InvalidParameterException(
          "activity required to display the dialog for sending requests");
    }
    if (friendSnZids == null || friendSnZids.length() == 0) {
      throw new InvalidParameterException(
          "sendRequest: Invalid input missing parameter friendZids");
    }
    if (TextUtils.isEmpty(message)) {
      throw new InvalidParameterException("sendRequest: Invalid input missing parameter message");
    }
    if (TextUtils.isEmpty(description)) {
      throw new InvalidParameterException("sendRequest: Invalid input missing parameter description");
    }
    
    checkInitialized();
    
    // The work runs on the UI thread; the dialog steps below post to the UI thread again from
    // inside the mapping callback, so they end up there whichever thread that callback uses.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        sMiSocialInstance.sendRequestToFriendsImpl(activity, snid, friendSnZids, message,
            description, optionalArgs, listener);
      }
    });
  }
  
  private void sendRequestToFriendsImpl(final Activity activity, final SNID snid,
      final JSONArray friendSnZids, final String message, final String description,
      final Bundle optionalArgs,
      final SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener)
      throws InvalidParameterException {
    // Only Facebook is handled; any other network throws IllegalStateException inside the Runnable
    // posted by sendRequestToFriends.
    switch (snid) {
      case Facebook:
        // Friend zids are first mapped to network ids; the Meldelix SNID marks the input as zids, and
        // the mapped Friend list is what the dialog receives.
        Zids.getSharedInstance(activity, mZLiveAppId).map(SNID.Meldelix, friendSnZids,
            new SocialResponseListener<ArrayList<Friend>>() {
              
              @Override
              public void onRequestComplete(final ArrayList<Friend> response) {
                boolean useSuggestedFriends = false;
                if (optionalArgs != null) {
                  // Bundle.getBoolean returns false when the key is absent, so suggested friends
                  // are used only when it is set to true; the key is then removed from the
                  // caller's Bundle so the dialog never receives it.
                  useSuggestedFriends = optionalArgs.getBoolean(MiSocial.USE_SUGGESTED_FRIENDS);
                  optionalArgs.remove(MiSocial.USE_SUGGESTED_FRIENDS);
                }
                // The Facebook session is checked only after the mapping returns, so the mapping
                // request is made even when no dialog can be shown; that case is reported as 418.
                if (mFBWrapper == null || !mFBWrapper.hasValidSession()) {
                  listener.onError(418,
                      "User not connected to facebook - call connect to SN with snid " + snid);
                } else {
                  if (useSuggestedFriends) {
                    activity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        try {
                          mFBWrapper.presentRequestDialogWithSuggestedFriends(activity, response,
                              message, description, optionalArgs,
                              new SocialResponseListener<HashMap<String, ArrayList<Friend>>>() {
                                
                                @Override
                                public void onRequestComplete(HashMap<String, ArrayList<Friend>> response) {
                                  // Recipients are recorded before the game's callback runs, so
                                  // getFriendsWithRecentlySentRequestsOnSN already sees them from
                                  // inside that callback.
                                  storeRequestedFriends(snid, response);
                                  listener.onRequestComplete(response);
                                }
                                
                                @Override
                                public void onError(int status, String error) {
                                  listener.onError(status, error);
                                }
                              });
                        } catch (Exception e) {
                          // An exception thrown while presenting the suggested-friends dialog
                          // comes back as 418 carrying the exception's message.
                          com.meldelix.core.util.Log.e(TAG, e.getMessage(), e);
                          listener.onError(418, e.getMessage());
                        }
                      }
                    });
                    
                  } else {
                    activity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        try {
                          mFBWrapper.presentRequestDialogToFriends(activity, response, message,
                              description, optionalArgs,
                              new SocialResponseListener<HashMap<String, ArrayList<Friend>>>() {
                                
                                @Override
                                public void onRequestComplete(
                                    HashMap<String, ArrayList<Friend>> response) {
                                  // Same recording step as the suggested-friends branch, so both
                                  // dialogs feed the recently-sent lookups.
                                  storeRequestedFriends(snid, response);
                                  listener.onRequestComplete(response);
                                }
                                
                                @Override
                                public void onError(int status, String error) {
                                  listener.onError(status, error);
                                }
                              });
                        } catch (Exception e) {
                            com.meldelix.core.util.Log.e(TAG, e.getMessage(), e);
                            // An exception thrown while presenting the plain request dialog comes
                            // back as 418 carrying the exception's message.
                            listener.onError(418, e.getMessage());
                        }
                      }
                    });
                  }
                }
              }
              
              @Override
              public void onError(int status, String error) {
                try {
                  // Any mapping failure is reported as 420 with a fixed message; the mapping's own
                  // status and text are dropped.
                  listener.onError(420,
                      "Unable to get snuid mappings");
                } catch (Exception e) {
                  com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
                }
              }
            });
        
        break;
      default:
        throw new IllegalStateException("Unknown SN id " + snid);
    }
  }
  
  /**
   * Remembers when each recipient of a sent request was asked, for the recently-sent lookups.
   */
  private void storeRequestedFriends(SNID snid, HashMap<String, ArrayList<Friend>> sentRequests) {
    // Keys of the result map are ignored and each value list is stored as one batch, e.g.
    // {r1:[A,B], r2:[C]} makes two cache calls, one with two friends and one with one.
    for (ArrayList<Friend> recipients : sentRequests.values()) {
      mCache.storeRequestedFriends(snid, recipients);
    }
  }
  
  /**
   * Present the user with a dialog to publish a feed on his wall - call can be
   * made from activity context to publish this
   */
  public static void publishFeedOnSN(final Activity activity, final SNID snid,
      final String feedName, final String caption, final String description,
      final HashMap<String, String> trackParams, final Bundle optionalArgs,
      final SocialResponseListener<String> listener) throws InvalidParameterException {
    // These checks throw on the caller's thread; trackParams and optionalArgs are not checked and
    // may be null.
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    if (activity == null) {
      throw new InvalidParameterException(
          "activity required to display the dialog for publishing feed");
    }
    if (TextUtils.isEmpty(feedName)) {
      throw new InvalidParameterException("sendRequest: Invalid input missing parameter feedName");
    }
    if (TextUtils.isEmpty(caption)) {
      throw new InvalidParameterException("sendRequest: Invalid input missing parameter caption");
    }
    if (TextUtils.isEmpty(description)) {
      throw new InvalidParameterException(
          "sendRequest: Invalid input missing parameter description");
    }
    checkInitialized();
    // Posted like the other dialog calls, so the dialog is presented on the UI thread and results
    // come only through the listener.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        sMiSocialInstance.publishFeedOnSNImpl(activity, snid, feedName, caption, description,
            trackParams, optionalArgs, listener);
      }
    });
  }
  
  private void publishFeedOnSNImpl(Activity activity, SNID snid, String feedName, String caption,
      String description, HashMap<String, String> trackParams, Bundle optionalArgs,
      SocialResponseListener<String> listener) throws InvalidParameterException {
    switch (snid) {
    case Facebook:
      // This own-wall variant checks only the Facebook wrapper, not the session manager, and
      // reports 418 when the wrapper is missing or its session is not valid.
      if (mFBWrapper == null || !mFBWrapper.hasValidSession()) {
        listener.onError(418,
            "User not connected to facebook - call connect to SN with snid " + snid);
      } else {
        String imageUrl = null;
        JSONArray actions = null;
        if (optionalArgs != null) {
          // source is read as the image URL; actions must be a JSON array in string form, so a
          // value such as [{"name":"Play"}] parses to a one-element array.
          if (optionalArgs.containsKey("source")) {
            imageUrl = optionalArgs.getString("source");
          }
          if (optionalArgs.containsKey("actions")) {
            try {
              actions = new JSONArray(optionalArgs.getString("actions"));
            } catch (JSONException e) {
              // A malformed actions string is logged and actions stays null; the dialog is still
              // presented without them.
              com.meldelix.core.util.Log.e(TAG, e.getMessage(), e);
            }
          }
        }
        // The whole optionalArgs Bundle is passed on as well, still holding the source and actions
        // keys already read from it.
        mFBWrapper.presentFeedDialog(activity, feedName, caption, description, imageUrl, actions,
            trackParams, optionalArgs, listener);
      }
      break;
    default:
      throw new IllegalStateException("Unknown SN id " + snid);
    }
    
  }
  
  /** Present the user with a dialog to
   *   publish a feed on his friend's wall
   * @param activity
   * @param snid
   * @param friendZid
   * @param feedName
   * @param caption
   * @param description
   * @param trackParams
   * @param optionalArgs
   * @param listener
   * @throws InvalidParameterException
   */
  public static void publishFeedOnSN(final Activity activity, final SNID snid, final String friendZid,
      final String feedName, final String caption, final String description,
      final HashMap<String, String> trackParams, final Bundle optionalArgs,
      final SocialResponseListener<String> listener) throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    if (activity == null) {
      throw new InvalidParameterException(
          "activity required to display the dialog for publishing feed");
    }
    // friendZid is required in addition to every check of the own-wall variant, and an empty value
    // throws before anything is posted.
    if(TextUtils.isEmpty(friendZid)) {
      throw new InvalidParameterException(
          "sendRequest: Invalid input missing parameter friendZid");
    }
    if (TextUtils.isEmpty(feedName)) {
      throw new InvalidParameterException("sendRequest: Invalid input missing parameter feedName");
    }
    if (TextUtils.isEmpty(caption)) {
      throw new InvalidParameterException("sendRequest: Invalid input missing parameter caption");
    }
    if (TextUtils.isEmpty(description)) {
      throw new InvalidParameterException(
          "sendRequest: Invalid input missing parameter description");
    }
    checkInitialized();
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Overload resolution picks the friend-wall publishFeedOnSNImpl because of the extra
        // friendZid argument.
        sMiSocialInstance.publishFeedOnSNImpl(activity, snid, friendZid, feedName, caption, description,
            trackParams, optionalArgs, listener);
      }
    });
  }

  private void publishFeedOnSNImpl(final Activity activity, final SNID snid, final String friendZid,
      final String feedName, final String caption, final String description,
      final HashMap<String, String> trackParams, final Bundle optionalArgs,
      final SocialResponseListener<String> listener) throws InvalidParameterException {
    switch (snid) {
    case Facebook:
      // This variant checks the session manager first and answers 411, and only after the mapping
      // checks the Facebook wrapper and answers 418.
      if(!mSessionManager.hasSession(snid)) {
        listener.onError(411,
            "User not connected to facebook - call connect to Facebook SN with snid " + snid);
        return;
      }
      else {
        // The single zid is wrapped in a one-element array because the mapping takes a batch,
        // using the same zid network id as sendRequestToFriendsImpl.
        JSONArray snZids = new JSONArray();
        snZids.put(friendZid);
        Zids.getSharedInstance(activity, mZLiveAppId).map(SNID.Meldelix, snZids,
            new SocialResponseListener<ArrayList<Friend>>() {
              
              @Override
              public void onRequestComplete(ArrayList<Friend> response) {
                // Only the first mapped entry is used; a null or empty result and a result whose
                // snuid is empty both give 419.
                if(response == null || response.size() == 0) {
                  listener.onError(419,
                                    "Unable to get snuid mappings");
                  return;
                }
                final String friendSnuid = response.get(0).mSNUID;
                if(TextUtils.isEmpty(friendSnuid)) {
                  listener.onError(419,
                      "Unable to get snuid mappings");
                }
                else {
                  if (mFBWrapper == null || !mFBWrapper.hasValidSession()) {
                    listener.onError(418,
                        "User not connected to facebook - call connect to SN with snid " + snid);
                  } else {
                    String imageUrl = null;
                    JSONArray actions = null;
                    // Unlike the own-wall variant, a malformed actions string throws out of this
                    // whole try block to the catch below, so no dialog is presented.
                    try {
                        if (optionalArgs != null) {
                          if (optionalArgs.containsKey("source")) {
                            imageUrl = optionalArgs.getString("source");
                          }
                          if (optionalArgs.containsKey("actions")) {
                            actions = new JSONArray(optionalArgs.getString("actions"));
                          }
                        }
                        // final copies for use in the runnable
                        final String s = imageUrl;
                        final JSONArray array1 = actions;

                        // Posted to the UI thread because this code runs in the mapping callback;
                        // an exception while presenting the dialog comes back as 418.
                        activity.runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            try {
                                mFBWrapper.presentFeedDialog(activity, friendSnuid, feedName,
                                         caption, description, s, array1, trackParams,
                                         optionalArgs, listener);
                            } catch (Exception e){
                              com.meldelix.core.util.Log.e(TAG, e.getMessage(), e);
                              listener.onError(418, e.getMessage());
                            }
                          }
                        });
                    } catch (JSONException e) {
                        com.meldelix.core.util.Log.e(TAG, e.getMessage(), e);
                    }
                  }
                }
              }
              
              @Override
              public void onError(int status, String error) {
                try {
                  // Mapping errors keep their message but are always reported with status 419.
                  listener.onError(419,
                                   error);
                } catch (Exception e) {
                  com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
                }
              }
            });
      }
      break;
    default:
      throw new IllegalStateException("Unknown SN id " + snid);
    }
  }
  
  /**
   * Get friends with recently sent requests on the sn
   */
  public static ArrayList<Friend> getFriendsWithRecentlySentRequestsOnSN(SNID snid) {
    checkInitialized();
    // Reads only the local cache filled by storeRequestedFriends; nothing is fetched and the
    // result is returned synchronously.
    return sMiSocialInstance.mCache == null ? null : sMiSocialInstance.mCache
        .recentRequestedFriendsForNetwork(snid);
  }
  
  /**
   * Get friends with recently sent requests on the sn window of time after the minimum time passed
   * to this method
   */
  public static ArrayList<Friend> getFriendsWithRecentlySentRequestsOnSN(SNID snid, long time) {
    checkInitialized();
    // Same cache read, narrowed by the time value, which is handed to the cache unchanged.
    return sMiSocialInstance.mCache == null ? null : sMiSocialInstance.mCache
        .recentRequestedFriendsForNetwork(snid, time);
  }
  
  /**
   * Get last time when invite was sent to the specific friendSNUID of the user on sn identified by
   * snid
   */
  public static long lastInviteDateForFriend(SNID snid, String friendSNUID) {
    checkInitialized();
    // Synchronous lookup in the local request cache by network and friend snuid; the value for a
    // friend never asked is whatever the cache returns.
    return sMiSocialInstance.mCache.lastRequestTimeForFriend(snid, friendSNUID);
  }
  
  /**
  * Send neighbor invites to the given user's neighbors
  */
  public static void addNeighbors(final SNID snid, final JSONArray neighborZids,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    // Listener and zid-list problems throw; a missing session is reported through the listener as
    // 411 instead.
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    if (neighborZids == null || neighborZids.length() == 0) {
      throw new InvalidParameterException("Missing neighborZids to add");
    }
    checkInitialized();
    // Check for session first
    if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
      listener.onError(411,
          "User not connected to facebook - call connect to Facebook SN with snid " + snid);
    } else {
      sMiSocialInstance.addNeighborsImpl(snid, neighborZids, listener);
    }
  }
  
  private void addNeighborsImpl(final SNID snid, final JSONArray neighborZids,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    // Once the service call succeeds, the zids that were sent are added to the local neighbor
    // cache and then the service's Friend list is handed to the game.
    mNeighbors.add(snid, neighborZids, new SocialResponseListener<ArrayList<Friend>>() {
      @Override
      public void onRequestComplete(ArrayList<Friend> response) {
        ArrayList<Friend> friends = new ArrayList<Friend>();
        ArrayList<String> neighbors = new ArrayList<String>();
        // The loop walks from the last index down, so zids [a, b, c] are collected as [c, b, a];
        // an entry that getString cannot read is logged and skipped.
        for (int i = (neighborZids.length() - 1); i >= 0; i--) {
          try {
            neighbors.add(neighborZids.getString(i));
          } catch (JSONException e) {
            com.meldelix.core.util.Log.e(TAG, e.getMessage(), e);
          }
        }
        mCache.addNeighbors(SocialUtil.SNID.Facebook, neighbors);
        try {
          listener.onRequestComplete(response);
        } catch (Exception e) {
          com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
        }
      }
      
      @Override
      public void onError(int status, String error) {
        try {
          listener.onError(status, error);
        } catch (Exception e) {
          com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
        }
      }
      
    });
  }
  
  /**
   * Confirm neighbor invites for the given user's neighbors
   */
  public static void confirmNeighbors(final SNID snid, final JSONArray neighborZids,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    if (neighborZids == null || neighborZids.length() == 0) {
      throw new InvalidParameterException("Missing neighborZids to confirm");
    }
    checkInitialized();
    // Check for session first
    if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
      // Same 411 session gate as addNeighbors before the confirm request is sent.
      listener.onError(411,
          "User not connected to facebook - call connect to Facebook SN with snid " + snid);
    } else {
      sMiSocialInstance.confirmNeighborsImpl(snid, neighborZids, listener);
    }
  }
  
  private void confirmNeighborsImpl(final SNID snid, final JSONArray neighborZids,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    mNeighbors.confirm(snid, neighborZids, new SocialResponseListener<ArrayList<Friend>>() {
      @Override
      public void onRequestComplete(ArrayList<Friend> response) {
        ArrayList<Friend> friends = new ArrayList<Friend>();
        ArrayList<String> neighbors = new ArrayList<String>();
        // Same reversed walk as addNeighbors, so the cached order is the reverse of the input
        // order.
        for (int i = (neighborZids.length() - 1); i >= 0; i--) {
          try {
            neighbors.add(neighborZids.getString(i));
          } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
          }
        }
        mCache.addNeighbors(SNID.Facebook, neighbors);
        // return the neighbors
        try {
          // Only after the cache update does the game's listener receive the service's response.
          listener.onRequestComplete(response);
        } catch (Exception e) {
          com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
        }
      }
      
      @Override
      public void onError(int status, String error) {
        try {
          listener.onError(status, error);
        } catch (Exception e) {
          com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
        }
      }
    });
  }
  
  /**
   * Deny neighbor invites for the given user's neighbors
   */
  public static void denyNeighbors(final SNID snid, final JSONArray neighborZids,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    if (neighborZids == null || neighborZids.length() == 0) {
      throw new InvalidParameterException("Missing neighborZids to deny");
    }
    checkInitialized();
    // Check for session first
    if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
      // Same 411 session gate as addNeighbors before the deny request is sent.
      listener.onError(411,
          "User not connected to facebook - call connect to Facebook SN with snid " + snid);
    } else {
      sMiSocialInstance.denyNeighborsImpl(snid, neighborZids, listener);
    }
  }
  
  private void denyNeighborsImpl(final SNID snid, final JSONArray neighborZids,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    mNeighbors.deny(snid, neighborZids, new SocialResponseListener<ArrayList<Friend>>() {
      @Override
      public void onRequestComplete(ArrayList<Friend> response) {
        ArrayList<Friend> friends = new ArrayList<Friend>();
        ArrayList<String> neighbors = new ArrayList<String>();
        for (int i = (neighborZids.length() - 1); i >= 0; i--) {
          try {
            neighbors.add(neighborZids.getString(i));
          } catch (JSONException e) {
            com.meldelix.core.util.Log.e(TAG, e.getMessage(), e);
          }
        }
        mCache.addNeighbors(SNID.Facebook, neighbors);
        // return the neighbors
        try {
          listener.onRequestComplete(response);
        } catch (Exception e) {
          com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
        }
      }
      
      @Override
      public void onError(int status, String error) {
        try {
          // Status and message of a failed deny pass through unchanged, and the neighbor cache is
          // left untouched on failure.
          listener.onError(status, error);
        } catch (Exception e) {
          com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
        }
      }
      
    });
  }
  
  /**
   * Get the user's neighbors
   */
  public static void getNeighbors(final SNID snid,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    // Check for session first
    if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
      listener.onError(411,
          "User not connected to facebook - call connect to Facebook SN with snid " + snid);
    } else {
      // Neighbors are requested with withTimestamp false, and the returned list is passed on
      // without being written to the cache.
      sMiSocialInstance.getNeighborsImpl(snid, false, listener);
    }
  }
  
  private void getNeighborsImpl(final SNID snid, boolean withTimestamp,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    mNeighbors.get(snid, withTimestamp, new SocialResponseListener<ArrayList<Friend>>() {
      @Override
      public void onRequestComplete(ArrayList<Friend> response) {
        // return the neighbors
        try {
          listener.onRequestComplete(response);
        } catch (Exception e) {
          com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
        }
      }
      
      @Override
      public void onError(int status, String error) {
        try {
          listener.onError(status, error);
        } catch (Exception e) {
          com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
        }
      }
    });
  }
  
  /**
   * Get the pending invites at the user
   */
  public static void getPendingNeighborInvites(final SNID snid,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("Need a listener to callback with the response");
    }
    checkInitialized();
    // No session check here: the request goes straight to Neighbors and its listener receives the
    // result directly.
    sMiSocialInstance.mNeighbors.getPendingInvites(snid, listener);
  }
  
  /**
   * Get the user's neighbors which haven't accepted his invite yet. Invited by this user
   */
  
  public static void getSentNeighborInvites(final SNID snid,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("Need a listener to callback with the response");
    }
    checkInitialized();
    // As with pending invites, no session check is made and the game's listener is handed to
    // Neighbors as is.
    sMiSocialInstance.mNeighbors.getSentInvites(snid, listener);
  }
  
  /**
   * Delete neighbor connections between the user and the specified neighborZids
   */
  
  public static void deleteNeighbors(final SNID snid, final JSONArray neighborZids,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    if (neighborZids == null || neighborZids.length() == 0) {
      com.meldelix.core.util.Log.e(TAG,
          "sendRequest: Invalid input missing parameter neighborZids");
      // Unlike add, confirm and deny, a null or empty zid list is reported through the listener as
      // 403 rather than thrown, and this happens before the instance check.
      listener.onError(403, "Missing neighborZids to add");
      return;
    }
    checkInitialized();
    // Check for session first
    if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
      listener.onError(411,
          "User not connected to facebook - call connect to Facebook SN with snid " + snid);
    } else {
      sMiSocialInstance.deleteNeighborsImpl(snid, neighborZids, listener);
    }
  }
  
  private void deleteNeighborsImpl(final SNID snid, final JSONArray neighborZids,
      final SocialResponseListener<ArrayList<Friend>> listener)
      throws InvalidParameterException {
    // Removal results are passed on without touching the neighbor cache.
    mNeighbors.remove(snid, neighborZids, new SocialResponseListener<ArrayList<Friend>>() {
      @Override
      public void onRequestComplete(ArrayList<Friend> response) {
        // return the neighbors
        try {
          listener.onRequestComplete(response);
        } catch (Exception e) {
          com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
        }
      }
      
      @Override
      public void onError(int status, String error) {
        try {
          listener.onError(status, error);
        } catch (Exception e) {
          com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
        }
      }
    });
  }
  
  /**
   * Find out whether calling user has confirmed friend identified by the zid as a neighbor
   */
  public static void isNeighbor(final SNID snid, final String neighborZid,
      final SocialResponseListener<Boolean> listener) throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    if (TextUtils.isEmpty(neighborZid)) {
      com.meldelix.core.util.Log.e(TAG,
          "isNeighbor: Invalid input missing parameter neighborZid");
      // An empty zid is reported through the listener as 403 rather than thrown, before the
      // instance check runs.
      listener.onError(403, "Missing neighborZids to add");
      return;
    }
    checkInitialized();
    // Check for session first
    if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
      listener.onError(411,
          "User not connected to facebook - call connect to Facebook SN with snid " + snid);
    } else {
      sMiSocialInstance.isNeighborImpl(snid, neighborZid, listener);
    }
  }
  
  private void isNeighborImpl(final SNID snid, final String neighborZid,
      final SocialResponseListener<Boolean> listener) throws InvalidParameterException {
    // neighborZid and the false flag go to areNeighbors unchanged, and the Boolean it yields is
    // passed straight to the game.
    mNeighbors.areNeighbors(snid, neighborZid, false, new SocialResponseListener<Boolean>() {
      @Override
      public void onRequestComplete(Boolean response) {
        // return the result
        try {
          listener.onRequestComplete(response);
        } catch (Exception e) {
          com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
        }
      }
      
      @Override
      public void onError(int status, String error) {
        try {
          listener.onError(status, error);
        } catch (Exception e) {
          com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
        }
      }
    });
  }
  
  /**
   * Used to get the zid from snuid for users on the sn.
   */
  
  public static void getZidOnSN(final SNID snid, final String snUid,
      final SocialResponseListener<String> listener) throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("Need a listener to callback with the user's zid");
    }
    checkInitialized();
    
    // snUid itself is not validated; it is wrapped in a one-element array because the mapping
    // takes a batch keyed by snid.
    JSONArray snUids = new JSONArray();
    snUids.put(snUid);
    Zids.getSharedInstance(sMiSocialInstance.mContext, sMiSocialInstance.mZLiveAppId).map(snid,
        snUids, new SocialResponseListener<ArrayList<Friend>>() {
          
          @Override
          public void onRequestComplete(ArrayList<Friend> response) {
            if (response != null && response.size() >= 1) {
              // Only the first entry's zid is returned, and it may itself be empty;
              // connectToSNImpl treats an empty zid as a failed login.
              String resultZid = response.get(0).mZid;
              try {
                listener.onRequestComplete(resultZid);
              } catch (Exception e) {
                com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
              }
            } else {
              // A null or empty mapping result is reported as 420.
              listener.onError(420,
                  "Couldn't get user's zid for fb sn");
            }
          }
          
          @Override
          public void onError(int status, String error) {
            try {
              listener.onError(status, error);
            } catch (Exception e) {
              com.meldelix.core.util.Log.e(TAG, "Callback on the listener failed", e);
            }
          }
        });
  }
  
  private static void checkInitialized() {
    // Throws IllegalStateException, whereas getInstance throws InvalidParameterException for the
    // same missing instance.
    if (sMiSocialInstance == null) {
      throw new IllegalStateException("MiSocial not initialized");
    }
  }
  
  private void initializeFacebookTokenUpdater() {
    // Each token refresh from the wrapper updates the stored Facebook session in place; if a
    // disconnect has deleted that session, the refresh is only logged.
    mFbTokenUpdateListner = new FaceBookTokenUpdateListener() {
      
      @Override
      public void onTokenUpdated(String token, long expires) {
        FacebookUserSession fbSession = (FacebookUserSession) mSessionManager.getSession(SNID.Facebook);
        if (fbSession == null) {
          com.meldelix.core.util.Log.e(TAG,
              "Failed to report fb token update to USM - no session for FB currently");
          
        } else {
          fbSession.update(token, expires);
        }
      }
    };
  }
  
  /**
   * Get the serialized session currently present in the sdk.
   */
  public static HashMap<String, Object> getSessionMap(SNID snid) {
    checkInitialized();
    // Returns null when no session exists for snid; otherwise the session builds its own map.
    if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
      return null;
    }
    UserSession session = sMiSocialInstance.mSessionManager.getSession(snid);
    return session.getSessionMap();
  }

  @SuppressWarnings("boxing")
  public static void setSessionMap(SNID snid, Map<String,Object> sessionMap) throws InvalidParameterException {
    checkInitialized();
    // A null map throws; snid is checked only at the switch below, so the map is read even for a
    // network that is then rejected.
    if(sessionMap == null) {
      throw new InvalidParameterException("Need a session map to set a session");
    } 
    // Each value is cast to String, so a value of another type throws ClassCastException; zid,
    // user_id, access_token and app_id may be absent and then stay null.
    String zid = (String)sessionMap.get("zid");
    String userId = (String)sessionMap.get("user_id");
    String token = (String)sessionMap.get("access_token");
    String appId = (String)sessionMap.get("app_id");
    Long expires = 0L;
    if(sessionMap.containsKey("expires")) {
      // expires may be any object whose toString is a decimal number, e.g. Integer 3600 and "3600"
      // both give 3600L; when absent it stays 0, and non-numeric text throws
      // NumberFormatException.
      expires = Long.valueOf(sessionMap.get("expires").toString());
    }
    
    UserSession sessionObject;
    
    switch (snid) {
    case Facebook:
      sessionObject = new FacebookUserSession(zid, appId, userId, token, expires);
      break;
    case Anonymous:
      String password = (String) sessionMap.get("password");
      // The anonymous session also reads password and takes the expiry as text, so a missing
      // expires becomes "0".
      sessionObject = new AnonUserSession(zid, appId, userId, password, token, expires.toString());
      break;
    default:
      com.meldelix.core.util.Log.e(TAG, "Unsupported snid");
      // Other networks are logged and ignored without throwing, and no session is stored.
      return;
    }
    
    // The built session is handed to the session manager under snid, where hasSession and
    // getSession find it for later calls.
    sMiSocialInstance.mSessionManager.addSession(snid, sessionObject);
  }
  
  /*
   Methods for calling DAPI from the SDK
   */
  private static synchronized DAPIClient getGameDAPIClientBySNID(SNID snid) {

    // Rechecks the session under the class lock, so a session removed after gameDapiCall's own
    // check still fails here with InvalidParameterException.
    if(sMiSocialInstance.mSessionManager.getSession(snid) == null) {
      throw new InvalidParameterException("Failed to get DAPI Client - no session for " + snid);
    }

    DAPIClient gameDAPIClient = sMiSocialInstance.gameDAPIClients.get(snid);
    if(gameDAPIClient == null) {
      // One client is created per SNID on first use and kept in gameDAPIClients, so URL and network
      // id set in gameDapiCallImpl overwrite what the previous caller set on the same shared client.
      gameDAPIClient = new DAPIClient(sMiSocialInstance.mContext, snid) {
      };
      sMiSocialInstance.gameDAPIClients.put(snid, gameDAPIClient);
    }
    return gameDAPIClient;
  }

  /**
   * Send a game request to the DAPI via SDK
   */
  @SuppressWarnings("boxing")
  public static void gameDapiCall(String baseURL, String apiVer, String api, String args, SNID snid, boolean immediate, ResponseListener<DAPIResponse> listener) throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    checkInitialized();
    // A missing session throws here rather than going to the listener, unlike the friend and
    // neighbor calls.
    if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
      throw new InvalidParameterException("Failed to get DAPI Client - no session for " + snid);
    }
    sMiSocialInstance.gameDapiCallImpl(baseURL, apiVer, api, args, snid, immediate, listener);
  }

  private void gameDapiCallImpl(String baseURL, String apiVer, String api, String args, SNID snid, boolean immediate, ResponseListener<DAPIResponse> listener) throws InvalidParameterException {
    // The client comes from the per-network map, created on first use for snid.
    DAPIClient gameDAPIClient = getGameDAPIClientBySNID(snid);
    // These setters run on every call because the cached client is shared; the URL and network
    // are fixed in each request as it is queued.
    gameDAPIClient.setUrl(baseURL);
    gameDAPIClient.setSocialNetworkId(snid);
    gameDAPIClient.call(api, args, listener);
    // When immediate is false the call stays queued in the client until the queue drains or some
    // later flush; its result goes to the listener passed with it.
    if(immediate) {
      gameDAPIClient.flush();
    }
  }
}
