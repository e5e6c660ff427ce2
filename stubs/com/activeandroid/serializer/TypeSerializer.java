// Stands in for ActiveAndroid's com.activeandroid.serializer.TypeSerializer (no registry serves the ORM).
package com.activeandroid.serializer;

/** Converts a field type the database can't hold to a type it can, and back. */
public abstract class TypeSerializer {
    public abstract Class<?> getDeserializedType();

    public abstract Class<?> getSerializedType();

    public abstract Object serialize(Object data);

    public abstract Object deserialize(Object data);
}
