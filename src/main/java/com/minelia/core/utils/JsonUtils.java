package com.minelia.core.utils;

import com.google.gson.Gson;

/**
 * JSON helpers on Gson, so that @SerializedName names apply.
 */
public class JsonUtils {

    private static final Gson GSON = new Gson();

    public static <T> T stringToJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
