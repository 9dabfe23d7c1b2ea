/*
 * Filters a server-supplied app-presence object down to the play URLs this device can handle and
 * the packages it has installed, and caches those lists with the payload's md5 in private
 * SharedPreferences. setAppPresenceData rebuilds the cache only when the md5 is empty or differs
 * from the stored one. The getters read back from preferences, not memory, and return null until
 * an md5 has been stored. The context and preferences are static and are set once when getInstance
 * first builds the singleton.
 */
package com.meldelix.sdk.promotions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoManager {
	private static String LOG_TAG = "PromoManager";
	
	/**
	 * The last non-null object passed in; kept only in memory, and no getter reads it.
	 */
	private JSONObject appPresence;

	/**
	 * Keeps the application context rather than the one passed in, so the static reference is not
	 * tied to a shorter-lived component.
	 */
	private PromoManager(Context context) {
		appPresence = new JSONObject();
		mContext = context;
		mContext = mContext.getApplicationContext();		
		sPreferences = mContext.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);  
	}

	private static PromoManager promoManager;
	private static Context mContext;
	private static SharedPreferences sPreferences;
	private static final String KEY_SHARED_PREFS = "OSS_PromoManager";
	private static final String APPPRESENCE_MD5_SHARED_PREF = "AppPresenceMD5";
	private static final String APPPRESENCE_LIST_SHARED_PREF = "AppPresenceList";
	private static final String PackagePresence_LIST_SHARED_PREF = "PackagePresenceList";
	
	/**
	 * Synchronized so concurrent first calls build one instance; later calls ignore their context
	 * argument.
	 */
	public synchronized static PromoManager getInstance(Context context) {
		if (promoManager == null) {
			promoManager = new PromoManager(context);
		}
		return promoManager;
	}
	public void setAppPresenceData(JSONObject jo) {
		if (jo != null) {
			appPresence = jo;
			
			JSONArray playUrls = appPresence.optJSONArray("play_urls");;
			JSONArray packages = appPresence.optJSONArray("packages");
			String md5StringAppresence = appPresence.optString("md5");
			try {
				JSONArray ja = new JSONArray();
				JSONArray packageArray = new JSONArray();
				// The stored md5 defaults to "NONE" when absent; if it is stored as "abc" and
				// "abc" arrives again, the whole filtering step is skipped.
				if (TextUtils.isEmpty(md5StringAppresence) || (!sPreferences.getString(APPPRESENCE_MD5_SHARED_PREF,"NONE").equals(md5StringAppresence))) {
					for (int i = 0; playUrls != null && i < playUrls.length(); i++ ) { 
						String appURL = (String) playUrls.get(i);
						// A URL is kept only when PromoRequest.canAppHandlePlayUrl reports the
						// device can handle it.
						boolean canPlay = PromoRequest.canAppHandlePlayUrl(mContext, appURL);
						if (canPlay)
							ja.put(appURL);
					}
					for (int i = 0; packages != null && i < packages.length(); i++ ) {
						String packageName = (String) packages.get(i);
						boolean packageExists = isPackageExists(mContext, packageName);
						if (packageExists)
							packageArray.put(packageName);
					}
					//Update sharedPrefs
					if ((ja != null) && (ja.length() > 0) && (!TextUtils.isEmpty(md5StringAppresence))) {
						// Reached only if at least one URL survived and an md5 is present, so
						// matched packages alone never save; an empty URL result keeps the old
						// cache and md5, and the same payload is checked again next time.
						sPreferences.edit().putString(APPPRESENCE_MD5_SHARED_PREF, md5StringAppresence).commit();
						sPreferences.edit().putString(APPPRESENCE_LIST_SHARED_PREF, ja.toString()).commit();
						sPreferences.edit().putString(PackagePresence_LIST_SHARED_PREF, packageArray.toString()).commit();
					}
				}
			} catch (JSONException e) {
				Log.w(LOG_TAG, e.getMessage());
			}
		}
	}

	/**
	 * Treats a successful getPackageInfo lookup as installed and NameNotFoundException as not
	 * installed.
	 */
	public static boolean isPackageExists(Context context, String targetPackage) {
		PackageManager pm = mContext.getPackageManager();
		try {
			pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
	/**
	 * A "NONE" md5 means nothing has been cached, so the result is null, as it is when the stored
	 * text fails to parse.
	 */
	public JSONArray getPlayableUrlFromAppPresense() {
		try {
			if (!(sPreferences.getString(APPPRESENCE_MD5_SHARED_PREF,"NONE").equals("NONE")))
			{
				JSONArray ja = new JSONArray(sPreferences.getString(APPPRESENCE_LIST_SHARED_PREF, ""));
				return ja;
			}
		} catch (JSONException e) {
			Log.w(LOG_TAG, e.getMessage());
		}	
		return null;
	}
	/**
	 * Same gating as the play-URL getter, returning the cached installed-package list.
	 */
	public JSONArray getPackagesFromAppPresence() {
		try {
			if (!(sPreferences.getString(APPPRESENCE_MD5_SHARED_PREF,"NONE").equals("NONE")))
			{
				JSONArray ja = new JSONArray(sPreferences.getString(PackagePresence_LIST_SHARED_PREF, ""));
				return ja;
			}
		} catch (JSONException e) {
			Log.w(LOG_TAG, e.getMessage());
		}
		return null;
	}
	/**
	 * Rebuilds an object with the same md5, play_urls and packages keys as the input, holding only
	 * the filtered entries; null when nothing is cached or parsing fails.
	 */
	public JSONObject getJsonObjectFromAppPresence() {
		try {
			if (!(sPreferences.getString(APPPRESENCE_MD5_SHARED_PREF,"NONE").equals("NONE")))
			{
				JSONObject jo = new JSONObject();
				jo.put("md5", sPreferences.getString(APPPRESENCE_MD5_SHARED_PREF, null));
				JSONArray ja = new JSONArray(sPreferences.getString(APPPRESENCE_LIST_SHARED_PREF, ""));
				JSONArray packages = new JSONArray(sPreferences.getString(PackagePresence_LIST_SHARED_PREF, ""));
				jo.put("play_urls", ja);
				jo.put("packages", packages);
				return jo;
			}
		} catch (JSONException e) {
			Log.w(LOG_TAG, e.getMessage());
		}
		return null;
	}
}
