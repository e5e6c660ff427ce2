/*
 * Declares an empty final class in this package, with no members or behavior.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay;

public final class KitchenDisplayClient$$ExternalSyntheticBackport1 {}
