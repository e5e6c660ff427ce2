// Stand-in for Epson's ePOS2 SDK (com.epson.epos2): the result of a sendData.
package com.epson.epos2.printer;

public interface ReceiveListener {
    void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId);
}
