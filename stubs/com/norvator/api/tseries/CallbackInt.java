// Stand-in for the T-series (T625) peripheral SDK (com.norvator.api.tseries), which no registry serves: a registered callback with its id.
package com.norvator.api.tseries;

public interface CallbackInt {
    int getId();
}
