package com.velmeren.UI.Shared.Forms.Validation;

import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.isskit.Helpers.DateUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Compares date/time in a form item with another date/time item in the same form
 */
public class DateTimeComparisonValidator extends FormItemComparisonValidator {

    /**
     * Determines which part of the date/time value will be compared (the whole timestamp, date only, or time only)
     */
    public enum Mode {
        /**
         * DateOnly ignores the time of day, and TimeOnly ignores the calendar date.
         */
        DateOnly,
        TimeOnly,
        DateAndTime
    }

    /**
     * Determines the date comparison operation.
     */
    public enum Operation {
        Equal,          // =
        Greater,        // >
        Less,           // <
        GreaterOrEqual, // >=
        LessOrEqual     // <=
    }

    /**
     * The comparison operation
     */
    private Operation mOperation;
    /**
     * Determine which part of the timestamp must be compared
     */
    private Mode mMode;

    /**
     * Initialize a new instance of DateTimeComparisonValidator
     *
     * @param formItemToCompare A form item to compare
     * @param operation         The comparison operation
     */
    public DateTimeComparisonValidator(FormItem formItemToCompare,
                                       Operation operation) {
        // Defaults to comparing both the date part and the time-of-day part.
        this(formItemToCompare, operation, Mode.DateAndTime);
    }

    /**
     * Initialize a new instance of DateTimeComparisonValidator
     *
     * @param formItemToCompare A form item to compare
     * @param operation         The comparison operation
     * @param mode              Determines which part of the date/time value will be compared
     */
    public DateTimeComparisonValidator(FormItem formItemToCompare,
                                       Operation operation,
                                       Mode mode) {
        super(formItemToCompare);

        mOperation = operation;
        mMode = mode;
    }

    /**
     * Compare date/time values
     *
     * @param originalValue   The value to validate
     * @param valueToCompare  The value to compare
     * @return true if comparison operation is successful, otherwise false
     */
    @Override
    protected boolean compareValues(Object originalValue, Object valueToCompare) {
        // Values that are not both Date instances never match. Each date is split into its
        // midnight timestamp and the milliseconds elapsed since that midnight, and the two parts
        // are compared separately.
        if (originalValue instanceof Date && valueToCompare instanceof Date) {
            Date date1 = (Date) originalValue;
            Date date2 = (Date) valueToCompare;

            Date originalDateZeroTime = DateUtil.beginningOfDay(date1);
            Date dateToCompareZeroTime = DateUtil.beginningOfDay(date2);

            long originalTimeDif = DateUtil.dateDifference(date1, originalDateZeroTime, TimeUnit.MILLISECONDS);
            long newTimeDif = DateUtil.dateDifference(date2, dateToCompareZeroTime, TimeUnit.MILLISECONDS);

            long originalDateMS = originalDateZeroTime.getTime();
            long newDateMS = dateToCompareZeroTime.getTime();

            boolean isDateEquals = true;
            boolean isTimeEquals = true;

            // Both parts are always computed, and the mode below picks which one decides the
            // result.
            switch (mOperation) {
                case Equal:
                    isDateEquals = (originalDateMS == newDateMS);
                    isTimeEquals = (originalTimeDif == newTimeDif);
                    break;
                case Greater:
                    isDateEquals = (originalDateMS > newDateMS);
                    isTimeEquals = (originalTimeDif > newTimeDif);
                    break;
                case Less:
                    isDateEquals = (originalDateMS < newDateMS);
                    isTimeEquals = (originalTimeDif < newTimeDif);
                    break;
                case GreaterOrEqual:
                    isDateEquals = (originalDateMS >= newDateMS);
                    isTimeEquals = (originalTimeDif >= newTimeDif);
                    break;
                case LessOrEqual:
                    isDateEquals = (originalDateMS <= newDateMS);
                    isTimeEquals = (originalTimeDif <= newTimeDif);
                    break;
                default:
                    return false;
            }

            switch (mMode) {
                case DateOnly:
                    return isDateEquals;
                case TimeOnly:
                    return isTimeEquals;
                // DateAndTime compares the date part first and uses the time of day only when the
                // dates match. With Greater, the 2nd at 09:00 against the 1st at 10:00 holds,
                // because the date is later.
                case DateAndTime:
                    return (originalDateMS != newDateMS) ? isDateEquals : isTimeEquals;
            }
        }

        return false;
    }

}
