// Stands in for ActiveAndroid's com.activeandroid.Cache (no registry serves the ORM).
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.LruCache;

import com.activeandroid.serializer.TypeSerializer;
import com.activeandroid.util.Log;
import com.activeandroid.util.SQLiteUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The open database, the tables' descriptions, the type serializers and the loaded entities. */
public final class Cache {
    public static final int DEFAULT_CACHE_SIZE = 1024;

    private static Context sContext;
    private static SQLiteOpenHelper sDatabaseHelper;
    private static final Map<Class<?>, TableInfo> sTableInfos = new ConcurrentHashMap<>();
    private static final Map<Class<?>, TypeSerializer> sSerializers = new HashMap<>();
    private static final LruCache<String, Model> sEntities = new LruCache<>(DEFAULT_CACHE_SIZE);
    private static boolean sIsInitialized = false;

    private Cache() {
    }

    public static synchronized void initialize(Configuration configuration) {
        if (sIsInitialized) {
            Log.v("ActiveAndroid already initialized.");
            return;
        }
        sContext = configuration.getContext();
        Log.setExternalLogger(configuration.getExternalLogger());
        // Only the configured serializers are registered here. ActiveAndroid also registers its
        // built-in ones, such as those for Calendar, java.util.Date and File.
        sSerializers.clear();
        for (Class<? extends TypeSerializer> serializerClass : configuration.getTypeSerializers()) {
            try {
                TypeSerializer serializer = serializerClass.newInstance();
                sSerializers.put(serializer.getDeserializedType(), serializer);
            } catch (ReflectiveOperationException e) {
                Log.e("Couldn't instantiate TypeSerializer.", e);
            }
        }
        final Map<Class<?>, TableInfo> tables = new LinkedHashMap<>();
        // Only the configured model classes get tables here. ActiveAndroid, when given none, scans
        // the app's classes for models.
        for (Class<? extends Model> modelClass : configuration.getModelClasses()) {
            tables.put(modelClass, getTableInfo(modelClass));
        }
        sDatabaseHelper = new SQLiteOpenHelper(sContext, configuration.getDatabaseName(), null,
                configuration.getDatabaseVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db, tables.values());
            }

            // ActiveAndroid's helper also runs the numbered SQL scripts from the assets'
            // migrations folder on upgrade. This stub runs none.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Tables new to this version are created; the app migrates the rest itself.
                createTables(db, tables.values());
            }
        };
        sIsInitialized = true;
        openDatabase();
        Log.v("ActiveAndroid initialized successfully.");
    }

    private static void createTables(SQLiteDatabase db, Collection<TableInfo> tables) {
        db.beginTransaction();
        try {
            for (TableInfo tableInfo : tables) {
                db.execSQL(SQLiteUtils.createTableDefinition(tableInfo));
                for (String index : SQLiteUtils.createIndexDefinitions(tableInfo)) {
                    db.execSQL(index);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static synchronized void dispose() {
        clear();
        if (sDatabaseHelper != null) {
            sDatabaseHelper.close();
        }
        sDatabaseHelper = null;
        sIsInitialized = false;
        Log.v("ActiveAndroid disposed. Call initialize to use library.");
    }

    public static boolean isInitialized() {
        return sIsInitialized;
    }

    public static synchronized SQLiteDatabase openDatabase() {
        if (sDatabaseHelper == null) {
            throw new IllegalStateException("ActiveAndroid is not initialized.");
        }
        return sDatabaseHelper.getWritableDatabase();
    }

    public static Context getContext() {
        return sContext;
    }

    public static void clear() {
        sEntities.evictAll();
    }

    public static String getIdentifier(Class<? extends Model> type, Long id) {
        return getTableName(type) + "@" + id;
    }

    public static String getIdentifier(Model entity) {
        return getIdentifier(entity.getClass(), entity.getId());
    }

    public static void addEntity(Model entity) {
        sEntities.put(getIdentifier(entity), entity);
    }

    public static Model getEntity(Class<? extends Model> type, long id) {
        return sEntities.get(getIdentifier(type, id));
    }

    public static void removeEntity(Model entity) {
        if (entity.getId() != null) {
            sEntities.remove(getIdentifier(entity));
        }
    }

    /** The description of a model class's table, made on first use. */
    public static TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo tableInfo = sTableInfos.get(type);
        if (tableInfo == null) {
            tableInfo = new TableInfo(type);
            sTableInfos.put(type, tableInfo);
        }
        return tableInfo;
    }

    public static Collection<TableInfo> getTableInfos() {
        return sTableInfos.values();
    }

    public static String getTableName(Class<? extends Model> type) {
        return getTableInfo(type).getTableName();
    }

    public static synchronized TypeSerializer getParserForType(Class<?> type) {
        return sSerializers.get(type);
    }
}
