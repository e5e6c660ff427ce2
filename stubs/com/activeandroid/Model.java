// Stands in for ActiveAndroid's com.activeandroid.Model (no registry serves the ORM).
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;
import com.activeandroid.serializer.TypeSerializer;
import com.activeandroid.util.Log;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** A row of a table: saved by insert or update, loaded from a cursor, deleted by its id. */
public abstract class Model {
    private Long mId = null;

    public Model() {
    }

    private TableInfo tableInfo() {
        return Cache.getTableInfo(getClass());
    }

    public final Long getId() {
        return mId;
    }

    /** Inserts the row (or updates it once it has an id); the row id, or -1 when that fails. */
    public final Long save() {
        TableInfo tableInfo = tableInfo();
        ContentValues values = new ContentValues();
        for (Field field : tableInfo.getFields()) {
            String columnName = tableInfo.getColumnName(field);
            if (columnName.equals(tableInfo.getIdName())) {
                continue;
            }
            try {
                putValue(values, columnName, field.getType(), field.get(this));
            } catch (IllegalAccessException e) {
                Log.e(e.getClass().getName(), e);
            }
        }
        if (mId == null) {
            long id = Cache.openDatabase().insert(tableInfo.getTableName(), null, values);
            if (id < 0) {
                return -1L;
            }
            mId = id;
        } else if (Cache.openDatabase().update(tableInfo.getTableName(), values,
                tableInfo.getIdName() + "=?", new String[]{mId.toString()}) < 0) {
            return -1L;
        }
        notifyChange(mId);
        return mId;
    }

    public final void delete() {
        TableInfo tableInfo = tableInfo();
        Cache.openDatabase().delete(tableInfo.getTableName(), tableInfo.getIdName() + "=?",
                new String[]{String.valueOf(mId)});
        Cache.removeEntity(this);
        notifyChange(mId);
    }

    private void notifyChange(Long id) {
        if (Cache.getContext() != null) {
            Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(getClass(), id), null);
        }
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        TableInfo tableInfo = Cache.getTableInfo(type);
        return new Select().from(type).where(tableInfo.getIdName() + "=?", id).executeSingle();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void putValue(ContentValues values, String column, Class<?> type, Object value) {
        TypeSerializer serializer = Cache.getParserForType(type);
        if (serializer != null) {
            value = serializer.serialize(value);
            if (value != null) {
                type = value.getClass();
            }
        }
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Double) {
            values.put(column, (Double) value);
        } else if (value instanceof Float) {
            values.put(column, (Float) value);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value);
        } else if (value instanceof Short) {
            values.put(column, (Short) value);
        } else if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else if (value instanceof Enum) {
            values.put(column, ((Enum) value).name());
        } else {
            // A field of a Model type is stored here as its toString text, such as "Table@5".
            // ActiveAndroid stores the referenced row's id.
            values.put(column, value.toString());
        }
    }

    /**
     * Fills the fields from the cursor's row; columns the cursor lacks are left as they are. Of
     * columns of one name (a join), the first is read: the queried table's own.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void loadFromCursor(Cursor cursor) {
        TableInfo tableInfo = tableInfo();
        List<String> columnNames = Arrays.asList(cursor.getColumnNames());
        for (Field field : tableInfo.getFields()) {
            int columnIndex = columnNames.indexOf(tableInfo.getColumnName(field));
            if (columnIndex < 0) {
                continue;
            }
            Class<?> fieldType = field.getType();
            TypeSerializer serializer = Cache.getParserForType(fieldType);
            Class<?> type = serializer != null ? serializer.getSerializedType() : fieldType;
            try {
                Object value = null;
                if (!cursor.isNull(columnIndex)) {
                    if (type == Integer.class || type == int.class) {
                        value = cursor.getInt(columnIndex);
                    } else if (type == Long.class || type == long.class) {
                        value = cursor.getLong(columnIndex);
                    } else if (type == Double.class || type == double.class) {
                        value = cursor.getDouble(columnIndex);
                    } else if (type == Float.class || type == float.class) {
                        value = cursor.getFloat(columnIndex);
                    } else if (type == Boolean.class || type == boolean.class) {
                        value = cursor.getInt(columnIndex) != 0;
                    } else if (type == Short.class || type == short.class) {
                        value = cursor.getShort(columnIndex);
                    } else if (type == byte[].class) {
                        value = cursor.getBlob(columnIndex);
                    } else if (Enum.class.isAssignableFrom(type)) {
                        value = Enum.valueOf((Class<Enum>) type, cursor.getString(columnIndex));
                    } else {
                        // A Model-typed column is read here as text, so setting it on the field
                        // fails and is only logged. ActiveAndroid reads it as an id and loads that
                        // row.
                        value = cursor.getString(columnIndex);
                    }
                }
                if (serializer != null) {
                    value = serializer.deserialize(value);
                }
                if (value != null || !fieldType.isPrimitive()) {
                    field.set(this, value);
                }
            } catch (IllegalAccessException | IllegalArgumentException e) {
                Log.e(e.getClass().getName(), e);
            }
        }
        if (mId != null) {
            Cache.addEntity(this);
        }
    }

    @Override
    public String toString() {
        return tableInfo().getTableName() + "@" + getId();
    }

    /** Two saved models are equal when they are rows of one table with one id. */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Model && mId != null) {
            Model other = (Model) obj;
            return mId.equals(other.mId) && tableInfo().getTableName().equals(other.tableInfo().getTableName());
        }
        return this == obj;
    }

    @Override
    public int hashCode() {
        int hash = 31 * (mId == null ? super.hashCode() : mId.hashCode());
        return hash + 31 * tableInfo().getTableName().hashCode();
    }
}
