package com.velmeren.isskit.DB;

import android.provider.BaseColumns;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

/**
 * The data version the server last sent for a table (or for a named set such as "GlobalVersion").
 * A download asks for changes since this version; version 0 asks for everything again.
 */
@Table(name = "DBTableVersion", id = BaseColumns._ID)
public class DBTableVersion extends Model {

    @Column(index = true, unique = true)
    public String name;

    @Column
    public Long version;

    public static String getEntityClassKey(Class<? extends Model> entityClass) {
        return entityClass.getSimpleName();
    }

    private static DBTableVersion find(String name) {
        return new Select().from(DBTableVersion.class).where("name = ?", name).executeSingle();
    }

    /**
     * @return the stored version, or null when none was stored yet
     */
    public static Long getVersionForEntity(String name) {
        DBTableVersion tableVersion = find(name);
        return tableVersion == null ? null : tableVersion.version;
    }

    public static Long getVersionForEntity(Class<? extends Model> entityClass) {
        return getVersionForEntity(getEntityClassKey(entityClass));
    }

    public static void setVersionForEntity(String name, Long version) {
        DBTableVersion tableVersion = find(name);
        if (tableVersion == null) {
            tableVersion = new DBTableVersion();
            tableVersion.name = name;
        }
        tableVersion.version = version;
        tableVersion.save();
    }

    /**
     * The next download of the table asks for all of it (version 0), as the migrations do.
     */
    public static void resetVersionForEntity(Class<? extends Model> entityClass) {
        new Update(DBTableVersion.class).set("version = 0").where("name = ?", getEntityClassKey(entityClass)).execute();
    }
}
