/*
 * Lazily builds one shared Gson that maps Java field names to lower-case, underscore-separated
 * JSON names, reusing it afterward.
 */
package org.torvevex.recyclerview.utils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Singleton pattern implementation of Gson converter
 */

public class GsonHelper {
    private static Gson singleton = null;

    public static Gson getInstance() {
        // Built on the first call only, so every later caller gets this same configured instance.
        if (singleton == null)
            singleton = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        
        return singleton;
    }
}
