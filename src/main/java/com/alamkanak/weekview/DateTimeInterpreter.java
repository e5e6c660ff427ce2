package com.alamkanak.weekview;

import java.util.Calendar;

/**
 * Turns the dates of the column headers and the hours of the time column into the text
 * {@link WeekView} draws.
 */
public interface DateTimeInterpreter {
    String interpretDate(Calendar date);

    String interpretTime(int hour, int minutes);
}
