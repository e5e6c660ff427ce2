// Stands in for ActiveAndroid's com.activeandroid.query.Update (no registry serves the ORM).
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

/** UPDATE table SET ...: built on Set, run by its execute(). */
public final class Update implements Sqlable {
    private final Class<? extends Model> mType;

    public Update(Class<? extends Model> table) {
        mType = table;
    }

    public Set set(String set) {
        return new Set(this, set);
    }

    public Set set(String set, Object... args) {
        return new Set(this, set).addArguments(args);
    }

    Class<? extends Model> getType() {
        return mType;
    }

    @Override
    public String toSql() {
        return "UPDATE " + Cache.getTableName(mType) + " ";
    }
}
