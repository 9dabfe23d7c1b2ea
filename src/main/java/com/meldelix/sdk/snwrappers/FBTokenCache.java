package com.meldelix.sdk.snwrappers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.TokenCachingStrategy;
import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;

import java.util.Map;

/**
 * Keeps the Facebook session's token bundle in its own SharedPreferences file, named by the cache key
 * (one file per Facebook app id). String and long values are kept.
 */
class FBTokenCache extends TokenCachingStrategy
{
    private final SharedPreferences mCache;

    FBTokenCache(Context ctx, String cacheKey)
    {
        // The cache key names the file; MODE_PRIVATE keeps it to this app.
        mCache = ctx.getSharedPreferences(cacheKey, Context.MODE_PRIVATE);
    }

    /**
     * Never null; an empty bundle when nothing is cached.
     */
    @Override
    public Bundle load()
    {
        Bundle bundle = new Bundle();
        // Only String and Long values come back. A stored value of any other type is skipped.
        for (Map.Entry<String, ?> entry : mCache.getAll().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                bundle.putString(entry.getKey(), (String) value);
            }
            else if (value instanceof Long) {
                bundle.putLong(entry.getKey(), (Long) value);
            }
        }
        return bundle;
    }

    @Override
    public void save(Bundle bundle)
    {
        SharedPreferences.Editor editor = mCache.edit();
        // Only String and Long entries are written. Keys missing from the bundle keep their old
        // stored values, because the editor is not cleared first.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                editor.putString(key, (String) value);
            }
            else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            }
        }
        SharedPreferencesCompat.apply(editor);
    }

    @Override
    public void clear()
    {
        SharedPreferences.Editor editor = mCache.edit();
        // Empties this cache key's file only; files for other app ids are untouched.
        editor.clear();
        SharedPreferencesCompat.apply(editor);
    }
}
