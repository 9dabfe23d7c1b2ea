/*
 * Keeps per-network social data in memory for the MiSocial layer: neighbor ID lists, friend lists
 * with the time they were stored, and friend IDs with the time each was last requested. Every map
 * is a SparseArray keyed by the SNID ordinal of the network. Only neighbor lists reach storage:
 * writeStore serializes them as a JSON object to a file in the external cache, and initNeighbors
 * reads that file back into memory. A single shared instance is created on first use and holds the
 * FileAccess manager taken from LocalStorage.
 */
package com.meldelix.sdk.misocial;

import android.content.Context;
import android.util.SparseArray;

import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cache {

	private static final String TAG = "MiSocialCache"; 
	private static final String TARGET_BASE = "MiSocialCacheFolder/";		
	private static final String TARGET_NEIGHBORS = TARGET_BASE + "neighbors.txt";
	
    /**
     * Lazily created by getSharedInstance; the Context passed on the first call is the one kept
     * for the life of the instance.
     */
    private static Cache sCache = null;
    private final SparseArray<ArrayList<String>> mNeighborLists = new SparseArray<ArrayList<String>>();
    private final SparseArray<ArrayList<Friend>> mFriendsLists = new SparseArray<ArrayList<Friend>>();
    private final SparseArray<HashMap<String, Long>> mRequestLists = new SparseArray<HashMap<String, Long>>();
    /**
     * Time in epoch milliseconds at which the friend list for the same ordinal was last stored.
     */
    private final SparseArray<Long> mFriendsUpdates = new SparseArray<Long>();
    private final FileAccess mFileAccess;
    private final Context mContext;
    
    /**
     * Any Context passed after the first successful call is ignored, because the existing instance
     * is returned unchanged.
     */
    public static Cache getSharedInstance(Context ctx) {
        if (Cache.sCache == null) {
            Cache.sCache = new Cache(ctx);
        }
        
        return Cache.sCache;
    }
    
    private Cache(Context ctx) {
		mFileAccess = LocalStorage.INSTANCE.getFileAccessManager();
    	mContext = ctx;
		// The FileAccess manager is initialized with the context here, before initNeighbors or
		// writeStore can use it.
		mFileAccess.init(mContext);
	}

    /**
     * A null list clears both the friend list and its timestamp for the network.
     */
    public void storeFriendData(SNID network, ArrayList<Friend> friends) {
        if (friends == null) {
            this.mFriendsLists.remove(network.ordinal());
            this.mFriendsUpdates.remove(network.ordinal());
        } else {
            this.mFriendsLists.put(network.ordinal(), friends);
            this.mFriendsUpdates.put(network.ordinal(), System.currentTimeMillis());
        }
    }

    public void storeRequestedFriends(SNID network, ArrayList<Friend> friendIDs) {
        // Null or empty input does nothing, so a network gets no request map until at least one
        // friend is stored.
        if ((friendIDs != null) && (friendIDs.size() != 0)) {
            HashMap<String, Long> requestedList = this.mRequestLists.get(network.ordinal());
            if (requestedList == null) {
                requestedList = new HashMap<String, Long>(friendIDs.size());
                this.mRequestLists.put(network.ordinal(), requestedList);
            }
            // Store off new ids, along with timestamp. Discard old ID if it's there
            long timestamp = System.currentTimeMillis();
            for (Friend friend : friendIDs) {
                requestedList.put(friend.mSNUID, timestamp);
            }
        }
    }

    /**
     * Returns null when the network has no requests, and otherwise returns Friends built from the
     * stored IDs only, in HashMap key order.
     */
    public ArrayList<Friend> recentRequestedFriendsForNetwork(SNID network) {
        ArrayList<Friend> fillFriendList = null;
        HashMap<String, Long> fillRequestList = this.mRequestLists.get(network.ordinal());
        if ((fillRequestList != null) && (fillRequestList.size() >= 1)) {
            fillFriendList = new ArrayList<Friend>(fillRequestList.size());
            for (String key : fillRequestList.keySet()) {
                fillFriendList.add(new Friend(null, key));
            }
        }
        return fillFriendList;
    }

    public ArrayList<Friend> recentRequestedFriendsForNetwork(SNID network, long expireTime) {
        ArrayList<Friend> fillFriendList = null;
        HashMap<String, Long> fillRequestList = this.mRequestLists.get(network.ordinal());
        if ((fillRequestList != null) && (fillRequestList.size() >= 1)) {
            fillFriendList = new ArrayList<Friend>(fillRequestList.size());
            for (String key : fillRequestList.keySet()) {
                long timestamp = fillRequestList.get(key);
                // Keeps entries requested at or after expireTime; with entries at 1000 and 5000
                // and expireTime 3000, only the 5000 entry is returned, and if every entry is
                // older an empty list (not null) comes back.
                if (timestamp >= expireTime) {
                    fillFriendList.add(new Friend(null, key));
                }
            }
        }
        return fillFriendList;
    }

    public long lastRequestTimeForFriend(SNID network, String friendID) {
        HashMap<String, Long> fillRequestList = this.mRequestLists.get(network.ordinal());
        if ((fillRequestList != null) && (fillRequestList.size() >= 1)) {
            Long requestTime = fillRequestList.get(friendID);
            // Returns -1 when the network has no requests or this friend was never requested.
            return (requestTime != null) ? requestTime : -1;
        }
        return -1;
    }

    public void addNeighbors(SNID network, ArrayList<String> neighbors) {
    	ArrayList<String> currentNeighbors = this.mNeighborLists.get(network.ordinal());
        if (currentNeighbors == null) {
    		// The first add copies the given list; later adds append to it without removing
    		// duplicates, and a null list throws NullPointerException in either branch.
    		currentNeighbors = new ArrayList<String>(neighbors);
            this.mNeighborLists.put(network.ordinal(), currentNeighbors);
    	} else {
    		currentNeighbors.addAll(neighbors);
    	}
    }
        
    public ArrayList<String> getNeighborsOnNetwork(SNID network) {
    	// Returns the cached list itself, so changes the caller makes to it change the cache.
    	return this.mNeighborLists.get(network.ordinal());
    }

    public void setNeighbors(SNID network, ArrayList<String> neighbors) {
        if ((neighbors == null) || (neighbors.size() == 0)) {
            this.mNeighborLists.remove(network.ordinal());
        } else {
            // Stores the caller's list without copying it; null or empty removes the network's
            // entry instead.
            this.mNeighborLists.put(network.ordinal(), neighbors);
        }
    }
    
    public void removeNeighbors(SNID network, ArrayList<String> lapsedNeighbors) {
    	ArrayList<String> currentNeighbors = this.mNeighborLists.get(network.ordinal());
    	if (currentNeighbors != null) {
    		// removeAll drops every occurrence of each lapsed ID.
    		currentNeighbors.removeAll(lapsedNeighbors);
    	}
    }

    public boolean isNeighbor(SNID network, String neighborId) {
        ArrayList<String> neighbors = this.mNeighborLists.get(network.ordinal());
        return (neighbors != null) ? neighbors.contains(neighborId) : false;
    }
	
	public void initNeighbors(){
		try {	
			// The file holds one JSON array per network, keyed by the network ordinal written as a
			// decimal string; a null read leaves the lists as they are.
			String rawNeighbors = mFileAccess.readFileText(TARGET_NEIGHBORS, FileAccess.FileType.EXTERNAL_CACHE);
			if (rawNeighbors != null){
				JSONObject neighborJSON = new JSONObject(rawNeighbors);
				String snuidKey; 
				JSONArray neighborArray;
				Iterator<String> keys = neighborJSON.keys();
				while (keys.hasNext()){
					snuidKey = keys.next();
					neighborArray = neighborJSON.getJSONArray(snuidKey);
					ArrayList<String> neighborZIDS = new ArrayList<String>();
					// Reads each array from its last element to its first, so a list written by
					// writeStore as ["a","b","c"] comes back as [c, b, a].
					for(int j = (neighborArray.length() - 1); j >= 0; j--){
						neighborZIDS.add(neighborArray.getString(j));
					}
					// Replaces the list for each key found in the file; networks absent from the
					// file keep their in-memory lists.
					mNeighborLists.put(Integer.parseInt(snuidKey), neighborZIDS);
				}
			}
			Log.e(TAG, "MNeighbors created: " + String.valueOf(mNeighborLists.get(SNID.Facebook.ordinal())));
		} catch (JSONException e) {
			// A JSONException stops loading the remaining keys, but lists already put stay in
			// memory.
			Log.e(TAG, e.getMessage());
		} 
	}
	
    public void writeStore() {
    	if (mNeighborLists != null){
    		Log.e(TAG, "Writing mNeighborLists to file: " + String.valueOf(mNeighborLists.get(SNID.Facebook.ordinal())));
			
			JSONObject neighborLists = new JSONObject();
					
			for(int i = mNeighborLists.size() - 1; i >= 0; i--){
				try {
					// The key is the ordinal as a string, matching the Integer.parseInt in
					// initNeighbors; the JSONArray keeps the list's order.
					neighborLists.put(Integer.toString(mNeighborLists.keyAt(i)), new JSONArray(mNeighborLists.valueAt(i)));
					Log.e(TAG, " Created the jsonArray: " + new JSONArray(mNeighborLists.valueAt(i)).toString());
				} catch (JSONException e) {
					// A failure on one network is logged and that network is left out of the file,
					// while the other networks are still written.
					Log.e(TAG, e.getMessage());
				}
			}

			mFileAccess.saveToFile(TARGET_NEIGHBORS, neighborLists.toString(), FileAccess.FileType.EXTERNAL_CACHE);
    		
    	}
    }
}
