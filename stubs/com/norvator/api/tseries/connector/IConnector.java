// Stand-in for the T-series (T625) peripheral SDK (com.norvator.api.tseries): a link to a peripheral.
package com.norvator.api.tseries.connector;

import java.io.InputStream;

public interface IConnector {
    InputStream getInputStream();

    int getBufferSize();

    int read(byte[] buffer, int offset, int length) throws Exception;
}
