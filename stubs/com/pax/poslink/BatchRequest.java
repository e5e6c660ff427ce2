// Stand-in for PAX's POSLink SDK (com.pax.poslink): closing the terminal's batch.
package com.pax.poslink;

public class BatchRequest {
    public int TransType;

    public int ParseTransType(String type) {
        return "BATCHCLOSE".equals(type) ? 1 : 0;
    }
}
