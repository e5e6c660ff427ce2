/*
 * Declares an empty final class with no members or behavior.
 */
package com.velmeren.UI.Modules.Customers;

public final class InventoryItemsPopup$$ExternalSyntheticBackport0 {}
