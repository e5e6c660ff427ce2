/*
 * Declares an empty final class with no fields or methods.
 */
package com.velmeren.DB.Models;

public final class DBBookingResources$$ExternalSyntheticBackport0 {}
