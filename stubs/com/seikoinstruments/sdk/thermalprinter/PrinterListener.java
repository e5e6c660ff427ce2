// Stand-in for Seiko Instruments' thermal printer SDK (com.seikoinstruments.sdk.thermalprinter).
package com.seikoinstruments.sdk.thermalprinter;

public interface PrinterListener {
    void finishEvent(PrinterEvent printerEvent);
}
