// Stand-in for PAX's POSLink SDK (com.pax.poslink): terminal management; INIT asks the terminal who it is.
package com.pax.poslink;

public class ManageRequest {
    public int TransType;

    public int ParseTransType(String type) {
        return "INIT".equals(type) ? 1 : 0;
    }
}
