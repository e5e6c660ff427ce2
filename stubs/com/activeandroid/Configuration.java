// Stands in for the ActiveAndroid fork's com.activeandroid.Configuration (no registry serves the ORM).
package com.activeandroid;

import android.content.Context;

import com.activeandroid.serializer.TypeSerializer;
import com.activeandroid.util.Log;
import com.activeandroid.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What a database holds: its file name, version, tables, type serializers and logger. */
public class Configuration {
    private final Context mContext;
    private final String mDatabaseName;
    private final int mDatabaseVersion;
    private final List<Class<? extends Model>> mModelClasses;
    private final List<Class<? extends TypeSerializer>> mTypeSerializers;
    private final Log.ExternalLogger mExternalLogger;

    private Configuration(Builder builder) {
        mContext = builder.mContext;
        mDatabaseName = builder.mDatabaseName;
        mDatabaseVersion = builder.mDatabaseVersion;
        mModelClasses = builder.mModelClasses;
        mTypeSerializers = builder.mTypeSerializers;
        mExternalLogger = builder.mExternalLogger;
    }

    public Context getContext() {
        return mContext;
    }

    public String getDatabaseName() {
        return mDatabaseName;
    }

    public int getDatabaseVersion() {
        return mDatabaseVersion;
    }

    public List<Class<? extends Model>> getModelClasses() {
        return mModelClasses;
    }

    public List<Class<? extends TypeSerializer>> getTypeSerializers() {
        return mTypeSerializers;
    }

    public Log.ExternalLogger getExternalLogger() {
        return mExternalLogger;
    }

    public static class Builder {
        private static final String AA_DB_NAME = "AA_DB_NAME";
        private static final String AA_DB_VERSION = "AA_DB_VERSION";
        private static final String DEFAULT_DB_NAME = "Application.db";

        private final Context mContext;
        private String mDatabaseName;
        private int mDatabaseVersion;
        private final List<Class<? extends Model>> mModelClasses = new ArrayList<>();
        private final List<Class<? extends TypeSerializer>> mTypeSerializers = new ArrayList<>();
        private Log.ExternalLogger mExternalLogger;

        public Builder(Context context) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setDatabaseName(String databaseName) {
            mDatabaseName = databaseName;
            return this;
        }

        @SafeVarargs
        public final Builder addModelClasses(Class<? extends Model>... modelClasses) {
            mModelClasses.addAll(Arrays.asList(modelClasses));
            return this;
        }

        public Builder addTypeSerializer(Class<? extends TypeSerializer> typeSerializer) {
            mTypeSerializers.add(typeSerializer);
            return this;
        }

        public Builder setExternalLogger(Log.ExternalLogger logger) {
            mExternalLogger = logger;
            return this;
        }

        /** Name and version default to the manifest's AA_DB_NAME and AA_DB_VERSION meta-data. */
        public Configuration create() {
            // Model classes and serializers are not read from the AA_MODELS and AA_SERIALIZERS
            // meta-data here. ActiveAndroid's builder reads them from there when none are added.
            if (mDatabaseName == null) {
                String name = ReflectionUtils.getMetaData(mContext, AA_DB_NAME);
                mDatabaseName = name != null ? name : DEFAULT_DB_NAME;
            }
            // The version always comes from meta-data here, because this builder has no
            // setDatabaseVersion like ActiveAndroid's.
            Integer version = ReflectionUtils.getMetaData(mContext, AA_DB_VERSION);
            mDatabaseVersion = version != null && version > 0 ? version : 1;
            return new Configuration(this);
        }
    }
}
