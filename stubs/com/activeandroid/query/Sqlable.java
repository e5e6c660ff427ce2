// Stands in for ActiveAndroid's com.activeandroid.query.Sqlable (no registry serves the ORM).
package com.activeandroid.query;

public interface Sqlable {
    String toSql();
}
