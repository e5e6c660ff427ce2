// Stand-in for Epson's ePOS2 SDK (com.epson.epos2), which no registry serves: the error with its SDK status code.
package com.epson.epos2;

public class Epos2Exception extends Exception {
    private final int mErrorStatus;

    public Epos2Exception(int errorStatus) {
        super("Epos2 error " + errorStatus);
        mErrorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return mErrorStatus;
    }
}
