package com.velmeren.DB;

import com.activeandroid.serializer.TypeSerializer;

import java.sql.Date;

/**
 * Stores java.sql.Date columns as milliseconds since the epoch (queries compare them with
 * Date.getTime()).
 */
public class DateTypeSerializer extends TypeSerializer {
    @Override
    public Class<?> getDeserializedType() {
        return Date.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return Long.class;
    }

    @Override
    public Long serialize(Object data) {
        return data == null ? null : ((Date) data).getTime();
    }

    @Override
    public Date deserialize(Object data) {
        return data == null ? null : new Date((Long) data);
    }
}
