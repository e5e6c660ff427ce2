/*
 * Holds a set of boolean flags and an optional expiry date that a caller builds up by chaining the
 * enabling methods, each of which returns the same instance, and then reads back through the
 * getters. Every flag starts false and the date starts null. Apart from forCurrentLocationOnly,
 * the enabling methods can only switch a flag on, so a criteria cannot be narrowed again once a
 * flag is set.
 */
package com.velmeren.DB;

import java.util.Date;

/**
 * This class helps to represent a criteria that is used to find alerts that satisfy all these conditions
 */

public class AlertCriteria {
    private boolean mIncludeParentData;
    private boolean mIncludePosAlertNotes;
    private boolean mIncludeBookingAlertNotes;
    private boolean mForCurrentLocationOnly;

    private Date mExpiredDate;
    private boolean mIncludeExpiredDate;
    private boolean mIsBoardingModeEnabled;

    /**
     * Stores the date and raises the flag together, so isIncludeExpiredDate reports true even when
     * the date passed in is null.
     */
    public AlertCriteria includeExpiredDate(Date expiredDate) {
        mExpiredDate = expiredDate;
        mIncludeExpiredDate = true;

        return this;
    }

    public AlertCriteria includeBookingAlertNotes() {
        mIncludeBookingAlertNotes = true;

        return this;
    }

    public AlertCriteria enableBoardingMode() {
        mIsBoardingModeEnabled = true;

        return this;
    }

    public AlertCriteria includeParentData() {
        mIncludeParentData = true;

        return this;
    }

    public AlertCriteria includePosAlertNotes() {
        mIncludePosAlertNotes = true;

        return this;
    }

    /**
     * The only setter that takes a value, so it is the one flag a caller can switch back off.
     */
    public AlertCriteria forCurrentLocationOnly(boolean value) {
        mForCurrentLocationOnly = value;

        return this;
    }

    public Date getExpiredDate() {
        return mExpiredDate;
    }

    public boolean isIncludeBookingAlertNotes() {
        return mIncludeBookingAlertNotes;
    }

    public boolean isIncludeParentData() {
        return mIncludeParentData;
    }

    public boolean isIncludePosAlertNotes() {
        return mIncludePosAlertNotes;
    }

    public boolean isForCurrentLocationOnly() {
        return mForCurrentLocationOnly;
    }

    public boolean isIncludeExpiredDate() {
        return mIncludeExpiredDate;
    }

    public boolean isBoardingModeEnabled() {
        return mIsBoardingModeEnabled;
    }
}
