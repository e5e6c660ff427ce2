// Stands in for ActiveAndroid's com.activeandroid.query.Set (no registry serves the ORM).
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.List;

/** The SET and WHERE parts of an UPDATE; the set arguments bind before the where ones. */
public final class Set implements Sqlable {
    private final Update mUpdate;
    private final String mSet;
    private String mWhere;
    private final List<Object> mSetArguments = new ArrayList<>();
    private final List<Object> mWhereArguments = new ArrayList<>();

    Set(Update update, String set) {
        mUpdate = update;
        mSet = set;
    }

    Set addArguments(Object[] args) {
        From.convertArguments(args, mSetArguments);
        return this;
    }

    public Set where(String where) {
        mWhere = where;
        mWhereArguments.clear();
        return this;
    }

    public Set where(String where, Object... args) {
        where(where);
        From.convertArguments(args, mWhereArguments);
        return this;
    }

    @Override
    public String toSql() {
        String sql = mUpdate.toSql() + "SET " + mSet + " ";
        if (mWhere != null) {
            sql += "WHERE " + mWhere + " ";
        }
        return sql.trim();
    }

    public String[] getArguments() {
        List<Object> all = new ArrayList<>(mSetArguments);
        all.addAll(mWhereArguments);
        return From.toStrings(all);
    }

    public void execute() {
        SQLiteUtils.execSql(toSql(), getArguments());
        Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(mUpdate.getType(), null), null);
    }
}
