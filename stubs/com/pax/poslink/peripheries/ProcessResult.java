// Stand-in for PAX's POSLink SDK (com.pax.poslink.peripheries): the result of a peripheral call; "000000" is success.
package com.pax.poslink.peripheries;

public class ProcessResult {
    private final String mCode;
    private final String mMessage;

    public ProcessResult(String code, String message) {
        mCode = code;
        mMessage = message;
    }

    public String getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
