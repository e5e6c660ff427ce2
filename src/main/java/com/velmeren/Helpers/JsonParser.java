package com.velmeren.Helpers;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * The app's one place for JSON with Gson. The exposedOnly variants read and write only the fields
 * marked @Expose (the custom attribute holders keep their local-only fields out of the JSON).
 */
public class JsonParser {

    private static final Gson sGson = new Gson();
    private static final Gson sExposedOnlyGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private static final Gson sPrettyGson = new GsonBuilder().setPrettyPrinting().create();

    private static Gson gson(boolean exposedOnly) {
        return exposedOnly ? sExposedOnlyGson : sGson;
    }

    public static <T> T fromJson(String json, Class<T> tClass) {
        return sGson.fromJson(json, tClass);
    }

    public static <T> T fromJson(String json, Class<T> tClass, boolean exposedOnly) {
        return gson(exposedOnly).fromJson(json, tClass);
    }

    public static <T> T fromJson(JSONObject json, Class<T> tClass) {
        return json == null ? null : sGson.fromJson(json.toString(), tClass);
    }

    public static <T> T fromJson(String json, Type type) {
        return sGson.fromJson(json, type);
    }

    public static String toJson(Object object) {
        return sGson.toJson(object);
    }

    public static String toJson(Object object, boolean exposedOnly) {
        return gson(exposedOnly).toJson(object);
    }

    public static String toPrettyJson(Object object) {
        return sPrettyGson.toJson(object);
    }

    /**
     * A JSON object as a map; numbers come back as Double. Null or empty text gives null.
     */
    public static Map<String, Object> toMap(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return sGson.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
    }

    /**
     * True for text that parses as a JSON object or array (not a bare string or number).
     */
    public static boolean isJson(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            JsonElement element = com.google.gson.JsonParser.parseString(text);
            return element.isJsonObject() || element.isJsonArray();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True for null, blank, "null", an empty object or an empty array.
     */
    public static boolean isEmptyJson(String json) {
        if (json == null) {
            return true;
        }
        String trimmed = json.replaceAll("\\s", "");
        return trimmed.isEmpty() || trimmed.equals("null") || trimmed.equals("{}") || trimmed.equals("[]");
    }
}
