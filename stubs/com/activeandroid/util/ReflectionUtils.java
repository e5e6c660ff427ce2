// Stands in for ActiveAndroid's com.activeandroid.util.ReflectionUtils (no registry serves the ORM).
package com.activeandroid.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /** A value of the application's manifest meta-data, or null when it is not there. */
    @SuppressWarnings("unchecked")
    public static <T> T getMetaData(Context context, String name) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                return (T) ai.metaData.get(name);
            }
        } catch (Exception e) {
            Log.e("Couldn't find meta-data: " + name, e);
        }
        return null;
    }
}
