// Stand-in for Seiko Instruments' thermal printer SDK (com.seikoinstruments.sdk.thermalprinter): an
// event of a discovery (type 1 = finished, 2 = cancelled).
package com.seikoinstruments.sdk.thermalprinter;

public class PrinterEvent {
    private final int mEventType;

    public PrinterEvent(int eventType) {
        mEventType = eventType;
    }

    public int getEventType() {
        return mEventType;
    }
}
