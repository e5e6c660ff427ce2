/*
 * Declares a final class with no fields, methods or behavior.
 */
package com.velmeren.DB.Models;

public final /* synthetic */ class DBBooking$$ExternalSyntheticBackport0 {
}
