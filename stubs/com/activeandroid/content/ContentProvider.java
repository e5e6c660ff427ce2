// Stands in for ActiveAndroid's com.activeandroid.content.ContentProvider (no registry serves the ORM).
package com.activeandroid.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.Locale;

/** Serves the tables as content://<package>/<table>[/<id>] and tells their observers of changes. */
public class ContentProvider extends android.content.ContentProvider {
    private static String sAuthority;

    @Override
    public boolean onCreate() {
        // This stub only records the authority. ActiveAndroid's provider also initializes the
        // library from its configuration in onCreate.
        sAuthority = getContext().getPackageName();
        return true;
    }

    private static String authority() {
        return sAuthority != null ? sAuthority : Cache.getContext().getPackageName();
    }

    public static Uri createUri(Class<? extends Model> type, Long id) {
        StringBuilder uri = new StringBuilder("content://").append(authority()).append('/')
                .append(Cache.getTableName(type).toLowerCase(Locale.US));
        if (id != null) {
            uri.append('/').append(id);
        }
        return Uri.parse(uri.toString());
    }

    /** The table the uri names (matched case-insensitively), with the id filter when it has one. */
    private static String[] tableAndSelection(Uri uri, String selection) {
        String path = uri.getPathSegments().get(0);
        for (TableInfo tableInfo : Cache.getTableInfos()) {
            if (tableInfo.getTableName().toLowerCase(Locale.US).equals(path)) {
                if (uri.getPathSegments().size() > 1) {
                    String idSelection = tableInfo.getIdName() + " = " + Long.parseLong(uri.getPathSegments().get(1));
                    selection = selection == null ? idSelection : "(" + selection + ") AND " + idSelection;
                }
                return new String[]{tableInfo.getTableName(), selection};
            }
        }
        throw new IllegalArgumentException("Unknown uri: " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] target = tableAndSelection(uri, selection);
        Cursor cursor = Cache.openDatabase().query(target[0], projection, target[1], selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor." + (uri.getPathSegments().size() > 1 ? "item" : "dir") + "/vnd." + authority()
                + "." + uri.getPathSegments().get(0);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] target = tableAndSelection(uri, null);
        long id = Cache.openDatabase().insert(target[0], null, values);
        if (id < 0) {
            return null;
        }
        Uri result = Uri.withAppendedPath(uri, String.valueOf(id));
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] target = tableAndSelection(uri, selection);
        int count = Cache.openDatabase().update(target[0], values, target[1], selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] target = tableAndSelection(uri, selection);
        int count = Cache.openDatabase().delete(target[0], target[1], selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
