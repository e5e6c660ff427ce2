/*
 * Wraps a TimeZone for a list, labelled by its standard offset and ID; two wrappers are equal, and
 * hash alike, when their zone IDs match.
 */
package com.velmeren.isskit.Helpers;

import java.util.Locale;
import java.util.TimeZone;

/**
 * A time zone offered in the time zone list, shown as "(GMT+hh:mm) Id".
 */
public class TimeZoneInfo {

    private final TimeZone mTimeZone;

    public TimeZoneInfo(TimeZone timeZone) {
        mTimeZone = timeZone;
    }

    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    public static String getFormattedTimeZoneName(TimeZone timeZone) {
        // The raw offset leaves out daylight saving. For example, -12600000 ms gives -210 minutes,
        // absolute 210, so the label shows a minus sign and 03:30.
        int offsetMinutes = timeZone.getRawOffset() / 60000;
        int absMinutes = Math.abs(offsetMinutes);
        return String.format(Locale.US, "(GMT%s%02d:%02d) %s", offsetMinutes < 0 ? "-" : "+",
                absMinutes / 60, absMinutes % 60, timeZone.getID());
    }

    @Override
    public boolean equals(Object other) {
        // Two wrappers count as the same entry when they share an ID, even if the TimeZone objects
        // differ.
        return other instanceof TimeZoneInfo && mTimeZone.getID().equals(((TimeZoneInfo) other).mTimeZone.getID());
    }

    @Override
    public int hashCode() {
        return mTimeZone.getID().hashCode();
    }

    @Override
    public String toString() {
        return getFormattedTimeZoneName(mTimeZone);
    }
}
