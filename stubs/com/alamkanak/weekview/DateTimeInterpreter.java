// Stand-in for the WeekView library's DateTimeInterpreter (a fork of alamkanak's Android-Week-View
// with sections; no registry serves it).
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
