package com.velmeren.Helpers;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the query of a URL.
 */
public class UrlHelper {

    /**
     * The query parameters, decoded; of a repeated name the first value counts. A URL without a
     * query gives an empty map.
     */
    public static Map<String, String> getParameters(String url) {
        Map<String, String> result = new HashMap<>();
        if (url == null) {
            return result;
        }
        Uri uri = Uri.parse(url);
        if (uri.isOpaque()) {
            return result;
        }
        for (String name : uri.getQueryParameterNames()) {
            result.put(name, uri.getQueryParameter(name));
        }
        return result;
    }
}
