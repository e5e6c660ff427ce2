/*
 * A Gson adapter for Double that rounds every money value to cents through Money.roundToCents,
 * both when reading and when writing JSON.
 */
package com.velmeren.Helpers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class MoneySerializer : JsonSerializer<Double>, JsonDeserializer<Double> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Double? {
        return Money.roundToCents(json.asDouble)
    }

    override fun serialize(value: Double, type: Type, context: JsonSerializationContext): JsonElement? {
        // JSON has no literal for NaN or infinity, so such values are written as 0 instead of
        // failing serialization.
        return if (value.isNaN() || value.isInfinite()) {
            JsonPrimitive(0)
        } else {
            JsonPrimitive(Money.roundToCents(value))
        }
    }

}
