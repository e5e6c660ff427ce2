// Stand-in for Epson's ePOS2 SDK (com.epson.epos2): the printer state; the stand-in printer always
// has paper (0), a closed cover (0) and a live connection (1).
package com.epson.epos2.printer;

public class PrinterStatusInfo {
    private final int mConnection;

    PrinterStatusInfo(boolean connected) {
        mConnection = connected ? 1 : 0;
    }

    public int getPaper() {
        return 0;
    }

    public int getCoverOpen() {
        return 0;
    }

    public int getConnection() {
        return mConnection;
    }
}
