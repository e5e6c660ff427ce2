/*
 * An ActiveAndroid type serializer that saves JSONObject fields as their toString text and parses
 * that text back on load. A null value stays null both ways.
 */
package com.velmeren.DB;

import com.activeandroid.serializer.TypeSerializer;
import com.velmeren.isskit.Helpers.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores JSONObject columns as their JSON text. Text that no longer parses loads as null.
 */
public class JSONObjectTypeSerializer extends TypeSerializer {
    @Override
    public Class<?> getDeserializedType() {
        return JSONObject.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
    public String serialize(Object data) {
        return data == null ? null : data.toString();
    }

    @Override
    public JSONObject deserialize(Object data) {
        if (data == null) {
            return null;
        }
        try {
            // Stored text that does not parse is logged and read as null instead of throwing, so
            // the row still loads.
            return new JSONObject((String) data);
        } catch (JSONException e) {
            LogManager.log(e);
            return null;
        }
    }
}
