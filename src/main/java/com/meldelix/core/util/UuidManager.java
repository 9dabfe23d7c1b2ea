package com.meldelix.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;

import java.util.UUID;

/**
 * Manager class for retrieving a persistent Uuid from the device
 * 
 */
public class UuidManager {

	/**
	 * The name for the backup Shared preferences file we store the uuid in
	 */
	public static final String BACKUP_PERFERENCES_FILE_NAME = "uuid_preferences";
	/**
	 * Key inside the backup preferences file; changing it orphans every saved value and a new uuid
	 * is made on the next cold start.
	 */
	private static final String UUID_KEY = "uuid";
	private static final String TAG = "UuidManager";

	// The in memory uuid we hold for the app
	private static String mUuid = null;

	/**
	 * Gets the app wide Uuid
	 * 
	 * @param appContext
	 *            The current context
	 * @return The Uuid for the app
	 */
	public static String getUuid(Context appContext) {
		// If we already have the UUID, and it is not null, return it
		if (mUuid != null){
			// After the first call the cached value is returned and storage is not read again for
			// the rest of the process.
			Log.d(TAG, "UUID already exists: "+mUuid);
		}
		else {
			// Try and retrieve mUuid from persistent storage
			mUuid = restore(appContext);
			// If it doesn't exist, create a new one
			if (mUuid == null) {
				// A new id is made only when none is cached and none is stored, so it stays the
				// same across launches until the app's preferences are cleared.
				mUuid = generateNewUuid();
				// Persist the new UUID on the device
				Log.d(TAG, "Saving UUID: " + mUuid);
				save(mUuid, appContext);
			}
		}

		// Return the UUID
		return mUuid;
	}

	private static String generateNewUuid() {
		// Generate a random UUID without dashes
		String uuid = UUID.randomUUID().toString();
		// Removing the dashes leaves 32 lowercase hex characters, e.g. "123e4567-e89b-..." becomes
		// "123e4567e89b...".
		uuid = uuid.toLowerCase().replace("-", "");
		Log.d(TAG, "Generating a new UUID: " + uuid);
		return uuid;
	}

	private static String restore(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				BACKUP_PERFERENCES_FILE_NAME, 0);
		// Null means nothing has been saved yet, and getUuid() then generates a new id.
		String ret = prefs.getString(UUID_KEY, null);
		Log.d(TAG, "Retrieving key: " + UUID_KEY + " with value: " + ret);
		return ret;
	}

	/**
	 * Written through SharedPreferencesCompat.apply, so the caller does not wait for the value to
	 * be stored.
	 */
	private static void save(String uuid, Context context) {
		// Open the preferences
		SharedPreferences.Editor editor = context.getSharedPreferences(
				BACKUP_PERFERENCES_FILE_NAME, 0).edit();
		// Write the new uuid value
		editor.putString(UUID_KEY, uuid);
		// Apply the change
		SharedPreferencesCompat.apply(editor);
		Log.d(TAG, "Backing up locally in shared preferences: uuid value: " + uuid);
	}

}
