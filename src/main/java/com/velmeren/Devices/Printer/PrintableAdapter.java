package com.velmeren.Devices.Printer;

/**
 * A list adapter whose rows may be left out of a printed receipt (kitchen tickets print only the
 * items routed to the printer).
 */
public interface PrintableAdapter {
    boolean isItemPrintable(int position, Printer printer);
}
