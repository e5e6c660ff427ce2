/*
 * Declares a final class with no fields, methods or constructors.
 */
package com.velmeren.UI.Modules.Booking.New;

public final class AppointmentFragmentBackportHelper {
}
