package com.velmeren.UI.Modules.Settings.Detail.Options.DatabaseMaintanance;

import com.velmeren.Helpers.Settings;

import java.util.Calendar;
import java.util.Date;

/**
 * How many days of each kind of data the scheduled database maintenance keeps on the device; a
 * setting per kind overrides its default. Older data is removed (only what the server holds).
 */
public class MaintenanceSettings {
    public enum Type {
        Orders(60, 60),
        OnHoldOrders(30, 2),
        PastAppointments(90, 90),
        Messages(60, 60);

        private final int mDefaultDays;
        private final int mDefaultLockedDays;

        Type(int defaultDays, int defaultLockedDays) {
            mDefaultDays = defaultDays;
            mDefaultLockedDays = defaultLockedDays;
        }

        private String getSettingKey(boolean locked) {
            return String.format("DB_MAINTENANCE_%s%s_DAYS", name().toUpperCase(), locked ? "_LOCKED" : "");
        }
    }

    public static int getDays(Type type) {
        return getDays(type, false);
    }

    private static int getDays(Type type, boolean locked) {
        return Settings.getInt(type.getSettingKey(locked), locked ? type.mDefaultLockedDays : type.mDefaultDays);
    }

    public static Date getExpireDate(Type type) {
        return getExpireDate(type, false);
    }

    /**
     * The start of the period kept: now less the days kept. For on-hold orders still locked by a
     * device, locked gives their own, shorter period.
     */
    public static Date getExpireDate(Type type, boolean locked) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -getDays(type, locked));
        return calendar.getTime();
    }
}
