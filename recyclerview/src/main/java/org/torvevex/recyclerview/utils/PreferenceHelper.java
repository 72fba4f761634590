package org.torvevex.recyclerview.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.reflect.Type;

/**
 * Gives access to the default shared preferences and the models saved in them
 */

public class PreferenceHelper {
    private static PreferenceHelper mInstance = null;

    private final SharedPreferences prefs;

    public SharedPreferences getPrefs() {
        return prefs;
    }

    private PreferenceHelper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Get instance of preference helper
     * @param context - context used to open the default preferences
     * @return instance
     */
    public static PreferenceHelper getInstance(Context context) {
        // Only the first call's context is used; later contexts are ignored once the instance
        // exists.
        if (mInstance == null) mInstance = new PreferenceHelper(context);
        return mInstance;
    }

    /**
     * Get instance of preference helper without context
     * @return instance, or null if it was never created with a context
     */
    public static PreferenceHelper getInstance() {
        // Returns null until getInstance(Context) has run at least once.
        return mInstance;
    }

    /**
     * Get object saved by 'KEY' in preferences
     * @param KEY to get by
     * @param typeOfT is type token to deserialize
     * @param <MODEL> is object
     * @return saved object, or null if nothing is saved
     */
    public <MODEL> MODEL getModelByKey(String KEY, Type typeOfT) {
        // A missing key gives null, which Gson turns into a null model; saved JSON must use
        // snake_case keys.
        String json = getPrefs().getString(KEY, null);
        return GsonHelper.getInstance().fromJson(json, typeOfT);
    }
}
