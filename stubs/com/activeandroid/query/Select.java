// Stands in for ActiveAndroid's com.activeandroid.query.Select (no registry serves the ORM).
package com.activeandroid.query;

import android.text.TextUtils;

import com.activeandroid.Model;

/** SELECT [DISTINCT] columns (all when none are named) ... */
public final class Select implements Sqlable {
    private final String[] mColumns;
    private boolean mDistinct = false;

    public Select() {
        mColumns = null;
    }

    public Select(String... columns) {
        mColumns = columns;
    }

    public Select distinct() {
        mDistinct = true;
        return this;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, this);
    }

    @Override
    public String toSql() {
        StringBuilder sql = new StringBuilder("SELECT ");
        // ActiveAndroid's Select also has all(), which writes ALL in this place; this stub can
        // only add DISTINCT.
        if (mDistinct) {
            sql.append("DISTINCT ");
        }
        sql.append(mColumns != null && mColumns.length > 0 ? TextUtils.join(", ", mColumns) : "*").append(' ');
        return sql.toString();
    }
}
