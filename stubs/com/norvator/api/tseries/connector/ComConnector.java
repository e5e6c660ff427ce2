// Stand-in for the T-series (T625) peripheral SDK (com.norvator.api.tseries): a serial port link, read from the
// stream it is given.
package com.norvator.api.tseries.connector;

import java.io.InputStream;

public class ComConnector implements IConnector {
    private final String mIdentify;
    private final InputStream mInputStream;

    public ComConnector(String identify, InputStream inputStream) {
        mIdentify = identify;
        mInputStream = inputStream;
    }

    public String getComIdentify() {
        return mIdentify;
    }

    @Override
    public InputStream getInputStream() {
        return mInputStream;
    }

    @Override
    public int getBufferSize() {
        return 512;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws Exception {
        return mInputStream.available() > 0 ? mInputStream.read(buffer, offset, length) : 0;
    }
}
