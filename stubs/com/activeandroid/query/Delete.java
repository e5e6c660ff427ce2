// Stands in for ActiveAndroid's com.activeandroid.query.Delete (no registry serves the ORM).
package com.activeandroid.query;

import com.activeandroid.Model;

/** DELETE FROM table [WHERE ...]: built on From, run by its execute(). */
public final class Delete implements Sqlable {
    public From from(Class<? extends Model> table) {
        return new From(table, this);
    }

    @Override
    public String toSql() {
        return "DELETE ";
    }
}
