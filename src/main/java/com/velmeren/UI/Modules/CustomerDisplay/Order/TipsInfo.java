/*
 * Serializable bundle of the tip screen's figures, with Gson adapters for the tip levels and the
 * tip settings. TipsLevelsAdapter writes each level as level, value and type. When reading, it
 * rebuilds each level and saves it on the receiving device before returning the list.
 * TipsSettingsAdapter carries DBTipSettings through its map representation and org.json.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;

import org.json.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * What the tip screen needs: the amount tips are computed on, the amount being paid and the
 * register's tip levels (which a customer display on another device lacks).
 */
public class TipsInfo implements Serializable {
    private double mTippableTotal;
    private double mPaymentTotal;
    private ArrayList<DBTip.Level> mTipLevels;

    public TipsInfo(double tippableTotal, double paymentTotal) {
        mTippableTotal = tippableTotal;
        mPaymentTotal = paymentTotal;
        mTipLevels = DBTip.defaultTipLevels();
    }

    public double getTippableTotal() {
        return mTippableTotal;
    }

    public double getPaymentTotal() {
        return mPaymentTotal;
    }

    public ArrayList<DBTip.Level> getTipLevels() {
        return mTipLevels;
    }

    /**
     * Tip levels travel as {level, value, type}. A Level reads its value and type from this
     * device's settings, so the received levels are stored there.
     */
    public static class TipsLevelsAdapter implements JsonSerializer<ArrayList<DBTip.Level>>, JsonDeserializer<ArrayList<DBTip.Level>> {
        @Override
        public JsonElement serialize(ArrayList<DBTip.Level> levels, Type type, JsonSerializationContext context) {
            JsonArray array = new JsonArray();
            for (DBTip.Level level : levels) {
                JsonObject json = new JsonObject();
                json.addProperty("level", level.getLevel());
                json.addProperty("value", level.getValue());
                // The type is written by its enum name, which deserialize reads back with valueOf,
                // so both sides must share the same constant names.
                json.addProperty("type", level.getType().name());
                array.add(json);
            }
            return array;
        }

        @Override
        public ArrayList<DBTip.Level> deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            ArrayList<DBTip.Level> levels = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                JsonObject json = item.getAsJsonObject();
                // Each entry needs all three fields: a missing one makes json.get return null and
                // the read fails, and an unknown type name makes valueOf throw
                // IllegalArgumentException.
                DBTip.Level level = new DBTip.Level(json.get("level").getAsInt());
                level.setValue(json.get("value").getAsInt());
                level.setType(DBTip.Level.Type.valueOf(json.get("type").getAsString()));
                // Saved before being returned, so parsing tip levels also writes them into this
                // device's database.
                level.save();
                levels.add(level);
            }
            return levels;
        }
    }

    /** Tip settings travel as the entity's map representation. */
    public static class TipsSettingsAdapter implements JsonSerializer<DBTipSettings>, JsonDeserializer<DBTipSettings> {
        @Override
        public JsonElement serialize(DBTipSettings settings, Type type, JsonSerializationContext context) {
            // Goes through org.json: the settings' map becomes a JSONObject string, which Gson
            // parses back into a JsonElement.
            return com.google.gson.JsonParser.parseString(new JSONObject(settings.toMapRepresentation()).toString());
        }

        @Override
        public DBTipSettings deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            DBTipSettings settings = new DBTipSettings();
            // Any failure while mapping the JSON into the new settings is rethrown as
            // JsonParseException, so Gson reports it like any other parse error.
            try {
                settings.mapPropertyValuesFromJSON(new JSONObject(element.toString()));
            } catch (Exception e) {
                throw new JsonParseException(e);
            }
            return settings;
        }
    }
}
