// Stands in for ActiveAndroid's com.activeandroid.util.SQLiteUtils (no registry serves the ORM).
package com.activeandroid.util;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.annotation.Column;
import com.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class SQLiteUtils {
    private SQLiteUtils() {
    }

    /** The SQLite type of a field type: INTEGER, REAL, TEXT or BLOB. */
    public static String getColumnType(Class<?> type) {
        TypeSerializer serializer = Cache.getParserForType(type);
        if (serializer != null) {
            type = serializer.getSerializedType();
        }
        if (type == Integer.class || type == int.class || type == Long.class || type == long.class
                || type == Boolean.class || type == boolean.class || type == Short.class || type == short.class) {
            return "INTEGER";
        }
        if (type == Double.class || type == double.class || type == Float.class || type == float.class) {
            return "REAL";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        return "TEXT";
    }

    public static String createTableDefinition(TableInfo tableInfo) {
        List<String> definitions = new ArrayList<>();
        for (Field field : tableInfo.getFields()) {
            String name = tableInfo.getColumnName(field);
            if (name.equals(tableInfo.getIdName())) {
                definitions.add(name + " INTEGER PRIMARY KEY AUTOINCREMENT");
                continue;
            }
            StringBuilder definition = new StringBuilder(name).append(' ').append(getColumnType(field.getType()));
            Column column = field.getAnnotation(Column.class);
            // Every NOT NULL and UNIQUE constraint here ends in ON CONFLICT FAIL, whatever the
            // annotation says; ActiveAndroid takes these actions from the Column annotation's
            // onNullConflict and onUniqueConflict, which default to FAIL.
            if (column.notNull()) {
                definition.append(" NOT NULL ON CONFLICT FAIL");
            }
            if (column.unique()) {
                definition.append(" UNIQUE ON CONFLICT FAIL");
            }
            definitions.add(definition.toString());
        }
        return String.format("CREATE TABLE IF NOT EXISTS %s (%s);", tableInfo.getTableName(),
                android.text.TextUtils.join(", ", definitions));
    }

    /** One index per column marked index = true. */
    public static List<String> createIndexDefinitions(TableInfo tableInfo) {
        List<String> definitions = new ArrayList<>();
        for (Field field : tableInfo.getFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column != null && column.index()) {
                String name = tableInfo.getColumnName(field);
                definitions.add(String.format("CREATE INDEX IF NOT EXISTS index_%s_%s ON %s(%s);",
                        tableInfo.getTableName(), name, tableInfo.getTableName(), name));
            }
        }
        return definitions;
    }

    public static void execSql(String sql, Object[] bindArgs) {
        Cache.openDatabase().execSQL(sql, bindArgs);
    }

    public static <T extends Model> List<T> rawQuery(Class<? extends Model> type, String sql, String[] selectionArgs) {
        try (Cursor cursor = Cache.openDatabase().rawQuery(sql, selectionArgs)) {
            return processCursor(type, cursor);
        }
    }

    public static int intQuery(String sql, String[] selectionArgs) {
        try (Cursor cursor = Cache.openDatabase().rawQuery(sql, selectionArgs)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** The cursor's rows as models: a cached instance of a row is reloaded, else a new one is made. */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> processCursor(Class<? extends Model> type, Cursor cursor) {
        List<T> entities = new ArrayList<>();
        int idIndex = java.util.Arrays.asList(cursor.getColumnNames()).indexOf(Cache.getTableInfo(type).getIdName());
        try {
            while (cursor.moveToNext()) {
                Model entity = idIndex >= 0 && !cursor.isNull(idIndex) ? Cache.getEntity(type, cursor.getLong(idIndex)) : null;
                if (entity == null) {
                    entity = type.getConstructor().newInstance();
                }
                entity.loadFromCursor(cursor);
                entities.add((T) entity);
            }
        } catch (ReflectiveOperationException e) {
            // ActiveAndroid throws only when the model has no no-argument constructor, and logs
            // other failures and returns the rows built so far; this stub throws on every
            // reflective failure.
            throw new IllegalStateException("Couldn't create an instance of " + type.getName(), e);
        }
        return entities;
    }
}
