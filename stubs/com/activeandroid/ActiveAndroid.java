// Stands in for ActiveAndroid's com.activeandroid.ActiveAndroid (no registry serves the ORM).
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.util.Log;

public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    /** Opens the configured database; does nothing but set the logging flag when one is open. */
    public static void initialize(Configuration configuration, boolean loggingEnabled) {
        Log.setEnabled(loggingEnabled);
        Cache.initialize(configuration);
    }

    public static void initialize(Context context, boolean loggingEnabled) {
        Log.setEnabled(loggingEnabled);
        if (!Cache.isInitialized()) {
            Cache.initialize(new Configuration.Builder(context).create());
        }
    }

    public static void dispose() {
        Cache.dispose();
    }

    public static SQLiteDatabase getDatabase() {
        return Cache.openDatabase();
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }

    public static void execSQL(String sql) {
        Log.v(sql);
        Cache.openDatabase().execSQL(sql);
    }

    public static Cursor rawQuery(String sql, String[] selectionArgs) {
        Log.v(sql);
        return Cache.openDatabase().rawQuery(sql, selectionArgs);
    }
}
