// Stand-in for the T-series (T625) peripheral SDK (com.norvator.api.tseries): a read/write callback.
package com.norvator.api.tseries;

public interface PosRWCallbackInt extends CallbackInt {
}
