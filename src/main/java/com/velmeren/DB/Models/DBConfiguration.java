/*
 * Stores string settings as key/value rows: getValue reads the row with the key and falls back to
 * the caller's default, and setValue updates that row or creates one for a new key.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBConfiguration", id = "_id")
public class DBConfiguration extends SyncableEntity {
    @Column
    public String key;

    @Column
    public String value;

    /**
     * The locally kept value of the key, or the default.
     */
    public static String getValue(String key, String defaultValue) {
        DBConfiguration configuration = new Select().from(DBConfiguration.class).where("key = ?", key).executeSingle();
        // A missing row and a row holding a null value both give defaultValue, so a stored null
        // reads the same as an unset key.
        return configuration == null || configuration.value == null ? defaultValue : configuration.value;
    }

    public static void setValue(String key, String value) {
        DBConfiguration configuration = new Select().from(DBConfiguration.class).where("key = ?", key).executeSingle();
        if (configuration == null) {
            configuration = new DBConfiguration();
            configuration.key = key;
        }
        configuration.value = value;
        configuration.saveWithoutRelations();
    }
}
