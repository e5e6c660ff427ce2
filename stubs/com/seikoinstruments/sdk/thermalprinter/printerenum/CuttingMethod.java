// Stand-in for Seiko Instruments' thermal printer SDK (com.seikoinstruments.sdk.thermalprinter), which no registry serves.
package com.seikoinstruments.sdk.thermalprinter.printerenum;

public enum CuttingMethod {
    CUT_PARTIAL, CUT_FULL
}
