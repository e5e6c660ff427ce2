// Stands in for ActiveAndroid's com.activeandroid.query.Update (no registry serves the ORM).
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.util.Log;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.List;

/** UPDATE table SET ... [WHERE ...]; the set arguments bind before the where ones. */
public final class Update implements Sqlable {
    private final Class<? extends Model> mType;
    private String mSet;
    private String mWhere;
    private final List<Object> mSetArguments = new ArrayList<>();
    private final List<Object> mWhereArguments = new ArrayList<>();

    public Update(Class<? extends Model> table) {
        mType = table;
    }

    /**
     * Unlike ActiveAndroid, where set returns a separate Set object that holds the clause, the
     * where and execute, this stub's set returns this Update, which keeps all of them itself.
     */
    public Update set(String set) {
        mSet = set;
        mSetArguments.clear();
        return this;
    }

    public Update set(String set, Object... args) {
        set(set);
        From.convertArguments(args, mSetArguments);
        return this;
    }

    public Update where(String where) {
        mWhere = where;
        mWhereArguments.clear();
        return this;
    }

    public Update where(String where, Object... args) {
        where(where);
        From.convertArguments(args, mWhereArguments);
        return this;
    }

    @Override
    public String toSql() {
        String sql = "UPDATE " + Cache.getTableName(mType) + " SET " + mSet;
        return mWhere != null ? sql + " WHERE " + mWhere : sql;
    }

    public String[] getArguments() {
        List<Object> all = new ArrayList<>(mSetArguments);
        all.addAll(mWhereArguments);
        return From.toStrings(all);
    }

    public void execute() {
        Log.v(toSql());
        SQLiteUtils.execSql(toSql(), getArguments());
        Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(mType, null), null);
    }
}
