// Stands in for ActiveAndroid's com.activeandroid.query.Join (no registry serves the ORM).
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

/** [LEFT|INNER] JOIN table [AS alias] ON condition. */
public final class Join implements Sqlable {
    private final From mFrom;
    private final Class<? extends Model> mType;
    private final String mJoinType;
    private String mAlias;
    private String mOn;

    Join(From from, Class<? extends Model> table, String joinType) {
        mFrom = from;
        mType = table;
        mJoinType = joinType;
    }

    public Join as(String alias) {
        mAlias = alias;
        return this;
    }

    public From on(String on) {
        mOn = on;
        return mFrom;
    }

    public From on(String on, Object... args) {
        mOn = on;
        mFrom.addArguments(args);
        return mFrom;
    }

    @Override
    public String toSql() {
        // ActiveAndroid's Join can also write a USING (columns) clause when no ON condition is
        // set; this stub has no using() and writes only ON.
        StringBuilder sql = new StringBuilder();
        if (mJoinType != null) {
            sql.append(mJoinType).append(' ');
        }
        sql.append("JOIN ").append(Cache.getTableName(mType)).append(' ');
        if (mAlias != null) {
            sql.append("AS ").append(mAlias).append(' ');
        }
        if (mOn != null) {
            sql.append("ON ").append(mOn).append(' ');
        }
        return sql.toString();
    }
}
