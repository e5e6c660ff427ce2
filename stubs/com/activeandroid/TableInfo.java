// Stands in for ActiveAndroid's com.activeandroid.TableInfo (no registry serves the ORM).
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A model class's table: its name, its id column and its columns (inherited ones included). */
public final class TableInfo {
    private final Class<? extends Model> mType;
    private final String mTableName;
    private final String mIdName;
    private final Map<Field, String> mColumnNames = new LinkedHashMap<>();

    public TableInfo(Class<? extends Model> type) {
        mType = type;
        Table table = type.getAnnotation(Table.class);
        if (table != null) {
            mTableName = table.name();
            mIdName = table.id();
        } else {
            mTableName = type.getSimpleName();
            mIdName = Table.DEFAULT_ID_NAME;
        }
        try {
            Field idField = Model.class.getDeclaredField("mId");
            idField.setAccessible(true);
            mColumnNames.put(idField, mIdName);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
        // Superclass columns first, as a table is read from its base entity down.
        List<Class<?>> classes = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            classes.add(0, c);
        }
        for (Class<?> c : classes) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) {
                    continue;
                }
                field.setAccessible(true);
                mColumnNames.put(field, column.name().isEmpty() ? field.getName() : column.name());
            }
        }
    }

    public Class<? extends Model> getType() {
        return mType;
    }

    public String getTableName() {
        return mTableName;
    }

    public String getIdName() {
        return mIdName;
    }

    public Collection<Field> getFields() {
        return mColumnNames.keySet();
    }

    public String getColumnName(Field field) {
        return mColumnNames.get(field);
    }
}
