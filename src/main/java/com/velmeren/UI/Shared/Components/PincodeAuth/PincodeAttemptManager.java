package com.velmeren.UI.Shared.Components.PincodeAuth;

import com.velmeren.Helpers.Settings;

/**
 * Counts failed PIN attempts per employee and locks the PIN pad out: from the MAX_ATTEMPTS-th
 * failure on, each failure locks it for LOCKOUT_DURATION_MS. A failure more than
 * ATTEMPTS_RESET_MS after the previous one starts counting anew. The counts are kept in the
 * settings, so a restart does not lift a lockout.
 */
public class PincodeAttemptManager {

    public static final int MAX_ATTEMPTS = 5;
    public static final long LOCKOUT_DURATION_MS = 5 * 60 * 1000L;
    public static final long ATTEMPTS_RESET_MS = 30 * 60 * 1000L;

    private static String countKey(Integer employeeId) {
        return "PINCODE_FAILED_ATTEMPTS_" + employeeId;
    }

    private static String timeKey(Integer employeeId) {
        return "PINCODE_LAST_FAILED_ATTEMPT_" + employeeId;
    }

    /**
     * @return the number of failed attempts counted so far, this one included
     */
    public static synchronized int recordFailedAttempt(Integer employeeId) {
        long now = System.currentTimeMillis();
        long lastFailure = Settings.getLong(timeKey(employeeId), 0);
        int count = now - lastFailure > ATTEMPTS_RESET_MS ? 0 : Settings.getInt(countKey(employeeId), 0);
        count++;
        Settings.putInt(countKey(employeeId), count);
        Settings.putLong(timeKey(employeeId), now);
        return count;
    }

    /**
     * @return the milliseconds until the PIN pad opens again for the employee, 0 when open
     */
    public static synchronized long getRemainingLockoutTimeMs(Integer employeeId) {
        if (Settings.getInt(countKey(employeeId), 0) < MAX_ATTEMPTS) {
            return 0;
        }
        long remaining = Settings.getLong(timeKey(employeeId), 0) + LOCKOUT_DURATION_MS - System.currentTimeMillis();
        return Math.max(0, remaining);
    }
}
